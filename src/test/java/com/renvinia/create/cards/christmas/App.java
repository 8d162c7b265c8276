package com.renvinia.create.cards.christmas;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InsetsController;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.ads.server.toptrendingapps.CommonAds;
import com.talrerel.fotos.viewport.In_ViewPort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part under Robolectric: starts the app from its launcher, answers the system's
 * questions, touches the screen, draws frames and lays storage out as on a device.
 */
public final class App {

    private App() {
    }

    /**
     * A new process: the app's static state as its classes declare it.
     */
    private static void newProcess() {
        Class<?> ads = CommonAds.class;
        for (String field : new String[]{"app_data", "admob", "unity", "nuestra", "rateUs", "thanksForRate"}) {
            ReflectionHelpers.setStaticField(ads, field, null);
        }
        for (String field : new String[]{"inicializado", "inicializando", "canLoadConsent", "interCargados", "incentivadoCargado"}) {
            ReflectionHelpers.setStaticField(ads, field, false);
        }
        ReflectionHelpers.setStaticField(ads, "interstitialFinished", true);
        ReflectionHelpers.setStaticField(ads, "tiempo_ultimo_anuncio", 0L);
        ReflectionHelpers.setStaticField(ads, "tiempo_bloqueo", 0L);
        ReflectionHelpers.setStaticField(ads, "contador_de_anuncios", 0);
        ReflectionHelpers.setStaticField(ads, "contador_de_anuncios_rateus", 0);
        for (String list : new String[]{"ignoreModuleList", "openAdsList"}) {
            ReflectionHelpers.<List<?>>getStaticField(ads, list).clear();
        }
        for (Class<?> form : new Class<?>[]{In_ViewPort.class, In_DrawViewPort.class}) {
            ReflectionHelpers.<List<?>>getStaticField(form, "datasetColores").clear();
            ReflectionHelpers.<List<?>>getStaticField(form, "fuentes_adicionales").clear();
        }
    }

    /**
     * A listener on the online check's address (this machine): CommonAds sees the device online
     * until it is closed.
     */
    public static ServerSocket online() throws IOException {
        ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("commonads.online.port", String.valueOf(listener.getLocalPort()));
        Thread accept = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    listener.accept().close();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return listener;
    }

    /**
     * Starts the manifest's launcher activity, with Pictures under external storage as on a device.
     */
    public static Activity launch() throws Exception {
        newProcess();
        Path storage = Files.createTempDirectory("storage");
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * From the launcher: Start, permissions granted, and the editor laid out.
     */
    public static Imagen openEditor() throws Exception {
        Activity splash = launch();
        tap(splash.findViewById(R.id.start));
        answerPermissions(splash, PackageManager.PERMISSION_GRANTED);
        return started(splash, Imagen.class);
    }

    /**
     * Answers the last permission request as the system would, granting or denying all of it.
     */
    public static void answerPermissions(Activity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("no permission request", request);
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /**
     * The next activity of that type that `from` started, created and laid out; null if none.
     */
    public static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName())));
        if (intent == null) return null;
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets time pass on the main thread, running what falls due.
     */
    public static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main thread until the condition holds, letting background threads work too.
     */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
    }

    /**
     * One touch event at a point of the window, as the screen would deliver it.
     */
    public static void touch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
        wait(20);
    }

    private static long downTime;

    public static float[] centre(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new float[]{location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f};
    }

    /**
     * A finger down and up at the centre of the view.
     */
    public static void tap(View view) {
        idle();
        tapAt(activityOf(view), centre(view)[0], centre(view)[1]);
    }

    /**
     * A tap, and time enough after it that the next one is not a double tap.
     */
    public static void tapAt(Activity activity, float x, float y) {
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, MotionEvent.ACTION_UP, x, y);
        wait(400);
    }

    public static void doubleTapAt(Activity activity, float x, float y) {
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, MotionEvent.ACTION_UP, x, y);
        wait(40);
        tapAt(activity, x, y);
    }

    /**
     * A finger down at the start, moving in steps to the end, then up; a frame is drawn after
     * each step, as the screen would.
     */
    public static void drag(Activity activity, float x0, float y0, float x1, float y1) {
        touch(activity, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 10; i++) {
            touch(activity, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
            frame(activity);
        }
        touch(activity, MotionEvent.ACTION_UP, x1, y1);
    }

    /**
     * Scrolls the list to the item and taps it.
     */
    public static void tapItem(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("item " + position + " not shown", holder);
        tap(holder.itemView);
    }

    /**
     * Draws the window as the screen would show it.
     */
    public static Bitmap frame(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static void screenshot(Activity activity, String name) throws IOException {
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            frame(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The soft keyboard opens to that height (0 closes it): the system tells the window that the
     * keyboard now covers that much of its bottom.
     */
    public static void keyboard(Activity activity, int height) {
        View decor = activity.getWindow().getDecorView();
        InsetsController controller = decor.getViewRootImpl().getInsetsController();
        InsetsState state = new InsetsState(controller.getState(), true);
        InsetsSource ime = new InsetsSource(InsetsSource.ID_IME, WindowInsets.Type.ime());
        ime.setFrame(0, decor.getHeight() - height, decor.getWidth(), decor.getHeight());
        ime.setVisible(height > 0);
        state.addSource(ime);
        controller.onStateChanged(state);
        decor.requestLayout();
        idle();
    }

    /**
     * The texts of the text views that the window shows.
     */
    public static List<String> shownTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    public static Activity activityOf(View view) {
        Context context = view.getContext();
        while (!(context instanceof Activity)) context = ((ContextWrapper) context).getBaseContext();
        return (Activity) context;
    }
}
