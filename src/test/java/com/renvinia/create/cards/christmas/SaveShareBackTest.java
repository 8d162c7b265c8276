/*
 * Checks the editor's save, share and back behaviour under Robolectric with native graphics. The
 * save and share tests first build the same card through makeACard, which also sets the editor
 * field. They then poll with App.until for the result the app produces on its own, decode the JPEG
 * it wrote, and compare its pixels with the card through assertShowsTheCard. The back test goes
 * through the photo popup, then the exit dialog's negative button, then its positive button, in
 * that order.
 */
package com.renvinia.create.cards.christmas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveShareBackTest {

    private Imagen editor;

    /**
     * From the app's start: background 6 with sticker 1 in the middle.
     */
    private void makeACard() throws Exception {
        editor = App.openEditor();
        App.tap(editor.findViewById(R.id.fondos));
        // Item indices are zero-based, so 5 and 0 pick background 6 and sticker 1.
        App.tapItem(editor.findViewById(R.id.recyclerFondos), 5);
        App.tap(editor.findViewById(R.id.stickers));
        App.tapItem(editor.findViewById(R.id.recyclerStickers), 0);
    }

    private static boolean near(int expected, int actual) {
        // Each RGB channel may differ by at most 11, which absorbs JPEG loss; alpha is not
        // compared.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 12 && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12;
    }

    /**
     * The card's background and sticker show in the saved picture, with no selection frame.
     */
    private void assertShowsTheCard(Bitmap saved) {
        // The saved picture has exactly the pixel size of the contenedor view.
        assertEquals(editor.contenedor.getWidth(), saved.getWidth());
        assertEquals(editor.contenedor.getHeight(), saved.getHeight());
        int background = BackgroundsAndStickersTest.colourOf(editor, "image_6");
        // Pixel (3,3) lies in a corner clear of the centred sticker, so it must show the
        // background.
        assertTrue(near(background, saved.getPixel(3, 3)));
        int cx = saved.getWidth() / 2, cy = saved.getHeight() / 2;
        // The sticker drawable's pixel at (200,150) must appear at the card's centre.
        assertTrue(near(BitmapFactory.decodeResource(editor.getResources(), R.drawable.sticker_1).getPixel(200, 150), saved.getPixel(cx, cy)));
        // A point just beyond 100 by 75 up-left of centre must still be background; a frame drawn
        // around the selected sticker would change it.
        assertTrue("no selection frame", near(background, saved.getPixel(cx - 100 - 2, cy - 75 - 2)));
    }

    private boolean hasLoadingOverlay() {
        ViewGroup content = editor.findViewById(android.R.id.content);
        // The loading overlay is recognised as a child group of the content root holding only a
        // ProgressBar; it must be gone once saving ends.
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() == 1 && ((ViewGroup) child).getChildAt(0) instanceof ProgressBar) return true;
        }
        return false;
    }

    @Test
    public void saveWritesTheCardAsAJpegUnderPictures() throws Exception {
        makeACard();
        App.tap(editor.findViewById(R.id.guardar));
        // Saving completes later, so the test polls until the toast appears.
        App.until(() -> "Image Saved!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Image Saved!", ShadowToast.getTextOfLatestToast());
        assertFalse(hasLoadingOverlay());

        // One save leaves exactly one .jpg in a Christmas Cards folder under the public Pictures
        // directory.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Christmas Cards");
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        BitmapFactory.Options jpeg = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the header, enough to get the MIME type without decoding
        // pixels.
        jpeg.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved[0].getPath(), jpeg);
        assertEquals("image/jpeg", jpeg.outMimeType);
        assertShowsTheCard(BitmapFactory.decodeFile(saved[0].getPath()));
    }

    @Test
    public void shareSavesThenOffersTheJpegToOtherApps() throws Exception {
        makeACard();
        App.tap(editor.findViewById(R.id.compartir));
        // A one-element array lets the lambda keep the chooser; any other started activity is
        // skipped until an ACTION_CHOOSER appears.
        Intent[] chooser = new Intent[1];
        App.until(() -> {
            Intent started = shadowOf(editor).getNextStartedActivity();
            if (started != null && Intent.ACTION_CHOOSER.equals(started.getAction())) chooser[0] = started;
            return chooser[0] != null;
        });
        assertNotNull("a share chooser", chooser[0]);

        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The send intent must grant read access to its URI, which must come from the app's own
        // provider authority, so a receiving app can open it.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.renvinia.create.cards.christmas.provider", stream.getAuthority());
        // Reading back through the content resolver shows the shared URI serves the saved card.
        try (InputStream in = editor.getContentResolver().openInputStream(stream)) {
            assertShowsTheCard(BitmapFactory.decodeStream(in));
        }
    }

    @Test
    public void backClosesThePhotoPopupElseAsksBeforeGoingBackToTheStart() throws Exception {
        editor = App.openEditor();
        App.tap(editor.findViewById(R.id.fotos));
        // With the photo popup open, back only hides it and shows no dialog.
        editor.onBackPressed();
        assertEquals(View.GONE, editor.findViewById(R.id.popup_foto).getVisibility());
        assertEquals(null, ShadowDialog.getLatestDialog());

        editor.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // The negative button dismisses the dialog and keeps the editor open; the positive one
        // below finishes it and starts SplashScreen.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.idle();
        assertFalse(exit.isShowing());
        assertFalse(editor.isFinishing());

        editor.onBackPressed();
        exit = (AlertDialog) ShadowDialog.getLatestDialog();
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertTrue(editor.isFinishing());
        assertNotNull(App.started(editor, SplashScreen.class));
    }
}
