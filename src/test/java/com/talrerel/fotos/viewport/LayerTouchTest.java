/*
 * Robolectric tests that start the app, add stickers through the editor's sticker list and then
 * drive In_ViewPort with screen gestures from App, checking each layer's matrix and its handles.
 * editorWithSticker must run first in each test because it fills the editor field that upper() and
 * every gesture read. onScreen turns a layer's bitmap bounds into screen coordinates, so results
 * can be compared with the points where gestures land. The tests cover dragging, double-tap
 * selection, the rotate handle, deleting and deselecting, emptying the viewport, touches passing
 * through a viewport to those below, and flipping.
 */
package com.talrerel.fotos.viewport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.renvinia.create.cards.christmas.App;
import com.renvinia.create.cards.christmas.In_DrawViewPort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayerTouchTest {

    /**
     * Null until editorWithSticker runs.
     */
    private Activity editor;

    /**
     * From the app's start: the editor with a sticker added, which the sticker list selects.
     */
    private In_ViewPort editorWithSticker(int position) throws Exception {
        editor = App.openEditor();
        App.tap(editor.findViewById(R.id.stickers));
        App.tapItem(editor.findViewById(R.id.recyclerStickers), position);
        return upper();
    }

    /**
     * Takes the last child of the card, which is the viewport drawn on top, so after a new
     * viewport is added this returns the new one and not the earlier one.
     */
    private In_ViewPort upper() {
        ViewGroup card = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.contenedor)).getChildAt(0);
        return (In_ViewPort) card.getChildAt(card.getChildCount() - 1);
    }

    /**
     * Where the layer is on the screen.
     */
    private static RectF onScreen(In_ViewPort viewport, Layer layer) {
        // Bitmap bounds in the layer's own coordinates. A 100×80 bitmap under a matrix that only
        // translates by (20,30) maps to (20,30,120,110) inside the viewport, and the offset below
        // then moves that rectangle to screen coordinates.
        RectF place = new RectF(0, 0, layer.bitmap.getWidth(), layer.bitmap.getHeight());
        layer.matrix.mapRect(place);
        int[] origin = new int[2];
        viewport.getLocationOnScreen(origin);
        place.offset(origin[0], origin[1]);
        return place;
    }

    /**
     * The centre of the rotate handle must lie within one pixel of the bottom-right corner of the
     * layer's screen bounds.
     */
    private static void assertRotateHandleOnCorner(In_ViewPort viewport, RectF place) {
        float[] handle = App.centre(viewport.rotar);
        assertEquals(place.right, handle[0], 1f);
        assertEquals(place.bottom, handle[1], 1f);
    }

    @Test
    public void dragMovesTheLayerAndItsHandlesFollow() throws Exception {
        In_ViewPort viewport = editorWithSticker(0);
        Layer sticker = viewport.getLayerAt(0);
        RectF before = onScreen(viewport, sticker);

        // Starting at the centre makes the drag land on the sticker. The move is 40 right and 25
        // down.
        App.drag(editor, before.centerX(), before.centerY(), before.centerX() + 40, before.centerY() + 25);

        RectF after = onScreen(viewport, sticker);
        assertEquals(before.left + 40, after.left, 0.5f);
        assertEquals(before.top + 25, after.top, 0.5f);
        assertRotateHandleOnCorner(viewport, after);
    }

    @Test
    public void doubleTapSelectsALayerAndShowsItsHandles() throws Exception {
        In_ViewPort viewport = editorWithSticker(0);
        Layer sticker = viewport.getLayerAt(0);
        // Starts from no selection, with the rotate handle hidden.
        App.tap(viewport.ok);
        assertNull(viewport.getLayerSeleccionada());
        assertEquals(View.GONE, viewport.rotar.getVisibility());

        RectF place = onScreen(viewport, sticker);
        App.tapAt(editor, place.centerX(), place.centerY());
        assertNull("a single tap does not select", viewport.getLayerSeleccionada());
        App.doubleTapAt(editor, place.centerX(), place.centerY());

        assertSame(sticker, viewport.getLayerSeleccionada());
        for (View handle : new View[]{viewport.cerrar, viewport.rotar, viewport.ok}) {
            assertEquals(View.VISIBLE, handle.getVisibility());
        }
        assertRotateHandleOnCorner(viewport, place);
    }

    @Test
    public void theRotateHandleTurnsAndScalesTheLayerAboutItsCentre() throws Exception {
        In_ViewPort viewport = editorWithSticker(0);
        Layer sticker = viewport.getLayerAt(0);
        RectF place = onScreen(viewport, sticker);
        float[] handle = App.centre(viewport.rotar);
        // (dx, dy) runs from the layer centre to the handle. With y pointing down, a quarter turn
        // clockwise maps it to (-dy, dx), and doubling gives the drop point. For example, a handle
        // at (+50, +40) from the centre is dropped at (-80, +100).
        float dx = handle[0] - place.centerX(), dy = handle[1] - place.centerY();

        // A quarter turn clockwise, twice as far from the centre.
        App.drag(editor, handle[0], handle[1], place.centerX() - 2 * dy, place.centerY() + 2 * dx);

        // mapVectors ignores translation, so only rotation and scale act on the bitmap's x axis.
        // After the turn that axis points straight down, and its length doubles from place.width.
        // The tolerance is 8 px.
        float[] xAxis = {sticker.bitmap.getWidth(), 0};
        sticker.matrix.mapVectors(xAxis);
        assertEquals(0, xAxis[0], 8f);
        assertEquals(2 * place.width(), xAxis[1], 8f);
        RectF after = onScreen(viewport, sticker);
        // An unchanged centre shows that the turn and the scale pivot on the layer's centre.
        assertEquals(place.centerX(), after.centerX(), 1f);
        assertEquals(place.centerY(), after.centerY(), 1f);
    }

    @Test
    public void deleteRemovesTheSelectedLayerAndOkDeselects() throws Exception {
        In_ViewPort viewport = editorWithSticker(0);
        // The second tap adds a second sticker to the same viewport.
        App.tapItem(editor.findViewById(R.id.recyclerStickers), 1);
        assertEquals(2, viewport.getNumLayers());
        Layer second = viewport.getLayerAt(1);

        // cerrar is tapped without any double tap, so this relies on the newly added sticker being
        // the selected one.
        App.tap(viewport.cerrar);
        assertEquals(1, viewport.getNumLayers());
        assertFalse(viewport.getLayerAt(0) == second);
        assertEquals(View.GONE, viewport.cerrar.getVisibility());

        RectF place = onScreen(viewport, viewport.getLayerAt(0));
        App.doubleTapAt(editor, place.centerX(), place.centerY());
        // ok clears the selection but keeps the layer.
        App.tap(viewport.ok);
        assertNull(viewport.getLayerSeleccionada());
        assertEquals(1, viewport.getNumLayers());
    }

    @Test
    public void clearingTheSelectionOrEmptyingTheViewportLeavesWorkingHandles() throws Exception {
        In_ViewPort viewport = editorWithSticker(0);
        // Clearing the selection with null hides the handles.
        viewport.seleccionar(null);
        assertEquals(View.GONE, viewport.rotar.getVisibility());

        RectF place = onScreen(viewport, viewport.getLayerAt(0));
        App.doubleTapAt(editor, place.centerX(), place.centerY());
        // The viewport is emptied while a layer is selected.
        viewport.vaciar(editor);
        assertEquals(0, viewport.getNumLayers());
        assertEquals(View.GONE, viewport.cerrar.getVisibility());

        App.tapItem(editor.findViewById(R.id.recyclerStickers), 1);
        assertEquals(1, viewport.getNumLayers());
        // cerrar still works after vaciar. A layer added later must not cover it.
        App.tap(viewport.cerrar);
        assertEquals("the delete handle lies above the new layers", 0, viewport.getNumLayers());
    }

    @Test
    public void aTouchOnEmptySpaceReachesTheLayersBelow() throws Exception {
        In_ViewPort lower = editorWithSticker(0);
        Layer below = lower.getLayerAt(0);
        // Tapping dibujar between the two stickers puts the next one on a viewport of its own,
        // which the assertion below checks.
        App.tap(editor.findViewById(R.id.dibujar));
        App.tap(editor.findViewById(R.id.stickers));
        RecyclerView stickers = editor.findViewById(R.id.recyclerStickers);
        App.tapItem(stickers, 1);
        In_ViewPort top = upper();
        assertTrue("the drawing layer put the new sticker on a viewport of its own", top != lower);
        // Deselects the top sticker so its handles take no part in the drags that follow.
        App.tap(top.ok);

        // Drag the top sticker away, then drag the one below through the top viewport.
        RectF topPlace = onScreen(top, top.getLayerAt(0));
        // Moves the top sticker up by almost half its height. If both stickers started in the same
        // place, the grab point 5 px inside the lower sticker's bottom edge then falls outside the
        // top sticker.
        App.drag(editor, topPlace.centerX(), topPlace.centerY(), topPlace.centerX(), topPlace.top + 5);
        RectF before = onScreen(lower, below);
        App.drag(editor, before.centerX(), before.bottom - 5, before.centerX() + 30, before.bottom - 5);

        // The lower layer moved 30 px even though the touch arrived through the top viewport.
        assertEquals(before.left + 30, onScreen(lower, below).left, 0.5f);
    }

    @Test
    public void flipMirrorsTheSelectedLayerInPlace() throws Exception {
        In_ViewPort viewport = editorWithSticker(0);
        Layer sticker = viewport.getLayerAt(0);
        RectF before = onScreen(viewport, sticker);

        ((In_DrawViewPort) ((ViewGroup) editor.findViewById(R.id.contenedor)).getChildAt(0)).voltear();

        // voltear is called on the card, not on the viewport. RectF.equals compares exact floats,
        // so the flip must mirror the layer about its own bounds and leave them unchanged.
        float[] values = new float[9];
        sticker.matrix.getValues(values);
        assertTrue(values[Matrix.MSCALE_X] < 0);
        assertEquals(before, onScreen(viewport, sticker));
    }
}
