/*
 * Checks the editor's background and sticker pickers by what the card looks like. Pixels are read
 * from a drawn frame of the window, offset by the card's screen position, and compared with pixels
 * decoded from the drawable resources. Each test opens the editor through App and taps a thumbnail
 * in the picker's RecyclerView.
 */
package com.renvinia.create.cards.christmas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.talrerel.fotos.viewport.In_ViewPort;
import com.talrerel.fotos.viewport.Layer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundsAndStickersTest {

    /**
     * Looks the drawable up by name at runtime and takes its top-left pixel as the colour to
     * expect.
     */
    static int colourOf(Imagen editor, String drawable) {
        int id = editor.getResources().getIdentifier(drawable, "drawable", editor.getPackageName());
        return BitmapFactory.decodeResource(editor.getResources(), id).getPixel(0, 0);
    }

    /**
     * x and y are relative to the card. The frame uses window coordinates, so the card's screen
     * location is added.
     */
    static int cardPixel(Imagen editor, int x, int y) {
        int[] card = new int[2];
        editor.contenedor.getLocationOnScreen(card);
        return App.frame(editor).getPixel(card[0] + x, card[1] + y);
    }

    @Test
    public void aBackgroundThumbnailSetsThatBackground() throws Exception {
        Imagen editor = App.openEditor();
        assertEquals(colourOf(editor, "image_1"), cardPixel(editor, 2, 2));

        App.tap(editor.findViewById(R.id.fondos));
        RecyclerView thumbnails = editor.findViewById(R.id.recyclerFondos);
        assertTrue(thumbnails.isShown());
        assertEquals(40, thumbnails.getAdapter().getItemCount());
        // Thumbnails count from 0 and drawables from 1, so position 29 is image_30.
        App.tapItem(thumbnails, 29);
        assertEquals(colourOf(editor, "image_30"), cardPixel(editor, 2, 2));
    }

    @Test
    public void aStickerThumbnailAddsThatStickerAtHalfSizeCentredAndSelected() throws Exception {
        Imagen editor = App.openEditor();
        App.tap(editor.findViewById(R.id.stickers));
        RecyclerView thumbnails = editor.findViewById(R.id.recyclerStickers);
        assertEquals(60, thumbnails.getAdapter().getItemCount());
        // In the same way, position 41 is sticker_42.
        App.tapItem(thumbnails, 41);

        In_ViewPort viewport = (In_ViewPort) editor.dvp.getChildAt(editor.dvp.getChildCount() - 1);
        assertEquals(1, viewport.getNumLayers());
        Layer sticker = viewport.getLayerAt(0);
        Bitmap original = BitmapFactory.decodeResource(editor.getResources(), R.drawable.sticker_42);
        assertTrue(sticker.bitmap.sameAs(original));
        RectF place = new RectF(0, 0, original.getWidth(), original.getHeight());
        sticker.getMatrix().mapRect(place);
        // The sticker is expected at 200 by 150, centred with integer division. For example, a
        // 1000 by 800 area gives left (1000-200)/2 = 400 and top (800-150)/2 = 325.
        assertEquals(new RectF((editor.dvp.getWidth() - 200) / 2, (editor.dvp.getHeight() - 150) / 2,
                (editor.dvp.getWidth() - 200) / 2 + 200, (editor.dvp.getHeight() - 150) / 2 + 150), place);
        assertTrue(viewport.isLayerSelected(sticker));
        // At half size, the placed centre shows the original's pixel at (200, 150), which is its
        // centre when the original is 400 by 300.
        assertEquals(sticker.bitmap.getPixel(200, 150), cardPixel(editor, (int) place.centerX(), (int) place.centerY()));
    }
}
