/*
 * Checks the start screen under Robolectric. The start button asks for storage and camera
 * permissions and opens the editor only when they are granted. The settings button fades a panel
 * in and out, and the panel's rows open the store page, the bundled privacy page or an ad-consent
 * form. Tests that use the panel go through launchWithSettingsOpen, which waits 500 ms for the
 * fade. The consent test runs while App.online's server socket is open, and carries the stored
 * answer through to the editor.
 */
package com.renvinia.create.cards.christmas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;

import android.app.AlertDialog;

import com.ads.server.toptrendingapps.Privacity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    /**
     * Settings tapped on a new start, and the panel faded in.
     */
    private static Activity launchWithSettingsOpen() throws Exception {
        Activity splash = App.launch();
        App.tap(splash.findViewById(R.id.conf));
        // The panel fades in over time; waiting 500 ms lets it finish before a row is tapped.
        App.wait(500);
        return splash;
    }

    @Test
    public void startOpensTheEditorOncePermissionsAreGranted() throws Exception {
        Activity splash = App.launch();
        assertTrue(splash instanceof SplashScreen);

        App.tap(splash.findViewById(R.id.start));
        // These three permissions are asked for together, in this order.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(splash).getLastRequestedPermission().requestedPermissions));
        // Granting them starts the editor and finishes the splash; the editor's container already
        // has a background.
        App.answerPermissions(splash, PackageManager.PERMISSION_GRANTED);

        Imagen editor = App.started(splash, Imagen.class);
        assertNotNull(editor);
        assertTrue(splash.isFinishing());
        assertNotNull(editor.findViewById(R.id.contenedor).getBackground());
    }

    @Test
    public void startDeniedSaysSoAndStays() throws Exception {
        Activity splash = App.launch();
        App.tap(splash.findViewById(R.id.start));
        App.answerPermissions(splash, PackageManager.PERMISSION_DENIED);

        // Denial shows a toast, starts no editor and keeps the splash open.
        assertEquals("Permission denied.", ShadowToast.getTextOfLatestToast());
        assertNull(App.started(splash, Imagen.class));
        assertFalse(splash.isFinishing());
    }

    @Test
    public void settingsFadeThePanelInAndOut() throws Exception {
        Activity splash = App.launch();
        View conf = splash.findViewById(R.id.conf);
        View panel = splash.findViewById(R.id.constraintSettingsAds);

        App.tap(conf);
        App.wait(500);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(1f, panel.getAlpha(), 0.01f);
        // The toggle is enabled again after each fade, so it can be tapped again.
        assertTrue(conf.isEnabled());
        assertEquals("the ad-settings row shows where consent applies", View.VISIBLE, splash.findViewById(R.id.adSettings).getVisibility());

        App.tap(conf);
        App.wait(500);
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(conf.isEnabled());
    }

    @Test
    public void rateUsOpensTheStorePageOrElseTheWebPage() throws Exception {
        Activity splash = launchWithSettingsOpen();

        App.tap(splash.findViewById(R.id.rateus));
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Activity checks are off at this point, so the market intent is started even though no
        // app takes it.
        assertEquals("market://details?id=com.renvinia.create.cards.christmas", store.getDataString());
        // After the first rate tap the counter in adsPrefs reads 21.
        assertEquals(21, splash.getSharedPreferences("adsPrefs", Activity.MODE_PRIVATE).getInt("contador_de_anuncios_rateus", 0));

        // Registers a browser only for https VIEW intents and turns activity checks on, so the
        // market intent no longer resolves and the app must fall back to the web page.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(splash.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(splash.getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(splash.getApplication()).checkActivities(true);
        App.tap(splash.findViewById(R.id.rateus));
        assertEquals("https://play.google.com/store/apps/details?id=com.renvinia.create.cards.christmas",
                shadowOf(splash).getNextStartedActivity().getDataString());
    }

    @Test
    public void privacyShowsThePolicyFromAssets() throws Exception {
        Activity splash = launchWithSettingsOpen();

        App.tap(splash.findViewById(R.id.privacy));
        Privacity privacity = App.started(splash, Privacity.class);
        // The policy WebView is the first child of the Privacity activity's content root.
        WebView page = (WebView) ((android.view.ViewGroup) privacity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(page).getLastLoadedUrl());
        // The asset must also exist and be readable.
        assertTrue(privacity.getAssets().open("privacy_policy.html").read() >= 0);
    }

    @Test
    public void adSettingsOfflineSaysSo() throws Exception {
        Activity splash = launchWithSettingsOpen();

        App.tap(splash.findViewById(R.id.adSettings));
        // With no App.online socket open, the ad-settings row answers with a toast instead of a
        // form.
        assertEquals("No internet access to change your Ads Settings", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adSettingsOnlineAskForConsentAndKeepTheAnswer() throws Exception {
        try (ServerSocket online = App.online()) {
            Activity splash = App.launch();
            SharedPreferences consent = splash.getSharedPreferences("consentPrefs", Activity.MODE_PRIVATE);
            // A first start online shows a consent dialog at launch; its negative button stores
            // NON_PERSONALIZED under status in consentPrefs.
            AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue("a first start online asks for consent", first.isShowing());
            first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            App.idle();
            assertEquals("NON_PERSONALIZED", consent.getString("status", ""));

            App.tap(splash.findViewById(R.id.conf));
            App.wait(500);
            // The ad-settings row opens a new dialog, and its positive button overwrites status
            // with PERSONALIZED.
            App.tap(splash.findViewById(R.id.adSettings));
            AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotSame(first, form);
            assertTrue(form.isShowing());
            form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            App.idle();
            assertEquals("PERSONALIZED", consent.getString("status", ""));

            App.tap(splash.findViewById(R.id.conf));
            App.wait(500);
            App.tap(splash.findViewById(R.id.start));
            App.answerPermissions(splash, PackageManager.PERMISSION_GRANTED);
            // The editor started afterwards reflects the stored choice in the interstitial text it
            // shows.
            Imagen editor = App.started(splash, Imagen.class);
            assertTrue("AdMob now shows personalized ads", App.shownTexts(editor).contains("AdMob interstitial 1 (personalized)"));
        }
    }

    @Test
    public void backClosesTheSplashScreen() throws Exception {
        Activity splash = App.launch();
        // Back on the splash finishes it.
        splash.onBackPressed();
        assertTrue(splash.isFinishing());
    }
}
