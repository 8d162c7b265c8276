/*
 * Keeps a bitmap with the Matrix that maps it into its viewport, along with a name, a number and
 * flags for callers. Each constructor starts from the plain one, then sets the matrix from saved
 * values, a target size, a density scale or a position, in that order. dibujar draws the
 * selection: a filled quad under the bitmap and an outline over it, both mapped through the
 * matrix. seleccionar, desSeleccionar2 and setMatrix ask the parent to redraw.
 */
package com.talrerel.fotos.viewport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.util.DisplayMetrics;

/**
 * A bitmap placed on its ViewPort by a Matrix. Sizes (ancho, alto) scale the bitmap to that many
 * pixels, positions (Xpos, Ypos) move its top-left corner there, coordenadas are saved matrix
 * values, and a dpi pair draws the layer at that density (160 dpi is one to one).
 */
public class Layer {

    /**
     * Public; setMatrix replaces it, while ViewPort changes it in place when dragging or
     * mirroring.
     */
    public Matrix matrix = new Matrix();
    public Bitmap bitmap;
    /**
     * Set by ViewPort.addLayerUndeleteable; nothing in this class reads it.
     */
    public boolean undeleteable = false;
    protected In_ViewPort parent;
    String nombre;
    int valor;
    boolean bloqueado;

    /**
     * Controls only how dibujar draws the layer; seleccionar sets it and desSeleccionar2 clears
     * it.
     */
    private boolean seleccionada = false;
    private int colorFondo, colorLinea;
    private float grosor;

    /**
     * The context is not kept.
     */
    public Layer(Context contexto, In_ViewPort parent, Bitmap imagenOriginal) {
        this.parent = parent;
        this.bitmap = imagenOriginal;
    }

    public Layer(Context contexto, In_ViewPort parent, Bitmap imagenOriginal, float[] coordenadas, String nombre) {
        this(contexto, parent, imagenOriginal, nombre);
        // setValues replaces the whole matrix with the nine saved values.
        matrix.setValues(coordenadas);
    }

    public Layer(Context contexto, In_ViewPort parent, Bitmap imagenOriginal, String nombre) {
        this(contexto, parent, imagenOriginal);
        this.nombre = nombre;
    }

    public Layer(Context contexto, In_ViewPort parent, Bitmap imagenOriginal, int ancho, int alto) {
        this(contexto, parent, imagenOriginal);
        // Scales each axis on its own, so the shape may change: a 200 x 100 bitmap with ancho 400
        // and alto 50 gets factors of 2 and 0.5.
        matrix.setScale((float) ancho / imagenOriginal.getWidth(), (float) alto / imagenOriginal.getHeight());
    }

    public Layer(Context contexto, In_ViewPort parent, Bitmap imagenOriginal, int ancho, int alto, String nombreLayer) {
        this(contexto, parent, imagenOriginal, ancho, alto);
        this.nombre = nombreLayer;
    }

    public Layer(Context contexto, In_ViewPort parent, Bitmap imagenOriginal, int ancho, int alto, boolean bloqueado) {
        this(contexto, parent, imagenOriginal, ancho, alto);
        this.bloqueado = bloqueado;
    }

    public Layer(Context contexto, In_ViewPort parent, Bitmap imagenOriginal, int ancho, int alto, int valor) {
        this(contexto, parent, imagenOriginal, ancho, alto);
        this.valor = valor;
    }

    public Layer(Context contexto, In_ViewPort parent, Bitmap imagenOriginal, int scaleXDpi, int scaleYDpi, float[] coordenadas, int valor) {
        // The saved matrix comes first and the density scale is applied after it, so the saved
        // translation is scaled too: a saved offset of 100 px at 320 dpi becomes 200 px.
        this(contexto, parent, imagenOriginal, coordenadas, null);
        escalar(scaleXDpi, scaleYDpi);
        this.valor = valor;
    }

    public Layer(Context contexto, In_ViewPort parent, Bitmap imagenOriginal, int Xpos, int Ypos, float[] coordenadas, String nombre) {
        this(contexto, parent, imagenOriginal, coordenadas, nombre);
        float[] valores = new float[9];
        matrix.getValues(valores);
        // Replaces only the translation, keeping the saved scale and rotation, and puts the image
        // of (0, 0) at (Xpos, Ypos). For example, a saved translation of (30, 40) with Xpos 100
        // and Ypos 50 moves the layer by (70, 10).
        matrix.postTranslate(Xpos - valores[Matrix.MTRANS_X], Ypos - valores[Matrix.MTRANS_Y]);
    }

    public Layer(Context contexto, In_ViewPort parent, Bitmap imagenOriginal, int scaleXDpi, int scaleYDpi, int ancho, int alto) {
        this(contexto, parent, imagenOriginal, ancho, alto);
        // The density scale is applied after the size, so ancho 100 at 320 dpi draws 200 px wide.
        escalar(scaleXDpi, scaleYDpi);
    }

    public Layer(Context contexto, In_ViewPort parent, Picture imagenOriginal, int scaleXDpi, int scaleYDpi) {
        // The picture is rendered once into an ARGB bitmap of its own size; later changes to the
        // Picture don't show.
        this(contexto, parent, Bitmap.createBitmap(imagenOriginal.getWidth(), imagenOriginal.getHeight(), Bitmap.Config.ARGB_8888));
        new Canvas(bitmap).drawPicture(imagenOriginal);
        escalar(scaleXDpi, scaleYDpi);
    }

    private void escalar(int scaleXDpi, int scaleYDpi) {
        // DENSITY_DEFAULT is 160, so 320 dpi gives a factor of 2 and 80 dpi a factor of 0.5.
        matrix.postScale((float) scaleXDpi / DisplayMetrics.DENSITY_DEFAULT, (float) scaleYDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public In_ViewPort getParent() {
        return parent;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public void setMatrix(Matrix matrix) {
        // Keeps the given object itself, so later edits to it by the caller also move the layer.
        this.matrix = matrix;
        parent.invalidate();
    }

    public void remove() {
        // The parent owns the layer list, so removal is left to it.
        parent.removeLayer(this);
    }

    /**
     * Gives the layer the selected look (a background of colorFondo and a frame of colorLinea,
     * grosor pixels wide) and makes it its viewport's selected layer.
     */
    public void seleccionar(int colorFondo, float grosor, int colorLinea) {
        this.seleccionada = true;
        this.colorFondo = colorFondo;
        this.grosor = grosor;
        this.colorLinea = colorLinea;
        // Only this layer is marked; other layers keep their look until desSeleccionar2 is called
        // on them.
        parent.setLayerSeleccionada(this);
        parent.invalidate();
    }

    public void desSeleccionar2() {
        // Clears only the drawn look; the parent's selected layer is not changed here.
        seleccionada = false;
        parent.invalidate();
    }

    void dibujar(Canvas canvas, Paint paint) {
        if (!seleccionada) {
            canvas.drawBitmap(bitmap, matrix, paint);
            return;
        }
        // The bitmap's corners in its own pixels, as x,y pairs going clockwise from the top-left.
        float[] esquinas = {0, 0, bitmap.getWidth(), 0, bitmap.getWidth(), bitmap.getHeight(), 0, bitmap.getHeight()};
        // Maps the corners into viewport coordinates, so the frame follows any rotation, skew or
        // mirror in the matrix.
        matrix.mapPoints(esquinas);
        Path marco = new Path();
        marco.moveTo(esquinas[0], esquinas[1]);
        for (int i = 2; i < 8; i += 2) marco.lineTo(esquinas[i], esquinas[i + 1]);
        marco.close();

        // A separate paint for the frame, so the shared paint used for the bitmap is not altered.
        Paint pincel = new Paint(Paint.ANTI_ALIAS_FLAG);
        pincel.setColor(colorFondo);
        // Drawn in the order fill, bitmap, outline: the fill shows only through transparent pixels
        // and the line stays on top.
        canvas.drawPath(marco, pincel);
        canvas.drawBitmap(bitmap, matrix, paint);
        pincel.setStyle(Paint.Style.STROKE);
        pincel.setStrokeWidth(grosor);
        pincel.setColor(colorLinea);
        canvas.drawPath(marco, pincel);
    }
}
