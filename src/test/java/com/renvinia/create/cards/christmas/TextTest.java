/*
 * Checks the text tool. The Text control opens a form whose input, font list, colour list and
 * alignment buttons make a text layer on accept. Selecting or double-tapping an existing text
 * layer reopens the form, and accepting replaces that layer in place. form() finds the form now
 * showing by scanning the content root's children from the top down, since more than one child may
 * hold one. upper() takes the last viewport in dvp, where new text layers go. Each test starts
 * from openTextForm, which sets the editor field both helpers read.
 */
package com.renvinia.create.cards.christmas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.talrerel.fotos.viewport.In_ViewPort;
import com.talrerel.fotos.viewport.LayerTexto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextTest {

    private Imagen editor;

    /**
     * The text form on the screen now, or null.
     */
    private View form() {
        ViewGroup content = editor.findViewById(android.R.id.content);
        // Scans from the last child down so the topmost showing form wins; a hidden form is
        // skipped.
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            View form = content.getChildAt(i).findViewById(R.id.constraintLayout2);
            if (form != null && form.isShown()) return form;
        }
        return null;
    }

    private In_ViewPort upper() {
        return (In_ViewPort) editor.dvp.getChildAt(editor.dvp.getChildCount() - 1);
    }

    private View openTextForm() throws Exception {
        editor = App.openEditor();
        App.tap(editor.findViewById(R.id.texto));
        View form = form();
        assertNotNull("the text form opens", form);
        return form;
    }

    @Test
    public void typedTextBecomesASelectedTextLayerInTheChosenFontColourAndAlignment() throws Exception {
        View form = openTextForm();
        EditText input = form.findViewById(R.id.input2);
        // The input takes focus as soon as the form opens.
        assertTrue(input.isFocused());
        input.setText("Merry\nChristmas");
        RecyclerView fonts = form.findViewById(R.id.recyclerFuentesTextos2);
        App.tapItem(fonts, 2);
        RecyclerView colours = form.findViewById(R.id.recyclerColoresTextos2);
        // Colour item 23 must be #e03a17, and the input's text colour follows the choice at once.
        App.tapItem(colours, 23);
        int red = Color.parseColor("#e03a17");
        assertEquals(red, input.getCurrentTextColor());
        App.tap(form.findViewById(R.id.alineamiento_der));

        App.tap(form.findViewById(R.id.aceptarTexto2));

        In_ViewPort viewport = upper();
        assertEquals(1, viewport.getNumLayers());
        LayerTexto text = (LayerTexto) viewport.getLayerAt(0);
        // The new layer is the viewport's only layer and is selected straight away.
        assertSame(text, viewport.getLayerSeleccionada());
        assertEquals("Merry\nChristmas", text.getTexto());
        assertEquals(red, text.getColor());
        // assertSame: the layer keeps the very Typeface object the input used.
        assertSame(input.getTypeface(), text.getFuente());
        View edit = form();
        assertEquals("selected, its text is up for editing with its alignment", View.TEXT_ALIGNMENT_TEXT_END,
                edit.findViewById(R.id.input2).getTextAlignment());
        boolean inRed = false;
        // Scans the layer bitmap until a pixel equals the red exactly, stopping at the first
        // match.
        for (int x = 0; x < text.bitmap.getWidth() && !inRed; x++) {
            for (int y = 0; y < text.bitmap.getHeight() && !inRed; y++) inRed = text.bitmap.getPixel(x, y) == red;
        }
        assertTrue("the layer shows the text in red", inRed);
    }

    @Test
    public void acceptWithNoTextAddsNothing() throws Exception {
        View form = openTextForm();
        App.tap(form.findViewById(R.id.aceptarTexto2));

        // Accept with an empty input adds no layer and leaves the same form open.
        assertEquals(0, upper().getNumLayers());
        assertSame(form, form());
    }

    @Test
    public void editingATextLayerReplacesItWhereItWas() throws Exception {
        View form = openTextForm();
        ((EditText) form.findViewById(R.id.input2)).setText("Noel");
        App.tap(form.findViewById(R.id.aceptarTexto2));
        In_ViewPort viewport = upper();
        LayerTexto first = (LayerTexto) viewport.getLayerAt(0);

        // The new layer is selected, so its text is up for editing; a tap outside closes that.
        View edit = form();
        assertEquals("Noel", ((EditText) edit.findViewById(R.id.input2)).getText().toString());
        App.tap(edit.findViewById(R.id.modalEffectTexto2));
        assertEquals(null, form());

        // The layer's centre on screen is its bitmap bounds mapped through the layer matrix,
        // offset by the viewport's screen origin.
        RectF place = new RectF(0, 0, first.bitmap.getWidth(), first.bitmap.getHeight());
        first.getMatrix().mapRect(place);
        int[] origin = new int[2];
        viewport.getLocationOnScreen(origin);
        // The layer is dragged 30 left and 40 down, and its matrix is copied so the replacement
        // can be compared with it.
        App.drag(editor, origin[0] + place.centerX(), origin[1] + place.centerY(), origin[0] + place.centerX() - 30, origin[1] + place.centerY() + 40);
        Matrix moved = new Matrix(first.getMatrix());
        // Double-tapping the moved layer reopens the form with its text.
        App.doubleTapAt(editor, origin[0] + place.centerX() - 30, origin[1] + place.centerY() + 40);

        edit = form();
        EditText input = edit.findViewById(R.id.input2);
        assertEquals("Noel", input.getText().toString());
        input.setText("Feliz Navidad");
        App.tap(edit.findViewById(R.id.aceptarTexto2));

        assertEquals(1, viewport.getNumLayers());
        LayerTexto second = (LayerTexto) viewport.getLayerAt(0);
        // Accepting an edit puts a new layer object where the old one was, with the same matrix,
        // so the move is kept.
        assertNotSame(first, second);
        assertEquals("Feliz Navidad", second.getTexto());
        assertEquals(moved, second.getMatrix());

        // Still selected, the layer is replaced from the Text control's form too.
        App.tap(form().findViewById(R.id.modalEffectTexto2));
        // A tap outside closes the edit form, but the layer stays selected, so the Text control's
        // form replaces it rather than adding a layer.
        App.tap(editor.findViewById(R.id.texto));
        ((EditText) form().findViewById(R.id.input2)).setText("Joy");
        App.tap(form().findViewById(R.id.aceptarTexto2));
        assertEquals(1, viewport.getNumLayers());
        assertEquals("Joy", ((LayerTexto) viewport.getLayerAt(0)).getTexto());
        assertEquals(moved, viewport.getLayerAt(0).getMatrix());
    }

    @Test
    public void theFormFollowsTheKeyboardAndClosesWithIt() throws Exception {
        View form = openTextForm();
        View panel = form.findViewById(R.id.constraintTexto2);

        // With a 200-pixel keyboard the panel's bottom rests at screen height minus 200.
        App.keyboard(editor, 200);
        int[] at = new int[2];
        panel.getLocationOnScreen(at);
        int screen = editor.getWindow().getDecorView().getHeight();
        assertEquals("the panel sits on the keyboard", screen - 200, at[1] + panel.getHeight());

        // When the keyboard goes, the form closes and is hidden.
        App.keyboard(editor, 0);
        assertEquals(null, form());
        assertEquals(View.GONE, form.getVisibility());
    }
}
