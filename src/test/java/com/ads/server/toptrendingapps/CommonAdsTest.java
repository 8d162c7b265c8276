/*
 * Tests the ad layer under Robolectric, calling CommonAds' static methods directly and also
 * driving the app's own screens through App. A test that needs the network runs its steps inside
 * App.online(): its loopback listener makes the device count as online until the try block closes
 * it, and tests without it run offline. Ads are found by the texts their views show, so the
 * helpers below read the window's visible TextViews rather than ad objects. App.launch resets
 * CommonAds' static fields first, so each test starts as a fresh process would.
 */
package com.ads.server.toptrendingapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.renvinia.create.cards.christmas.App;
import com.renvinia.create.cards.christmas.Imagen;
import com.renvinia.create.cards.christmas.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommonAdsTest {

    /**
     * One server record with a banner and two interstitials; the tests look placements up by type
     * and by the number that ends each id, and only interstitial 2 has ignorarTiempos true. The
     * special variables are semicolon-separated key=value pairs, so getVariableEspecial("premio")
     * reads "5".
     */
    static final String SERVER_JSON = "[{\"_id\":\"abc\",\"user\":\"admin\",\"id\":1315,\"nombre\":\"Cards\",\"version\":\"7\","
            + "\"plataforma\":\"Android\",\"variables_especiales\":\"color=red;premio=5\",\"tiempo_entre_inter\":90,"
            + "\"tiempo_entre_inters\":[30,60],\"categories\":[\"Navidad\"],\"ubicaciones\":["
            + "{\"id_ubicacion\":\"1315-7-Banner-728x90px-1\",\"nombre_ubicacion\":\"Banner\",\"resolucion_ubicacion\":\"728 x 90px\",\"orden_redes\":[\"Unity\",\"AdMob\"]},"
            + "{\"id_ubicacion\":\"1315-7-Interstitial-720x1080px-1\",\"nombre_ubicacion\":\"Interstitial\",\"resolucion_ubicacion\":\"720 x 1080px\",\"orden_redes\":[\"AdMob\",\"Nuestra\"],\"ignorarTiempos\":false},"
            + "{\"id_ubicacion\":\"1315-7-Interstitial-720x1080px-2\",\"nombre_ubicacion\":\"Interstitial\",\"resolucion_ubicacion\":\"720 x 1080px\",\"orden_redes\":[\"Nuestra\"],\"ignorarTiempos\":true}]}]";

    private static List<String> shown(Activity activity) {
        return App.shownTexts(activity);
    }

    /**
     * Matches a prefix because an ad's text goes on with a placement number and sometimes a suffix
     * such as "(non-personalized)".
     */
    private static boolean showsText(Activity activity, String start) {
        for (String text : shown(activity)) if (text.startsWith(start)) return true;
        return false;
    }

    /**
     * Taps the Close control of the ad on the screen.
     */
    private static void closeAd(Activity activity) {
        App.tap(find(activity, "Close"));
    }

    /**
     * findViewsWithText matches case-insensitive substrings, so only a shown view whose whole text
     * equals the label is taken; otherwise "OK" could hit a longer label. On failure it lists the
     * visible texts.
     */
    private static View find(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) if (view.isShown() && ((TextView) view).getText().toString().equals(text)) return view;
        throw new AssertionError("nothing shows " + text + " in " + shown(activity));
    }

    @Test
    public void aServerConfigurationIsStoredAndReadBackWithEveryPlacement() {
        // Parses the record, writes it to the app's storage and reads it back; equal toString
        // results show that the file loses nothing.
        AuxiliarApp server = CommonAds.readJsonAppData(SERVER_JSON);
        CommonAds.objectToFile(server, RuntimeEnvironment.getApplication());
        AuxiliarApp stored = CommonAds.fileToObject(RuntimeEnvironment.getApplication());

        assertEquals(server.toString(), stored.toString());
        assertEquals(3, stored.ubicaciones.size());
        // Banner "1" and Interstitial "1" are different placements, so the lookup needs both the
        // type and the number.
        assertEquals(Arrays.asList("Unity", "AdMob"), stored.getOrdenRedes("Banner", "1"));
        assertEquals(Arrays.asList("AdMob", "Nuestra"), stored.getOrdenRedes("Interstitial", "1"));
        assertTrue(stored.getIgnorarUbicacion("2"));
        assertEquals(Arrays.asList(30, 60), stored.getTiempo_entre_inters());
        assertEquals(90, stored.getTiempo_entre_inter());
        assertEquals("5", stored.getVariableEspecial("premio"));
    }

    @Test
    public void placementsAreFoundByTypeAndNumber() {
        // Nothing has been stored in this test, so what comes back are the defaults.
        AuxiliarApp defaults = CommonAds.fileToObject(RuntimeEnvironment.getApplication());

        assertEquals(Arrays.asList("AdMob", "Nuestra", "Unity"), defaults.getOrdenRedes("Banner", "1"));
        assertEquals(Arrays.asList("AdMob", "Unity", "Nuestra"), defaults.getOrdenRedes("Interstitial", "1"));
        assertEquals(Arrays.asList("Nuestra"), defaults.getOrdenRedes("Interstitial", "2"));
        assertEquals("a number it lacks takes the type's first", Arrays.asList("AdMob", "Unity", "Nuestra"), defaults.getOrdenRedes("Interstitial", "3"));
        assertEquals("a type it lacks takes the first placement", Arrays.asList("AdMob", "Nuestra", "Unity"), defaults.getOrdenRedes("Incentivado", "1"));
        assertFalse(defaults.getIgnorarUbicacion("1"));
        assertTrue(defaults.getIgnorarUbicacion("2"));

        AuxiliarApp server = CommonAds.readJsonAppData(SERVER_JSON);
        assertEquals("red", server.getVariableEspecial("color"));
        // A key that is absent reads as an empty string, not null.
        assertEquals("", server.getVariableEspecial("colour"));
    }

    @Test
    public void initialisingTellsTheListenerAtOnceAndAfterTheTimeout() throws Exception {
        Activity splash = App.launch();
        // Arrays let the anonymous listener set flags: index 0 records onStart and index 1 records
        // onInicialize.
        boolean[] told = new boolean[2];
        CommonAds.inicializar(splash, new ICommonAdsListener() {
            @Override
            public void onStart() {
                told[0] = true;
            }

            @Override
            public void onInicialize() {
                told[1] = true;
            }
        }, 500);
        // onStart has to arrive before inicializar returns.
        assertTrue(told[0]);
        // App.wait advances the main looper's clock. At 450 ms the 500 ms timeout has not fired,
        // and 100 ms later, at 550 ms, it has.
        App.wait(450);
        assertFalse(told[1]);
        App.wait(100);
        assertTrue(told[1]);
    }

    @Test
    public void offlineTheAppShowsNoAdsAndNothingWaitsForThem() throws Exception {
        Imagen editor = App.openEditor();
        assertFalse(showsText(editor, "AdMob"));
        // Offline, the lookup gives an empty string instead of a server value.
        assertEquals("", CommonAds.getVariableEspecial("color", editor));

        App.tap(editor.findViewById(R.id.guardar));
        // Saving finishes off the main thread; App.until polls up to 200 times at 25 ms, about
        // five seconds, for the toast.
        App.until(() -> "Image Saved!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(CommonAds.isInterstitialFinished());
        assertFalse(showsText(editor, "AdMob") || showsText(editor, "Unity") || showsText(editor, "Nuestra"));
    }

    @Test
    public void offlineAfterInitialisingThePreloadsWaitForTheNetwork() throws Exception {
        Activity splash;
        // The listener is open only while the launcher starts, so initialising happens online and
        // the two preloads below run offline.
        try (ServerSocket online = App.online()) {
            splash = App.launch();
        }
        assertTrue(CommonAds.isInicialized());
        // Clearing the log leaves only messages from the two preloads to count.
        ShadowLog.clear();
        CommonAds.cargarInterstial(splash, splash);
        CommonAds.cargarIncentivado(splash);
        // A real sleep lets background threads run long enough that a preload polling for the
        // network would log many times.
        Thread.sleep(500);

        long tries = ShadowLog.getLogsForTag(CommonAds.TAG).stream().filter(log -> log.msg.equals("Esperando que cargue internet")).count();
        // The bound allows a few messages in all, but not one per retry of a polling loop.
        assertTrue("each preload asks once, then waits: " + tries, tries <= 4);
    }

    @Test
    public void theEditorShowsTheBannerAndAnInterstitialThatHoldsTheNextBackUntilClosed() throws Exception {
        try (ServerSocket online = App.online()) {
            Imagen editor = App.openEditor();
            // AdMob comes first in the default orders for both the banner and interstitial 1, so
            // it fills both.
            assertTrue(shown(editor).contains("AdMob banner 1 (non-personalized)"));
            assertTrue(shown(editor).contains("AdMob interstitial 1 (non-personalized)"));

            // Placement 2 ignores timing, yet it must not open while interstitial 1 is still on
            // screen.
            CommonAds.mostrarInterstitial("2", editor);
            assertFalse("one interstitial at a time", showsText(editor, "Nuestra interstitial"));

            closeAd(editor);
            assertFalse(showsText(editor, "AdMob interstitial"));
            assertTrue(CommonAds.isInterstitialFinished());
            // With the first one closed, placement 2 shows; its only network is Nuestra.
            CommonAds.mostrarInterstitial("2", editor);
            assertTrue(shown(editor).contains("Nuestra interstitial 2"));
        }
    }

    @Test
    public void moreAppsShowsTheHouseInterstitialWithNoCooldownInItsTurn() throws Exception {
        try (ServerSocket online = App.online()) {
            Activity splash = App.launch();
            View moreApps = splash.findViewById(R.id.moreapps);
            // More apps shows interstitial 2, which ignores timing in the defaults, so it appears
            // on the first tap.
            App.tap(moreApps);
            assertTrue(shown(splash).contains("Nuestra interstitial 2"));
            closeAd(splash);

            // The second tap finds Nuestra just used and shows nothing; the third tap shows it
            // again, so the network takes turns even with no cooldown.
            App.tap(moreApps);
            assertFalse("the house network just had its turn", showsText(splash, "Nuestra interstitial"));
            App.tap(moreApps);
            assertTrue(shown(splash).contains("Nuestra interstitial 2"));
        }
    }

    @Test
    public void savesShowInterstitialsInTurnAfterTheCooldownThenAskForARating() throws Exception {
        try (ServerSocket online = App.online()) {
            Imagen editor = App.openEditor();
            // Closes the interstitial the editor opened with, so the saves below start with none
            // on screen.
            closeAd(editor);
            View save = editor.findViewById(R.id.guardar);

            App.tap(save);
            App.until(() -> "Image Saved!".equals(ShadowToast.getTextOfLatestToast()));
            // This save comes right after that interstitial, inside the cooldown, so no ad is
            // shown.
            assertFalse("the cooldown holds it back", showsText(editor, "Unity") || showsText(editor, "AdMob interstitial"));

            // Moves the last-ad time 61 s into the past, which clears the cooldown without waiting
            // in real time.
            CommonAds.tiempo_ultimo_anuncio -= 61_000;
            // Resets the toast so that App.until waits for this save's toast, not the previous
            // one.
            ShadowToast.reset();
            App.tap(save);
            App.until(() -> "Image Saved!".equals(ShadowToast.getTextOfLatestToast()));
            // The save asks for placement 3, which the defaults lack, so it takes interstitial 1's
            // order: AdMob, Unity, Nuestra. AdMob showed when the editor opened, so Unity comes
            // next.
            assertTrue("AdMob had its turn, so Unity's comes", shown(editor).contains("Unity interstitial 3"));
            closeAd(editor);

            ShadowToast.reset();
            App.tap(save);
            App.until(() -> "Image Saved!".equals(ShadowToast.getTextOfLatestToast()));
            // The third save brings the rating prompt instead of an ad.
            assertTrue(showsText(editor, "Do you like this app?"));
            App.tap(find(editor, "2 ★"));
            assertFalse(showsText(editor, "Do you like this app?"));
            assertTrue(showsText(editor, "Thanks for your 2 star rating"));
            App.tap(find(editor, "OK"));
            assertFalse(showsText(editor, "Thanks for your"));

            // showRateUs opens the prompt directly, and idle lets it lay out before the tap.
            CommonAds.showRateUs(editor);
            App.idle();
            App.tap(find(editor, "5 ★"));
            // The loop skips any other started intents queued before the store's view intent.
            Intent store = shadowOf(editor).getNextStartedActivity();
            while (store != null && !Intent.ACTION_VIEW.equals(store.getAction())) store = shadowOf(editor).getNextStartedActivity();
            assertEquals("market://details?id=com.renvinia.create.cards.christmas", store.getDataString());
        }
    }

    @Test
    public void aRewardedAdRewardsTheUserWhoWatchedIt() throws Exception {
        try (ServerSocket online = App.online()) {
            Activity splash = App.launch();
            boolean[] earned = new boolean[1];
            // The reward callback must not run when the ad appears, only after it is closed.
            CommonAds.mostrarIncentivado("1", splash, () -> earned[0] = true);
            assertTrue(showsText(splash, "AdMob rewarded 1"));
            assertFalse(earned[0]);

            closeAd(splash);
            assertTrue(earned[0]);
            assertFalse(showsText(splash, "AdMob rewarded"));
        }
    }
}
