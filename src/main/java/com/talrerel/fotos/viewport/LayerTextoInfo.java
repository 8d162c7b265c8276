package com.talrerel.fotos.viewport;

import android.graphics.Matrix;
import android.graphics.Typeface;

// declare the main layer texto info class
public class LayerTextoInfo {

    // declare the texto variable
    public String texto;

    // declare the color variable
    public int color;

    // declare the fuente variable
    public Typeface fuente;

    // declare the matrix variable
    Matrix matrix;

    // declare the layer texto info constructor
    public LayerTextoInfo(Typeface fuente, String texto, Matrix matrix, int color){

        // assign the fuente
        this.fuente = fuente;

        // assign the texto
        this.texto = texto;

        // assign the matrix
        this.matrix = matrix;

        // assign the color
        this.color = color;
    }
}
