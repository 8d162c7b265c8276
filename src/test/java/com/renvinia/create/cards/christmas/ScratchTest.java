package com.renvinia.create.cards.christmas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoTest.DeviceMediaStore.class)
public class ScratchTest {
    @Test
    public void walk() throws Exception {
        Activity splash = App.launch();
        App.tap(splash.findViewById(R.id.conf));
        App.wait(500);
        App.screenshot(splash, "s-settings");
        App.tap(splash.findViewById(R.id.conf));
        App.wait(500);
        App.tap(splash.findViewById(R.id.start));
        App.answerPermissions(splash, android.content.pm.PackageManager.PERMISSION_GRANTED);
        Imagen e = App.started(splash, Imagen.class);
        App.tap(e.findViewById(R.id.fondos));
        App.tapItem(e.findViewById(R.id.recyclerFondos), 12);
        App.tap(e.findViewById(R.id.stickers));
        App.tapItem(e.findViewById(R.id.recyclerStickers), 3);
        int[] c = new int[2]; e.contenedor.getLocationOnScreen(c);
        App.drag(e, c[0] + 160, c[1] + 160, c[0] + 100, c[1] + 100);
        App.tapItem(e.findViewById(R.id.recyclerStickers), 50);
        App.screenshot(e, "s-stickers");
        App.tap(e.findViewById(R.id.dibujar));
        App.tapItem(e.findViewById(R.id.recyclerColores), 14);
        App.drag(e, c[0] + 20, c[1] + 250, c[0] + 300, c[1] + 220);
        App.tapItem(e.findViewById(R.id.recyclerColores), 40);
        App.drag(e, c[0] + 20, c[1] + 30, c[0] + 300, c[1] + 60);
        App.screenshot(e, "s-draw");
        App.tap(e.findViewById(R.id.texto));
        ViewGroup content = e.findViewById(android.R.id.content);
        View form = null;
        for (int i = content.getChildCount() - 1; i >= 0; i--) { View f = content.getChildAt(i).findViewById(R.id.constraintLayout2); if (f != null && f.isShown()) { form = f; break; } }
        ((EditText) form.findViewById(R.id.input2)).setText("Merry Christmas\nand a Happy New Year");
        App.tapItem(form.findViewById(R.id.recyclerFuentesTextos2), 0);
        App.tapItem(form.findViewById(R.id.recyclerColoresTextos2), 29);
        App.tap(form.findViewById(R.id.alineamiento_centrado));
        App.screenshot(e, "s-textform");
        EditText in = form.findViewById(R.id.input2);
        System.out.println("ALIGN " + in.getTextAlignment() + " raw " + in.getRawTextAlignment() + " layout " + in.getLayout().getAlignment() + " gravity " + Integer.toHexString(in.getGravity()) + " dir " + in.getLayoutDirection() + " lw " + in.getLayout().getWidth() + " w " + in.getWidth() + " line0 " + in.getLayout().getLineLeft(0));
        App.tap(form.findViewById(R.id.aceptarTexto2));
        App.screenshot(e, "s-text");
        for (int i = content.getChildCount() - 1; i >= 0; i--) { View f = content.getChildAt(i).findViewById(R.id.constraintLayout2); if (f != null && f.isShown()) { App.tap(f.findViewById(R.id.modalEffectTexto2)); break; } }
        App.screenshot(e, "s-text2");
        App.tap(e.findViewById(R.id.fotos));
        App.screenshot(e, "s-popup");
        App.tap(e.findViewById(R.id.camara));
        Intent capture = shadowOf(e).getNextStartedActivityForResult().intent;
        Uri out = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        PhotoTest.writeJpeg(new File(out.getPath()), 400, 300);
        shadowOf(e).receiveResult(capture, Activity.RESULT_OK, null);
        App.idle();
        App.screenshot(e, "s-photo");
        App.tap(e.findViewById(R.id.guardar));
        App.until(() -> "Image Saved!".equals(ShadowToast.getTextOfLatestToast()));
        File folder = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), "Christmas Cards");
        java.nio.file.Files.copy(folder.listFiles()[0].toPath(), new File("target/s-saved.jpg").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
}
