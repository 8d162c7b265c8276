/*
 * Tests the pencil tool by drawing strokes with simulated drags and reading pixels back from
 * frames of the window. The card's screen position is stored in card; stroke and pixel take
 * coordinates relative to it, so they must run after pencil or after the same steps done by hand.
 * The tests cover the palette, the size bar, the ink tool with clearing, and undo across strokes
 * and layers.
 */
package com.renvinia.create.cards.christmas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.talrerel.fotos.viewport.AdapterColorHorizontal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest {

    /**
     * JUnit builds a new instance for each test, so these fields are not shared between tests.
     */
    private Imagen editor;
    private int[] card = new int[2];

    /**
     * Opens the editor, records where the card is, and taps Draw, which puts a drawing layer on
     * top of dvp.
     */
    private Imagen pencil() throws Exception {
        editor = App.openEditor();
        editor.contenedor.getLocationOnScreen(card);
        App.tap(editor.findViewById(R.id.dibujar));
        return editor;
    }

    /**
     * A horizontal stroke across the card at height y of the card.
     */
    private void stroke(int y) {
        // Leaves a 20 px margin on each side of the card, so the checks at x = 160 fall on the
        // stroke.
        App.drag(editor, card[0] + 20, card[1] + y, card[0] + editor.contenedor.getWidth() - 20, card[1] + y);
        // A final frame draws the state after the finger is lifted.
        App.frame(editor);
    }

    private int pixel(int x, int y) {
        return App.frame(editor).getPixel(card[0] + x, card[1] + y);
    }

    @Test
    public void strokesDrawInTheSwatchChosenAndThePaletteMarksIt() throws Exception {
        pencil();
        RecyclerView palette = editor.findViewById(R.id.recyclerColores);
        assertTrue(palette.isShown());
        assertTrue(editor.findViewById(R.id.seekBar).isShown());
        AdapterColorHorizontal swatches = (AdapterColorHorizontal) palette.getAdapter();
        // Swatch 0 is selected at first, and it draws black.
        assertEquals(0, swatches.getSelected());

        stroke(40);
        assertEquals("the first colour is black", Color.BLACK, pixel(160, 40));

        App.tapItem(palette, 14);
        assertEquals(14, swatches.getSelected());
        // The chosen swatch is marked by an oval background.
        assertEquals(GradientDrawable.OVAL, ((GradientDrawable) palette.findViewHolderForAdapterPosition(14).itemView.getBackground()).getShape());
        stroke(80);
        assertEquals(Color.parseColor(editor.datasetColores.get(14)), pixel(160, 80));
        // The earlier stroke stays black, because a new swatch changes only the strokes that
        // follow.
        assertEquals(Color.BLACK, pixel(160, 40));
    }

    @Test
    public void theSizeBarWidensTheNextStrokes() throws Exception {
        pencil();
        // Row 200 has not been drawn on yet, so its pixel is the background.
        int background = pixel(160, 200);
        stroke(60);
        // 15 px below the line, a stroke of the starting width leaves the background.
        assertEquals(background, pixel(160, 60 + 15));

        View bar = editor.findViewById(R.id.seekBar);
        float[] at = App.centre(bar);
        // The bar's left edge is its centre minus half its width; adding 90% of the width gives
        // the touch point.
        float x = at[0] - bar.getWidth() / 2f + bar.getWidth() * 0.9f;
        App.touch(editor, MotionEvent.ACTION_DOWN, x, at[1]);
        App.touch(editor, MotionEvent.ACTION_UP, x, at[1]);
        // The progress guide follows the touch, to within 0.01.
        assertEquals(0.9f, ((ConstraintLayout.LayoutParams) editor.seekbarProgress.getLayoutParams()).guidePercent, 0.01f);

        stroke(200);
        // Now the pixel 15 px below the line is covered, so the stroke is wider than before.
        assertEquals(Color.BLACK, pixel(160, 200 + 15));

        App.tap(editor.findViewById(R.id.dibujar));
        stroke(120);
        assertEquals("a new drawing layer keeps the size", Color.BLACK, pixel(160, 120 + 15));
    }

    @Test
    public void theInkToolDrawsWholeStrokesAndClearingWipesThem() throws Exception {
        pencil();
        int background = pixel(160, 100);
        // The drawing layer is dvp's last child.
        DrawView ink = (DrawView) editor.dvp.getChildAt(editor.dvp.getChildCount() - 1);
        ink.cambiarHerramienta(DrawView.HERRAMIENTA_TINTA);
        stroke(100);
        assertEquals(Color.BLACK, pixel(160, 100));

        // borrar wipes the strokes and brings the background back.
        ink.borrar();
        assertEquals(background, pixel(160, 100));

        // A DrawView that has not been laid out has no size; setTexture then shows an error toast,
        // and the test goes on without an exception.
        new DrawView(editor).setTexture(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: DrawView has no dimensions yet."));
    }

    @Test
    public void undoTakesBackStrokesThenTheDrawingLayerAndTheLayersUnderIt() throws Exception {
        editor = App.openEditor();
        editor.contenedor.getLocationOnScreen(card);
        App.tap(editor.findViewById(R.id.stickers));
        // The sticker is added first, so dvp holds the sticker's layer under the drawing layer.
        App.tapItem(editor.findViewById(R.id.recyclerStickers), 0);
        App.tap(editor.findViewById(R.id.dibujar));
        int background = pixel(160, 20);
        stroke(20);
        stroke(40);
        assertEquals(2, editor.dvp.getChildCount());

        View undo = editor.findViewById(R.id.deshacer);
        // Each undo takes back the latest stroke: first the one at 40, then the one at 20.
        App.tap(undo);
        assertNotEquals(Color.BLACK, pixel(160, 40));
        assertEquals(Color.BLACK, pixel(160, 20));
        App.tap(undo);
        assertEquals(background, pixel(160, 20));
        // Both strokes are gone, but the drawing layer is still there.
        assertEquals(2, editor.dvp.getChildCount());

        App.tap(undo);
        assertEquals("the empty drawing layer went, and undo went on to the sticker's layer", 0, editor.dvp.getChildCount());
    }
}
