/*
 * Plain holder that bundles a text string, its color, its typeface and a transformation matrix.
 * The matrix is package-private; the other three fields are public.
 */
package com.talrerel.fotos.viewport;

import android.graphics.Matrix;
import android.graphics.Typeface;

public class LayerTextoInfo {

    public String texto;

    public int color;

    public Typeface fuente;

    Matrix matrix;

    public LayerTextoInfo(Typeface fuente, String texto, Matrix matrix, int color){

        this.fuente = fuente;

        this.texto = texto;

        this.matrix = matrix;

        this.color = color;
    }
}
