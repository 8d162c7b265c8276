/*
 * Builds the rating prompt as a vertical full-screen layout with a question, a row of five
 * equal-width star buttons and a "Not now" button. Each tap first hides the prompt through
 * CommonAds. A high rating then opens the store page, and a low one shows the thanks view with the
 * chosen star count. The static helpers pantalla and texto give ThanksForRate the same look.
 */
package com.ads.server.toptrendingapps;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Full-screen prompt that asks for a rating from 1 to 5 stars. Four or five stars go to the store
 * page (CommonAds.rateUs); fewer stars get the thanks view. "Not now" only hides the prompt.
 */
public class RateUs extends LinearLayout {

    public RateUs(Context context, Activity activity) {
        super(context);
        pantalla(this);

        addView(texto(context, "Do you like this app? Rate it from 1 to 5 stars", Color.TRANSPARENT));

        LinearLayout estrellas = new LinearLayout(context);
        // The count starts at 1, so posicion is the star number the user sees; 4 and 5 go to the
        // store, 1 to 3 to the thanks view.
        for (int i = 1; i <= 5; i++) {
            // A final copy of i for the click lambda, which can't capture the changing loop
            // variable.
            final int posicion = i;
            TextView estrella = texto(context, i + " ★", Color.rgb(255, 193, 7));
            estrella.setTextColor(Color.BLACK);
            estrella.setPadding(0, 24, 0, 24);
            // Width 0 with weight 1 splits the row equally among the five stars.
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(8, 8, 8, 8);
            estrella.setLayoutParams(params);
            estrella.setOnClickListener(v -> {
                // The prompt is hidden before either branch runs, so no star tap leaves it on
                // screen.
                CommonAds.hideRateUs();
                if (posicion >= 4) {
                    CommonAds.rateUs(activity);
                } else {
                    CommonAds.thanksShowRateUs(activity, posicion);
                }
            });
            estrellas.addView(estrella);
        }
        addView(estrellas, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView ahoraNo = texto(context, "Not now", Color.GRAY);
        ahoraNo.setOnClickListener(v -> CommonAds.hideRateUs());
        addView(ahoraNo);
    }

    /**
     * A full-screen view over the activity that keeps touches from the views below.
     */
    static void pantalla(LinearLayout vista) {
        vista.setOrientation(VERTICAL);
        vista.setGravity(Gravity.CENTER);
        // Alpha 230 of 255 keeps the background nearly opaque.
        vista.setBackgroundColor(Color.argb(230, 16, 42, 34));
        vista.setClickable(true);
    }

    static TextView texto(Context context, String texto, int fondo) {
        TextView tv = new TextView(context);
        tv.setText(texto);
        tv.setTextSize(20);
        tv.setTextColor(Color.WHITE);
        tv.setBackgroundColor(fondo);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(24, 24, 24, 24);
        // Every text gets an 8 px margin on each side and 24 px of padding, so all the buttons
        // look alike.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(8, 8, 8, 8);
        tv.setLayoutParams(params);
        return tv;
    }
}
