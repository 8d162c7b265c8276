/*
 * Serves as the drawing and touch surface for a list of Layer objects, drawn first to last so the
 * last one is on top. Hit tests map the touch point back through each layer's inverted matrix,
 * starting from the top layer. A touch that starts on a layer drags it and, when enabled, raises
 * it to the top. A double tap records the layer as selected and passes it to the parent
 * In_ViewPort. The add methods append a new layer owned by the parent, then centre or move it;
 * saved layers keep their stored matrices.
 */
package com.talrerel.fotos.viewport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Holds the layers of an In_ViewPort and draws them in order. A finger on a layer drags it, a
 * double tap selects it, and a touch that hits no layer is left to the views below.
 */
public class ViewPort extends View {

    /**
     * Drawing and hit order: index 0 is drawn first and tested last.
     */
    private final ArrayList<Layer> layers = new ArrayList<>();
    /**
     * The layer voltear acts on, or null; removeLayer and desseleccionar clear it.
     */
    Layer layer_seleccionada;
    /**
     * The layer pressed at ACTION_DOWN and dragged by ACTION_MOVE; null once the gesture ends.
     */
    private Layer layerTocada;
    private boolean bringLayersToFront = false;
    /**
     * The last touch position, used by each move to shift by the difference: going from (100, 80)
     * to (110, 75) moves the layer by (10, -5).
     */
    private float ultimoX, ultimoY;
    /**
     * Bitmap filtering keeps scaled and rotated layers smooth.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector detector;

    public ViewPort(Context context) {
        super(context);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Layer layer = layerEn(e.getX(), e.getY());
                if (layer != null) {
                    layer_seleccionada = layer;
                    // Only layer_seleccionada changes here; the drawn selection look comes from
                    // Layer.seleccionar.
                    padre().onDoubleTapListener(layer);
                }
                // The double tap is consumed even when it hits no layer.
                return true;
            }
        });
    }

    private In_ViewPort padre() {
        // The cast throws ClassCastException unless the parent is an In_ViewPort, and this parent
        // is also handed to every new layer.
        return (In_ViewPort) getParent();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Layer layer : layers) {
            layer.dibujar(canvas, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            layerTocada = layerEn(event.getX(), event.getY());
            // Returning false on ACTION_DOWN stops the rest of that gesture from coming here, so
            // touches on empty areas reach the views below and the detector never sees them.
            if (layerTocada == null) return false;
            if (bringLayersToFront) {
                // Removing and then adding puts the layer at the end of the list, so it is drawn
                // on top and tested first.
                layers.remove(layerTocada);
                layers.add(layerTocada);
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && layerTocada != null) {
            // postTranslate moves the layer in view coordinates, whatever its scale or rotation.
            layerTocada.matrix.postTranslate(event.getX() - ultimoX, event.getY() - ultimoY);
            // The parent is told after each step of the drag.
            padre().actualizarBotonesSeleccionado();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            layerTocada = null;
        }
        // Updated on every event, ACTION_DOWN included, so the first move is measured from the
        // touch-down point.
        ultimoX = event.getX();
        ultimoY = event.getY();
        // The detector sees every event of a gesture that started on a layer, which double-tap
        // detection needs.
        detector.onTouchEvent(event);
        invalidate();
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * The top layer whose bitmap lies under the point, or null.
     */
    private Layer layerEn(float x, float y) {
        Matrix inversa = new Matrix();
        float[] punto = new float[2];
        // Counts down from the end, so the top layer wins where layers overlap.
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            punto[0] = x;
            punto[1] = y;
            // A matrix that can't be inverted, such as one scaled to zero, makes its layer
            // impossible to touch.
            if (layer.matrix.invert(inversa)) {
                // Maps the point into the bitmap's pixels; any point inside the bitmap's bounds
                // counts as a hit, transparent pixels included.
                inversa.mapPoints(punto);
                if (punto[0] >= 0 && punto[1] >= 0 && punto[0] < layer.bitmap.getWidth() && punto[1] < layer.bitmap.getHeight()) {
                    return layer;
                }
            }
        }
        return null;
    }

    public int getNumLayers() {
        return layers.size();
    }

    public Layer getLayerAt(int i) {
        return layers.get(i);
    }

    public boolean isLayerSelected(Layer layer) {
        return layer != null && layer == layer_seleccionada;
    }

    public void setLayerSeleccionada(Layer layer) {
        layer_seleccionada = layer;
    }

    public void desseleccionar() {
        layer_seleccionada = null;
        for (Layer layer : layers) {
            // Clears the look of every layer, not only the selected one.
            layer.desSeleccionar2();
        }
        invalidate();
    }

    public void setBringLayersToFront(Boolean bringLayersToFront) {
        this.bringLayersToFront = bringLayersToFront;
    }

    /**
     * Mirrors the selected layer about its own vertical axis.
     */
    public void voltear() {
        if (layer_seleccionada == null) return;
        // preScale mirrors in bitmap coordinates about the bitmap's centre, so the layer flips in
        // place; a second call flips it back.
        layer_seleccionada.matrix.preScale(-1, 1, layer_seleccionada.bitmap.getWidth() / 2f, layer_seleccionada.bitmap.getHeight() / 2f);
        invalidate();
    }

    public void removeLayer(Layer layer) {
        layers.remove(layer);
        // Clears the selection so that voltear never acts on a removed layer.
        if (layer == layer_seleccionada) layer_seleccionada = null;
        invalidate();
    }

    private Layer anyadir(Layer layer) {
        // New layers go at the end, on top of the others.
        layers.add(layer);
        invalidate();
        return layer;
    }

    /**
     * Moves the layer so that its centre lies at the centre of an area of that size.
     */
    private Layer centrar(Layer layer, int ancho, int alto) {
        RectF limites = new RectF(0, 0, layer.bitmap.getWidth(), layer.bitmap.getHeight());
        // mapRect gives the bounding box in view coordinates, so a rotated layer is centred by
        // that box.
        layer.matrix.mapRect(limites);
        // For example, a 200 x 100 box at (0, 0) in a 1080 x 1920 area moves by (440, 910).
        layer.matrix.postTranslate(ancho / 2f - limites.centerX(), alto / 2f - limites.centerY());
        return layer;
    }

    private Layer mover(Layer layer, int x, int y) {
        // Moves relative to the current matrix; for a layer with no prior translation, its
        // top-left corner lands at (x, y).
        layer.matrix.postTranslate(x, y);
        return layer;
    }

    public Layer addLayer(Context context, Bitmap bitmap) {
        // Uses this view's current size; before layout that size is 0, and the layer's centre goes
        // to (0, 0).
        return centrar(anyadir(new Layer(context, padre(), bitmap)), getWidth(), getHeight());
    }

    public Layer addLayer(Context context, Bitmap bitmap, int x, int y) {
        return mover(anyadir(new Layer(context, padre(), bitmap)), x, y);
    }

    public Layer addLayerUndeleteable(Context context, Bitmap bitmap, int x, int y) {
        Layer layer = addLayer(context, bitmap, x, y);
        layer.undeleteable = true;
        return layer;
    }

    public Layer addLayer(Context context, Bitmap bitmap, int x, int y, String obj_id) {
        return mover(anyadir(new Layer(context, padre(), bitmap, obj_id)), x, y);
    }

    public Layer addLayer(Context context, Bitmap bitmap, String str) {
        return centrar(anyadir(new Layer(context, padre(), bitmap, str)), getWidth(), getHeight());
    }

    public Layer addLayer(Context context, Bitmap bitmap, int valor, int ancho, int alto) {
        return centrar(anyadir(new Layer(context, padre(), bitmap, ancho, alto, valor)), getWidth(), getHeight());
    }

    public Layer addSavedLayerSticker(Context context, Bitmap bitmap, int scaleXDpi, int scaleYDpi, float[] matrix, int valor) {
        // Saved layers are added without centring or moving, because their matrices already hold
        // their positions.
        return anyadir(new Layer(context, padre(), bitmap, scaleXDpi, scaleYDpi, matrix, valor));
    }

    public Layer addSavedLayerPhoto(Context context, Bitmap bitmap, int x, int y, float[] matrix, String nombre) {
        return anyadir(new Layer(context, padre(), bitmap, x, y, matrix, nombre));
    }

    public Layer addSavedLayerText(Context context, Bitmap bitmap, float[] matrix, String nombre) {
        return anyadir(new Layer(context, padre(), bitmap, matrix, nombre));
    }

    /**
     * The layer is ancho x alto pixels with its top-left corner at (x, y).
     */
    public Layer addLayer(Context context, Bitmap bitmap, int ancho, int alto, int x, int y) {
        return mover(anyadir(new Layer(context, padre(), bitmap, ancho, alto)), x, y);
    }

    public Layer addLayerFullScreen(Context context, Bitmap bitmap) {
        // Stretched to the view's size, so the aspect ratio is lost; before layout the size is 0,
        // and so is the scale.
        return anyadir(new Layer(context, padre(), bitmap, getWidth(), getHeight()));
    }

    /**
     * The bitmap keeps its proportions and is scaled to cover the view group, centred on it.
     */
    public Layer addLayerFillCenter(Context context, Bitmap bitmap, ViewGroup viewGroup) {
        // The larger ratio makes the bitmap cover the group. For example, a 1000 x 500 bitmap in a
        // 1080 x 1920 group gets max(1.08, 3.84) = 3.84, which gives 3840 x 1920, wider than the
        // group.
        float escala = Math.max((float) viewGroup.getWidth() / bitmap.getWidth(), (float) viewGroup.getHeight() / bitmap.getHeight());
        Layer layer = new Layer(context, padre(), bitmap, Math.round(bitmap.getWidth() * escala), Math.round(bitmap.getHeight() * escala));
        // Centred in the group's size, not in this view's.
        return centrar(anyadir(layer), viewGroup.getWidth(), viewGroup.getHeight());
    }

    public Layer addLayerTexto(Context context, Bitmap bitmap, String texto, Typeface typeface, int color, int alineamiento) {
        // Text layers are centred in this view just like bitmap layers.
        return centrar(anyadir(new LayerTexto(context, padre(), bitmap, texto, typeface, color, alineamiento)), getWidth(), getHeight());
    }

    public Layer addLayerTexto(Context context, Bitmap bitmap, String texto, Typeface typeface, int color, int alineamiento, int ancho, int alto, int x, int y) {
        // Moved by (x, y) from wherever its constructor leaves it.
        return mover(anyadir(new LayerTexto(context, padre(), bitmap, ancho, alto, texto, typeface, color, alineamiento)), x, y);
    }
}
