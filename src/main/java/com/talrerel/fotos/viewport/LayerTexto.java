/*
 * Provides a viewport layer that carries editable text along with its typeface, color and
 * alignment. Every constructor passes its image and placement arguments unchanged to the matching
 * Layer constructor, then stores the four text attributes. When the layer is selected, it opens
 * the parent's text editor and loads those attributes into the parent's input field. It then hands
 * the color to the parent's background handler and lets Layer run its own selection handling. The
 * setters change only the stored values.
 */
package com.talrerel.fotos.viewport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.graphics.Typeface;
import android.view.View;

public class LayerTexto extends Layer {
    private String texto;
    /**
     * Color int used twice in seleccionar: as the input's text color and as the argument to
     * cambiarFondoTexto.
     */
    private int color;
    private Typeface tf;
    /**
     * Passed to View.setTextAlignment in seleccionar, so it is read as a View text-alignment
     * value.
     */
    private int alineamiento;

    /**
     * The overloads differ only in which Layer constructor they call; each one assigns the four
     * text fields after super returns.
     */
    public LayerTexto(Context contexto, In_ViewPort parent, Bitmap imagenOriginal, int ancho, int alto, String nombreLayer,String texto, Typeface tf, int color, int alineamiento) {
        super(contexto, parent,imagenOriginal,ancho,alto,nombreLayer);
        this.alineamiento = alineamiento;
        this.texto = texto;
        this.tf = tf;
        this.color = color;
    }

    public LayerTexto(Context contexto, In_ViewPort parent, Bitmap imagenOriginal, int ancho, int alto,String texto, Typeface tf, int color, int alineamiento) {
        super(contexto, parent,imagenOriginal,ancho,alto);
        this.alineamiento = alineamiento;
        this.texto = texto;
        this.tf = tf;
        this.color = color;
    }

    public LayerTexto(Context contexto, In_ViewPort parent, Bitmap imagenOriginal,int ancho,int alto, boolean bloqueado, String texto, Typeface tf, int color, int alineamiento) {
        super(contexto, parent,imagenOriginal, ancho,alto,bloqueado);
        this.alineamiento = alineamiento;
        this.texto = texto;
        this.tf = tf;
        this.color = color;
    }

    public LayerTexto(Context contexto, In_ViewPort parent, Bitmap imagenOriginal, String nombre ,String texto, Typeface tf, int color, int alineamiento) {
        super(contexto, parent,imagenOriginal,nombre);
        this.alineamiento = alineamiento;
        this.texto = texto;
        this.tf = tf;
        this.color = color;
    }

    public LayerTexto(Context contexto, In_ViewPort parent, Bitmap imagenOriginal, int ancho, int alto, int valor, String texto, Typeface tf, int color, int alineamiento) {
        super(contexto, parent,imagenOriginal,ancho,alto,valor);
        this.alineamiento = alineamiento;
        this.texto = texto;
        this.tf = tf;
        this.color = color;
    }

    public LayerTexto(Context contexto, In_ViewPort parent, Bitmap imagenOriginal, int scaleXDpi,int scaleYDpi, float[] coordenadas, int valor, String texto, Typeface tf, int color, int alineamiento) {
        super(contexto, parent,imagenOriginal,scaleXDpi,scaleYDpi,coordenadas,valor);
        this.alineamiento = alineamiento;
        this.texto = texto;
        this.tf = tf;
        this.color = color;
    }

    public LayerTexto(Context contexto, In_ViewPort parent, Bitmap imagenOriginal, int Xpos, int Ypos, float[] coordenadas, String nombre, String texto, Typeface tf, int color, int alineamiento) {
        super(contexto, parent,imagenOriginal,Xpos,Ypos,coordenadas,nombre);
        this.alineamiento = alineamiento;
        this.texto = texto;
        this.tf = tf;
        this.color = color;
    }

    public LayerTexto(Context contexto, In_ViewPort parent, Bitmap imagenOriginal, float[] coordenadas, String nombre, String texto, Typeface tf, int color, int alineamiento) {
        super(contexto, parent,imagenOriginal,coordenadas,nombre);
        this.alineamiento = alineamiento;
        this.texto = texto;
        this.tf = tf;
        this.color = color;
    }

    public LayerTexto(Context contexto, In_ViewPort parent, Bitmap imagenOriginal, int scaleXDpi, int scaleYDpi, int ancho, int alto, String texto, Typeface tf, int color, int alineamiento) {
        super(contexto, parent,imagenOriginal,scaleXDpi,scaleYDpi,ancho,alto);
        this.alineamiento = alineamiento;
        this.texto = texto;
        this.tf = tf;
        this.color = color;
    }

    public LayerTexto(Context contexto, In_ViewPort parent, Bitmap imagenOriginal, String texto, Typeface tf, int color, int alineamiento) {
        super(contexto, parent,imagenOriginal);
        this.alineamiento = alineamiento;
        this.texto = texto;
        this.tf = tf;
        this.color = color;
    }

    /**
     * The only overload built from a Picture rather than a Bitmap; it forwards the two scale
     * values along with the picture.
     */
    public LayerTexto(Context contexto, In_ViewPort parent, Picture imagenOriginal, int scaleXDpi, int scaleYDpi,String texto, Typeface tf, int color, int alineamiento) {
        super(contexto, parent, imagenOriginal, scaleXDpi, scaleYDpi);
        this.alineamiento = alineamiento;
        this.texto = texto;
        this.tf = tf;
        this.color = color;
    }

    public String getTexto() {
        return texto;
    }

    /**
     * Changes only the stored text; the parent's input field shows the new value the next time
     * seleccionar runs.
     */
    public void setTexto(String texto) {
        this.texto = texto;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public Typeface getFuente() {
        return tf;
    }

    public void setTypeface(Typeface fuente) {
        this.tf = fuente;
    }

    /**
     * Only reveals the editor container and focuses its input. Loading this layer's text, font,
     * color and alignment into the input is left to seleccionar.
     */
    public void modificarTexto(){
        getParent().constraintLayout.setVisibility(View.VISIBLE);
        getParent().input.requestFocus();
    }

    @Override
    public void seleccionar(int indexPunteroDown, float coordenadaEjeY, int ActionDown) {
        modificarTexto();
        // The text must be set before the cursor is placed, because the next line reads the length
        // of the input's new content.
        parent.input.setText(texto);
        // Puts the cursor after the last character: for texto "Hola" the length is 4, so the
        // selection is the empty range at index 4.
        parent.input.setSelection(parent.input.getText().length());

        parent.input.setTypeface(tf);
        parent.input.setTextColor(color);
        parent.input.setTextAlignment(alineamiento);

        parent.cambiarFondoTexto(this.color);

        // Called last, once the editor holds this layer's values, to pass the pointer index, Y
        // coordinate and action on to Layer's selection handling.
        super.seleccionar(indexPunteroDown, coordenadaEjeY, ActionDown);
    }
}
