package com.talrerel.fotos.viewport;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;

/**
 * After start(), tells its observer the keyboard height whenever the part of the window that the
 * keyboard covers changes, 0 when it is closed: the keyboard's inset from Android 11 on, before
 * that the screen height below the window's visible frame.
 */
public class KeyboardHeightProvider {

    private final Activity activity;
    private KeyboardHeightObserver observer;
    private View decorView;
    private int alturaTeclado = 0;
    private final ViewTreeObserver.OnGlobalLayoutListener medir = this::medir;

    public KeyboardHeightProvider(Activity activity) {
        this.activity = activity;
    }

    public void start() {
        decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(medir);
    }

    public void close() {
        if (decorView != null) decorView.getViewTreeObserver().removeOnGlobalLayoutListener(medir);
        observer = null;
    }

    public void setKeyboardHeightObserver(KeyboardHeightObserver observer) {
        this.observer = observer;
    }

    private void medir() {
        int altura;
        WindowInsets insets = decorView.getRootWindowInsets();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && insets != null) {
            altura = insets.getInsets(WindowInsets.Type.ime()).bottom;
        } else {
            Rect visible = new Rect();
            decorView.getWindowVisibleDisplayFrame(visible);
            Point pantalla = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(pantalla);
            altura = Math.max(0, pantalla.y - visible.bottom);
        }
        if (altura != alturaTeclado) {
            alturaTeclado = altura;
            if (observer != null) {
                observer.onKeyboardHeightChanged(altura, activity.getResources().getConfiguration().orientation);
            }
        }
    }
}
