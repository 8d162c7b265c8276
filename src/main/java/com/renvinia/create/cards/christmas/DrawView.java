package com.renvinia.create.cards.christmas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Vista de dibujo sencilla con herramientas de lápiz y pincel.
 */
public class DrawView extends View {
    /**
     * bmFixed keeps the untouched base. bmReturn is shown and receives strokes through c.
     * bmReplicant is the scratch copy deshacer redraws on, through replicant.
     */
    Bitmap bmReturn;
    Bitmap bmFixed;
    Bitmap bmReplicant;
    Canvas c;
    Canvas replicant;
    private Path path;
    private Paint paint;
    MotionEvent ev;
    private float mX, mY;
    private static final float TOUCH_TOLERANCE = 4;
    private float xant,yant;
    /**
     * paths and paints are parallel lists: index i in each belongs to the same stroke, so they
     * must always be added to and removed from together.
     */
    private ArrayList<Path> paths=new ArrayList<Path>();
    private ArrayList<Paint> paints=new ArrayList<Paint>();
    private ArrayList<Boolean> auxiliares=new ArrayList<Boolean>();
    float pointX;
    float pointY;
    int color;
    float size;
    float sizeFloat;
    /** Identificador de la herramienta de dibujo. */
    public static final int HERRAMIENTA_DIBUJO = 0;
    /** Identificador de la herramienta de tinta. */
    public static final int HERRAMIENTA_TINTA = 1;

    /**
     * Only HERRAMIENTA_DIBUJO and HERRAMIENTA_TINTA are handled by onTouchEvent; any other value
     * ignores drawing.
     */
    int herramienta = HERRAMIENTA_DIBUJO;
    BitmapShader bmp;
    boolean texture = false;
    boolean touchDeactivated = false;
    Boolean eraseMode = false;

    int height = 0;
    int width = 0;
    boolean enabled =true;

    public DrawView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inicializar();

    }

    public DrawView(Context context,AttributeSet attrs) {
        super(context, attrs);
        inicializar();
    }

    public DrawView(Context context) {
        super(context);
        inicializar();
    }

    /**
     * Establece los valores iniciales del dibujo.
     */
    public void inicializar(){
        this.color = Color.BLACK;
        this.size = 5f;
    }
    /**
     * Activa el modo borrador utilizando el color transparente.
     */
    public void eraserMode() {
        eraseMode = true;
        texture = false;
        this.color = Color.parseColor("#00000000");
    }
    /**
     * Reactiva los gestos táctiles sobre la vista.
     */
    public void enable() {
        this.enabled =true;

    }
    /**
     * Desactiva la captura de eventos táctiles.
     */
    public void disable() {
        this.enabled =false;

    }
    /**
     * Define el mapa de bits base y prepara los canvas interiores.
     *
     * @param originBitmap Bitmap de referencia.
     * @param _w Ancho deseado.
     * @param _h Alto deseado.
     */
    public void setBitmap(Bitmap originBitmap, int _w,int _h) {
        this.width = _w;
        this.height = _h;
        // The base is stretched to exactly _w x _h. Each of the three bitmaps is its own mutable
        // copy, so drawing on one leaves the others intact.
        originBitmap = Bitmap.createScaledBitmap(originBitmap,width,height,false);
        bmFixed = originBitmap.copy(originBitmap.getConfig(), true);
        bmReturn = originBitmap.copy(originBitmap.getConfig(), true);
        bmReplicant = originBitmap.copy(originBitmap.getConfig(), true);
        // With alpha enabled, CLEAR eraser strokes leave transparent pixels.
        bmReturn.setHasAlpha(true);
        bmFixed.setHasAlpha(true);
        bmReplicant.setHasAlpha(true);
        c = new Canvas(bmReturn);
        replicant = new Canvas(bmReplicant);
    }
    /**
     * Ajusta el tamaño del trazo usado por la herramienta actual.
     *
     * @param tamanyo Tamaño relativo al ancho de la vista.
     */
    public void setTamanyo(float tamanyo) {
        this.size = tamanyo;
    }
    /**
     * Configura el color de tinta enviando el código hexadecimal.
     *
     * @param color Cadena con el color en formato "#RRGGBB".
     */
    public void setColor(String color) {
        this.texture = false;
        this.eraseMode = false;
        this.color = Color.parseColor(color);
    }
    /**
     * Configura el color de tinta indicando el entero del color.
     *
     * @param color Color a utilizar (por ejemplo Color.RED).
     */
    public void setColor(int color) {
        this.texture = false;
        this.eraseMode = false;
        this.color = color;
    }
    /**
     * Activa el uso de la textura como color de la tinta.
     */
    public void setColorMagico() {
        this.texture = true;
        this.eraseMode = false;
    }
    /**
     * Descarta todos los trazos guardados y el trazo actual.
     */
    public void borrar(){
        paths=new ArrayList<Path>();
        paints=new ArrayList<Paint>();
        path = null;
        // The shown bitmap goes back to the untouched base, so the strokes already drawn into it
        // go too.
        if (bmFixed != null) {
            bmReturn = bmFixed.copy(bmFixed.getConfig(), true);
            c = new Canvas(bmReturn);
        }
        this.postInvalidate();
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        if(bmReturn!=null){
            canvas.drawBitmap(bmReturn, 0, 0, null);
        }
        if(this.path!=null && this.paint!=null) {
            canvas.drawPath(this.path,this.paint);
            // The live stroke is also drawn into bmReturn on every frame, so getBitmap includes
            // strokes without a separate commit step.
            this.c.drawPath(this.path,this.paint);
        }
    }
    /**
     * Define la textura usada como patrón de color en el modo de color mágico.
     *
     * @param texture Bitmap que se utilizará como patrón de color.
     */
    public void setTexture(Bitmap texture){
        try {
            // Uses setBitmap's size when set, otherwise the current bitmap's. Scaling the texture
            // to that size lines the shader up pixel for pixel with the drawing.
            int w = this.width == 0 ? getBitmap().getWidth() : this.width;
            int h = this.height == 0 ? getBitmap().getHeight() : this.height;
            texture = Bitmap.createScaledBitmap(texture,w,h,false);
            bmp = new BitmapShader(texture, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }catch(IllegalArgumentException | NullPointerException e) {
            Toast.makeText(getContext(),"Error: DrawView has no dimensions yet. Please set texture after the DrawView will be placed on Layout."
                    , Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Cambia la herramienta con la que se interpretarán los gestos táctiles.
     *
     * @param herramienta Constante de herramienta, por ejemplo {@link #HERRAMIENTA_DIBUJO}.
     */
    public void cambiarHerramienta(int herramienta){
        this.herramienta = herramienta;
    }
    /**
     * @return Bitmap con el estado actual del dibujo.
     */
    public Bitmap getBitmap() {
        return this.bmReturn;
    }
    /**
     * Elimina el último trazo realizado y vuelve a pintar el resto.
     *
     * @return true si se pudo deshacer, false si ya no quedaban trazos.
     */
    public boolean deshacer(){
        if (this.paths.size()==0){
            return false;
        }
        // Drops the live stroke so onDraw does not paint it back into the rebuilt bitmap.
        if(this.path!=null && this.paint!=null) {
            path=null;
        }
        paths.remove(paths.size()-1);
        paints.remove(paints.size()-1);
        // bmReplicant is a clean copy of bmFixed at this point, so replaying the remaining strokes
        // rebuilds the drawing minus the last one. A stroke that fails is skipped and the rest are
        // still replayed.
        for (int i = 0; i < paths.size(); i++) {
            try {
                this.replicant.drawPath(paths.get(i),paints.get(i));
            } catch (Exception e) {
            }
        }
        // Promotes the rebuilt copy and makes a fresh clean bmReplicant from bmFixed for the next
        // undo. The canvases are recreated because the old ones draw into the replaced bitmaps.
        this.bmReturn = bmReplicant.copy(bmReplicant.getConfig(), true);
        this.bmReplicant = bmFixed.copy(bmFixed.getConfig(), true);
        c = new Canvas(this.bmReturn);
        replicant = new Canvas(this.bmReplicant);
        this.postInvalidate();

        return true;


    }
    /**
     * Registra un nuevo punto dentro del trazo actual cuando el usuario arrastra el dedo.
     *
     * @param x Coordenada X del toque.
     * @param y Coordenada Y del toque.
     */
    private void touch_move(float x, float y) {
        // Curves to the midpoint, with the previous sample as control point, to smooth the line:
        // from (10,10) a touch at (20,30) ends the segment at (15,20).
        path.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
        mX = x;
        mY = y;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the events reach other views.
        if (!enabled){return false;}
        pointX = event.getX();
        pointY = event.getY();
        if (herramienta == HERRAMIENTA_DIBUJO) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    nuevoPath();
                    path.moveTo(pointX, pointY);
                    mX = pointX;
                    mY = pointY;

                    // Returning true on ACTION_DOWN keeps the MOVE and UP events of this gesture
                    // coming to this view.
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    if (this.path!=null) {
                        paths.add(this.path);
                        paints.add(this.paint);
                        auxiliares.add(false);
                    }
                    return false;
                }
                case MotionEvent.ACTION_MOVE:
                    Log.d("urlFoto","event.getX() "+event.getX()+"  -  event.getY() "+event.getY());
                    if (this.path!=null){
                        touch_move(pointX, pointY);
                    }
            }
        }
        if (herramienta == HERRAMIENTA_TINTA) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    nuevoPath();
                    path.moveTo(pointX, pointY);
                    mX = pointX;
                    mY = pointY;

                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // The stored Path is the same object, so the lineTo below still becomes part
                    // of the saved stroke.
                    paths.add(this.path);
                    paints.add(this.paint);
                    auxiliares.add(false);
                    path.lineTo(pointX, pointY);
                    return false;
                }
                case MotionEvent.ACTION_MOVE:
                    touch_move(pointX, pointY);
                    break;
            }
            xant = pointX;
            yant = pointY;
        }
        this.postInvalidate();
        // The ink tool takes its gesture on ACTION_DOWN, so its MOVE and UP events come here too.
        return herramienta == HERRAMIENTA_TINTA && event.getAction() == MotionEvent.ACTION_DOWN;
    }
    /**
     * Crea un nuevo objeto {@link Path} y {@link Paint} para empezar un trazo.
     */
    public void nuevoPath(){
        this.path = new Path();
        // A new Paint per stroke keeps later colour or size changes from altering strokes already
        // stored for deshacer.
        this.paint = new Paint();
        paint.reset();
        path.reset();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(this.color);
        // The stroke width is size percent of a quarter of the view width: size 5 on a 1080 px
        // view gives 5*1080*0.25*0.01 = 13.5 px.
        sizeFloat = this.size*this.getWidth()*0.25f*0.01f;
        paint.setStrokeWidth(sizeFloat);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        if (this.texture) {
            paint.setAlpha(255);
            paint.setXfermode(null);
            // The shader replaces the plain colour. The setters keep texture and eraseMode from
            // both being true.
            paint.setShader(bmp);
        }
        if (this.eraseMode) {
            paint.setAlpha(255);
            // CLEAR removes pixels whatever the colour, which is why the eraser's colour does not
            // matter.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            paint.setColor(Color.parseColor("#000000"));
        }else{
            paint.setXfermode(null);
        }

    }
}
