/*
 * Builds the thanks view with RateUs's full-screen style and text helper. Its message repeats the
 * star count it is given, and its OK button asks CommonAds to hide it.
 */
package com.ads.server.toptrendingapps;

import android.app.Activity;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Full-screen thanks for a low rating; OK hides it.
 */
public class ThanksForRate extends LinearLayout {

    public ThanksForRate(Activity activity, int posicion) {
        super(activity);
        RateUs.pantalla(this);

        addView(RateUs.texto(activity, "Thanks for your " + posicion + " star rating! We will keep improving the app.", Color.TRANSPARENT));
        TextView ok = RateUs.texto(activity, "OK", Color.rgb(46, 125, 50));
        ok.setOnClickListener(v -> CommonAds.thanksHideRateUs());
        addView(ok);
    }
}
