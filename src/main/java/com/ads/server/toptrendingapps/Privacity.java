/*
 * Displays the privacy policy page that is bundled in the app's assets, in a WebView that fills
 * the activity.
 */
package com.ads.server.toptrendingapps;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the privacy policy that ships in assets (CommonAds.urlPrivacyAssets).
 */
public class Privacity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl("file:///android_asset/" + CommonAds.urlPrivacyAssets);
    }
}
