/*
 * Runs the card editor screen: it wires the toolbar, panels and pickers, and creates the
 * In_DrawViewPort held in dvp on the container's first layout. Drawing, stickers and photos all go
 * into dvp. Panel taps show the colour, background, sticker or text panel, and enableDraw and
 * disableDraw switch dvp between painting and moving. Photos come back through onActivityResult
 * via the CargarImagen kept in ci. Saving and sharing hand the whole container to GuardarImagen.
 * Keyboard height events arrive only while the activity is resumed and resize a spacer below the
 * text panel, using heights captured on the first layout.
 */
package com.renvinia.create.cards.christmas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ads.server.toptrendingapps.CommonAds;
import com.bumptech.glide.Glide;
import com.talrerel.fotos.viewport.AdapterColorHorizontal;
import com.talrerel.fotos.viewport.AdapterTextoHorizontal;
import com.talrerel.fotos.viewport.KeyboardHeightObserver;
import com.talrerel.fotos.viewport.KeyboardHeightProvider;
import com.talrerel.fotos.viewport.Layer;
import com.talrerel.fotos.viewport.RecyclerItemClickListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

/**
 * activity principal encargada de manejar el editor de stickers y textos sobre la imagen de fondo
 * escogida.
 */
public class Imagen extends Activity implements KeyboardHeightObserver {

    private ImageView pincel, deshacer, guardar, compartir, stickers, fotos, fondos, goma, papelera, editorTexto, atras;
    FrameLayout contenedor;
    ConstraintLayout seekBar, constraintColor, constraintFondos, constraintStickers, constraintTexto, lay;
    Guideline seekbarProgress;
    /**
     * Last touch position on the stroke-size bar as a fraction of its width, written by the
     * seekBar touch handler.
     */
    float x;
    /**
     * Null until contenedor's first layout runs cargarViewPort, so every handler that calls into
     * it relies on that layout having happened.
     */
    In_DrawViewPort dvp;
    /**
     * Set by the gallery or camera button; onActivityResult reads the chosen image back through
     * it, so it must come from the same pick.
     */
    CargarImagen ci;

    private RecyclerView recyclerColores, recyclerFondos, recyclerStickers, recyclerFuenteColores, recyclerFuentes;
    private RecyclerView.Adapter adapterColores, adapterFondos, adapterStickers, adapterFuenteColores, adapterFuentes;

    /**
     * The index a picker's click handler receives is used directly as an index into these lists.
     */
    public ArrayList<String> datasetColores = new ArrayList<>();
    public ArrayList<String> datasetFuenteColores = new ArrayList<>();
    public ArrayList<Typeface> datasetFuentes = new ArrayList<>();
    private EditText textoEscribir;
    private View viewAbajo;
    /**
     * Size of the last negative keyboard height reported, kept across calls and added to the
     * spacer height.
     */
    private int heightPlus = 0;
    /**
     * Height of lay on its first layout, the baseline for judging how much of the layout was later
     * covered or uncovered.
     */
    private int fatherHeight = 0;
    /**
     * Height of the text panel measured before it was first hidden; each keyboard event gives it
     * back to the panel.
     */
    private int heightInicial = 0;
    /**
     * Whether lay last measured shorter than its baseline; while the two heights are equal it
     * keeps its previous value.
     */
    boolean fatherDiffPositive = true;
    /**
     * The last negative keyboard height itself, added only in the fallback branch of the spacer
     * formula.
     */
    private int rectificador;
    private KeyboardHeightProvider keyboardHeightProvider;
    FrameLayout banner;

    /**
     * inicializacion de la activity. Se encarga de inicializar las vistas del editor y sus
     * listeners.
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.imagen_layout);
        lay = findViewById(R.id.lay);
        keyboardHeightProvider = new KeyboardHeightProvider(this);
        // Posting defers starting the keyboard provider until lay is attached and its queued
        // action runs.
        lay.post(() -> keyboardHeightProvider.start());

        CommonAds.mostrarInterstitial("1", this);

        banner = findViewById(R.id.banner);
        banner.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the banner is requested once, after the
                // banner frame has been laid out.
                banner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                CommonAds.mostrarBanner(banner, "1", Imagen.this, Imagen.this);
            }
        });

        contenedor = findViewById(R.id.contenedor);
        constraintColor = findViewById(R.id.constraintColor);
        constraintFondos = findViewById(R.id.constraintFondos);
        constraintStickers = findViewById(R.id.constraintStickers);
        constraintTexto = findViewById(R.id.constraintTexto);
        viewAbajo = findViewById(R.id.viewAbajo);
        textoEscribir = findViewById(R.id.textoEscribir);


        seekBar = findViewById(R.id.seekBar);

        seekbarProgress = findViewById(R.id.seekbarProgress);

        pincel = findViewById(R.id.dibujar);
        pincel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enableDraw();
            }
        });

        deshacer = findViewById(R.id.deshacer);
        deshacer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dvp.deshacer();
            }
        });

        guardar = findViewById(R.id.guardar);
        guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each save gets a random UUID as its file name.
                String nombre = UUID.randomUUID().toString();
                // Layers are deselected before contenedor, which holds dvp, is passed to
                // GuardarImagen; its callback then runs the ad helper's rate-or-interstitial call.
                dvp.desseleccionarViewPorts();
                GuardarImagen.guardar(contenedor, nombre, R.layout.loading, Imagen.this, resultado -> {
                    CommonAds.showRateUsOrShowInterstitial("3", Imagen.this);
                });
            }
        });

        compartir = findViewById(R.id.compartir);
        compartir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as saving, with GuardarImagen.compartir in place of guardar.
                String nombre = UUID.randomUUID().toString();
                dvp.desseleccionarViewPorts();
                GuardarImagen.compartir(contenedor, nombre, R.layout.loading, Imagen.this, resultado -> {
                    CommonAds.showRateUsOrShowInterstitial("3", Imagen.this);
                });
            }
        });

        fotos = findViewById(R.id.fotos);
        fotos.setOnClickListener(view -> {
            // Drawing is turned off first; popup_foto offers gallery and camera and closes through
            // either close button or the back key.
            disableDraw();
            constraintFondos.setVisibility(View.VISIBLE);
            findViewById(R.id.popup_foto).setVisibility(View.VISIBLE);
        });

        findViewById(R.id.galeria).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Any exception here is swallowed and ci keeps its previous value, possibly
                    // null, which onActivityResult then meets inside its own catch.
                    ci = new CargarImagen(Imagen.this, Modo.Galeria, getString(R.string.app_name));
                } catch (Exception ignored) {
                }
            }
        });
        findViewById(R.id.camara).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Same as the gallery button, but in Modo.Camara.
                    ci = new CargarImagen(Imagen.this, Modo.Camara, getString(R.string.app_name));
                } catch (Exception ignored) {
                }
            }
        });

        findViewById(R.id.cerrar_popup1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.popup_foto).setVisibility(View.GONE);
            }
        });

        findViewById(R.id.cerrar_popup2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.popup_foto).setVisibility(View.GONE);
            }
        });

        constraintTexto.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The panel is read on the first layout pass and only then hidden, because a GONE
                // panel is not laid out and its height could not be measured later.
                constraintTexto.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                Log.d("height", "height " + constraintTexto.getHeight());
                heightInicial = constraintTexto.getHeight();
                constraintTexto.setVisibility(View.GONE);

            }
        });

        lay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                lay.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Captured once on the first layout; onKeyboardHeightChanged subtracts the current
                // height from it to see how much of the layout changed.
                fatherHeight = lay.getHeight();
            }
        });

        // An empty listener makes the panel clickable, so taps on it are consumed there and do not
        // fall through to the views beneath.
        constraintTexto.setOnClickListener(view -> {
        });


        editorTexto = findViewById(R.id.texto);
        editorTexto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disableDraw();

                // Drawing is switched off first, then dvp toggles its own text state.
                dvp.texto_mostrarOcultar();
            }
        });

        textoEscribir.setOnFocusChangeListener((v, hasFocus) -> {
            Log.d("focusChange", "" + textoEscribir.isFocused());
            // Only loss of focus acts: the text panel is hidden and the keyboard closed, matching
            // what onKeyboardHeightChanged does when the keyboard goes away.
            if (!textoEscribir.isFocused()) {
                constraintTexto.setVisibility(View.GONE);
                closeKeyboard();
            }
        });

        stickers = findViewById(R.id.stickers);
        stickers.setOnClickListener(view -> {
            disableDraw();
            constraintStickers.setVisibility(View.VISIBLE);
        });

        fondos = findViewById(R.id.fondos);
        fondos.setOnClickListener(view -> {
            disableDraw();
            constraintFondos.setVisibility(View.VISIBLE);
        });

        seekBar.setOnTouchListener((view, motionEvent) -> {
            // Stroke size grows with the square of ten times the ratio: a touch at 30% of the
            // width gives x = 0.3 and a size of 9, and one at the far right gives 100.
            x = motionEvent.getX() / seekBar.getWidth();
            dvp.setTamanyoTrazo((float) Math.pow(x * 10f, 2));
            ConstraintLayout.LayoutParams paramsSeekBar = (ConstraintLayout.LayoutParams) seekbarProgress.getLayoutParams();

            // Only the guideline is clamped to 0.07–0.93; the stroke size above uses x as
            // measured, even for touches beyond the bar's edges.
            if (x < 0.07) {
                paramsSeekBar.guidePercent = 0.07f;
            }else if (x > 0.93) {
                paramsSeekBar.guidePercent = 0.93f;
            }else{
                paramsSeekBar.guidePercent = x;
            }

            seekbarProgress.setLayoutParams(paramsSeekBar);
            // Returning true keeps receiving the whole gesture, so dragging along the bar updates
            // the size continuously.
            return true;
        });

        contenedor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contenedor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Everything that needs dvp or sizes runs here, once, after contenedor has a size;
                // cargarViewPort creates dvp last, after the pickers are built.
                loadColores();
                loadFondos();
                loadStickers();
                inicializarListaFuentes();
                cargarViewPort();
                // The starting background is image_1, the same image position 0 of the background
                // picker loads.
                contenedor.setBackground(getResources().getDrawable(getResources().getIdentifier("image_1", "drawable", getPackageName())));
            }
        });
    }

    /**
     * habilita el dibujo directamente sobre el lienzo una vez que se selecciona el icono del lapiz.
     */
    public void enableDraw() {
        // Only the colour panel stays open while painting; the other three panels are closed.
        constraintColor.setVisibility(View.VISIBLE);
        constraintFondos.setVisibility(View.GONE);
        constraintStickers.setVisibility(View.GONE);
        constraintTexto.setVisibility(View.GONE);
        dvp.activarModoPintar();
        // Any selected layer is released as painting starts.
        dvp.desseleccionarViewPorts();
    }

    /**
     * desabilita las funciones de dibujo directamente sobre el lienzo una vez que se selecciona
     * cualquier otra accion.
     */
    public void disableDraw() {
        constraintColor.setVisibility(View.GONE);
        constraintFondos.setVisibility(View.GONE);
        constraintStickers.setVisibility(View.GONE);
        constraintTexto.setVisibility(View.GONE);
        // All four panels close, and dvp goes back to moving layers.
        dvp.activarModoMover();
    }

    /**
     * carga el listado de colores disponible para los intrumentos de dibujo.
     */
    private void loadColores() {
        // The same five palettes are rebuilt in inicializarListaFuentes for text colours, where
        // the gray array is reversed and appended last instead of first.
        String[] colores_A = new String[]{"#db4a06", "#e52600", "#cf0200", "#e50073", "#d70bdb", "#b706db", "#7c00e5", "#3300cf", "#0009e5", "#0b4edb", "#0669db", "#00abe5", "#00cfc9", "#00e59a", "#0bdb58", "#0bdb06", "#94cf00", "#f5f000", "#e8cd0c", "#ffb500", "#f57300", "#ee601e"};
        String[] colores_B = new String[]{"#ff8b58", "#cf5842", "#ff5251", "#d9458d", "#ff44fe", "#c65cff", "#7845cf", "#6555ff", "#4862d9", "#489aff", "#49c6ff", "#36c8cf", "#42ffd2", "#38d984", "#35ff5b", "#9dff3d", "#b6cf2c", "#fff336", "#d9bd2e", "#ffc62a", "#ffbe47", "#cf8534", "#ff8840"};
        String[] colores_C = new String[]{"#ba7c68", "#de8076", "#ad5c6A", "#d470b4", "#bc60c7", "#9766ba", "#9474de", "#5d5bad", "#6f87d4", "#5e93c7", "#5fa4ba", "#6bdeda", "#54ad91", "#66d491", "#56c762", "#5cad48", "#a1de56", "#a4ad43", "#d4ca52", "#c7af43", "#ad862e", "#de9835", "#c4762f", "#e5763f"};
        String[] colores_D = new String[]{"#ffa67e", "#cf7361", "#ff7a77", "#e56ba3", "#ff6bf9", "#cd80ff", "#8662cf", "#807aff", "#7a97ff", "#6db4ff", "#84d3ff", "#65c5cf", "#7dffe7", "#7dffc2", "#77f597", "#99ff7c", "#9fcf5f", "#f4ff75", "#fff4a3", "#f5d370", "#ffc07d", "#ffa267"};
        String[] colores_E = new String[]{"#000000","#202020", "#3c3c3c", "#545454", "#676767","#878787", "#ababab", "#d2d2d2", "#e8e8e8", "#ffffff"};

        // The grays come first, so the swatch marked at the start is black, the pencil's colour.
        Collections.addAll(datasetColores, colores_E);
        Collections.addAll(datasetColores, colores_B);
        Collections.addAll(datasetColores, colores_C);
        Collections.addAll(datasetColores, colores_D);
        Collections.addAll(datasetColores, colores_A);

        recyclerColores = findViewById(R.id.recyclerColores);
        recyclerColores.setLayoutManager(new LinearLayoutManager(Imagen.this, RecyclerView.HORIZONTAL, false));
        recyclerColores.addOnItemTouchListener(
                new RecyclerItemClickListener(Imagen.this, recyclerColores , new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
                // A tap on the swatch already selected does nothing; otherwise dvp gets the hex
                // string and the adapter is given both the new and previous positions.
                if (((AdapterColorHorizontal)adapterColores).getSelected() != position){
                    dvp.setColor(datasetColores.get(position));
                    ((AdapterColorHorizontal)adapterColores).setSelected(position, ((AdapterColorHorizontal)adapterColores).getSelected());
                }
            }
            @Override public void onLongItemClick(View view, int position) {
            }
        }));
        adapterColores = new AdapterColorHorizontal(datasetColores);
        recyclerColores.setAdapter(adapterColores);
    }

    /**
     * carga el listado de imagenes de fondo
     */
    private void loadFondos(){
        ArrayList<Integer> datasetFondos = new ArrayList<>();

        // Forty thumbnails, miniimage_1 to miniimage_40, are looked up by resource name; their
        // order sets which full image each position loads.
        for (int i = 1; i <= 40; i++){
            datasetFondos.add(getResources().getIdentifier("miniimage_" + i, "drawable", getPackageName()));
        }

        recyclerFondos = findViewById(R.id.recyclerFondos);
        recyclerFondos.setLayoutManager(new LinearLayoutManager(Imagen.this, RecyclerView.HORIZONTAL, false));
        recyclerFondos.addOnItemTouchListener(
                new RecyclerItemClickListener(Imagen.this, recyclerFondos , new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {

                        // The position is turned into a one-based name, so position 0 loads
                        // image_1 and position 39 loads image_40.
                        contenedor.setBackground(getResources().getDrawable(getResources().getIdentifier("image_" + (position + 1), "drawable", getPackageName())));
                    }
                    @Override public void onLongItemClick(View view, int position) {
                    }
                }));
        adapterFondos = new AdapterFondosHorizontal(datasetFondos);
        recyclerFondos.setAdapter(adapterFondos);
    }

    /**
     * cargar el listado de stickers disponibles.
     */
    private void loadStickers(){
        ArrayList<Integer> datasetStickers = new ArrayList<>();

        // Sixty thumbnails ministicker_1 to ministicker_60; tapping position p later loads the
        // full-size sticker_(p + 1).
        for (int i = 1; i <= 60 ; i++){
            datasetStickers.add(getResources().getIdentifier("ministicker_" + i, "drawable", getPackageName()));
        }

        recyclerStickers = findViewById(R.id.recyclerStickers);
        recyclerStickers.setLayoutManager(new LinearLayoutManager(Imagen.this, RecyclerView.HORIZONTAL, false));
        recyclerStickers.addOnItemTouchListener(
                new RecyclerItemClickListener(Imagen.this, recyclerStickers , new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {
                        // The sticker is placed at half its size, centred in dvp: a 400×300 bitmap
                        // in a 1080×1200 view becomes 200×150 at x = (1080 − 200) / 2 = 440, y =
                        // (1200 − 150) / 2 = 525.
                        Bitmap b = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("sticker_" + (position + 1), "drawable", getPackageName()));
                        int sWidth = (int)(b.getWidth() * 0.5);
                        int sHeight = (int)(b.getHeight() * 0.5);
                        int x = (dvp.getWidth() - sWidth) / 2;
                        int y = (dvp.getHeight() - sHeight) / 2;
                        final Layer sticker = dvp.addLayer(b, sWidth, sHeight, x, y);
                        // The new layer is selected straight away.
                        dvp.seleccionarLayer(sticker);
                    }
                    @Override public void onLongItemClick(View view, int position) {
                    }
                }));
        adapterStickers = new AdapterFondosHorizontal(datasetStickers);
        recyclerStickers.setAdapter(adapterStickers);
    }

    /**
     * carca los ficheros de las fuentes usadas y las fuentes del sistema.
     */
    public void inicializarListaFuentes(){
        // Asset fonts come first, three .otf and then seven .ttf, so index 0 is fonts/fuente1.otf,
        // the field's starting typeface.
        for (int i = 1; i <= 3; i++){
            datasetFuentes.add(Typeface.createFromAsset(getAssets(), "fonts/fuente" + i + ".otf"));
        }
        for (int i = 1; i <= 7; i++){
            datasetFuentes.add(Typeface.createFromAsset(getAssets(), "fonts/fuente" + i + ".ttf"));
        }

        try{
            // System fonts are appended after the ten asset fonts; if the map cannot be read, the
            // null map or any error is caught and the list keeps just the asset fonts.
            final Map<String,Typeface> systemFonts = getSystemFontMap();
            for(Map.Entry<String, Typeface> entry : systemFonts.entrySet()) {
                datasetFuentes.add(entry.getValue());
            }
        }catch(Exception ignored){
        }

        textoEscribir.setTypeface(datasetFuentes.get(0));

        recyclerFuentes = findViewById(R.id.recyclerFuentes);
        recyclerFuentes.setLayoutManager(new LinearLayoutManager(Imagen.this, RecyclerView.HORIZONTAL, false));
        recyclerFuentes.addOnItemTouchListener(
                new RecyclerItemClickListener(Imagen.this, recyclerFuentes , new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {
                        textoEscribir.setTypeface(datasetFuentes.get(position));
                        // Auto-sizing from 10sp to 40sp in 2sp steps is applied again after each
                        // typeface change.
                        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textoEscribir, 10, 40, 2, TypedValue.COMPLEX_UNIT_SP);

                    }
                    @Override public void onLongItemClick(View view, int position) {

                    }
                }));
        adapterFuentes = new AdapterTextoHorizontal(datasetFuentes);
        recyclerFuentes.setAdapter(adapterFuentes);

        String[] colores_A = new String[]{"#db4a06", "#e52600", "#cf0200", "#e50073", "#d70bdb", "#b706db", "#7c00e5", "#3300cf", "#0009e5", "#0b4edb", "#0669db", "#00abe5", "#00cfc9", "#00e59a", "#0bdb58", "#0bdb06", "#94cf00", "#f5f000", "#e8cd0c", "#ffb500", "#f57300", "#ee601e"};
        String[] colores_B = new String[]{"#ff8b58", "#cf5842", "#ff5251", "#d9458d", "#ff44fe", "#c65cff", "#7845cf", "#6555ff", "#4862d9", "#489aff", "#49c6ff", "#36c8cf", "#42ffd2", "#38d984", "#35ff5b", "#9dff3d", "#b6cf2c", "#fff336", "#d9bd2e", "#ffc62a", "#ffbe47", "#cf8534", "#ff8840"};
        String[] colores_C = new String[]{"#ba7c68", "#de8076", "#ad5c6A", "#d470b4", "#bc60c7", "#9766ba", "#9474de", "#5d5bad", "#6f87d4", "#5e93c7", "#5fa4ba", "#6bdeda", "#54ad91", "#66d491", "#56c762", "#5cad48", "#a1de56", "#a4ad43", "#d4ca52", "#c7af43", "#ad862e", "#de9835", "#c4762f", "#e5763f"};
        String[] colores_D = new String[]{"#ffa67e", "#cf7361", "#ff7a77", "#e56ba3", "#ff6bf9", "#cd80ff", "#8662cf", "#807aff", "#7a97ff", "#6db4ff", "#84d3ff", "#65c5cf", "#7dffe7", "#7dffc2", "#77f597", "#99ff7c", "#9fcf5f", "#f4ff75", "#fff4a3", "#f5d370", "#ffc07d", "#ffa267"};
        String[] colores_E = new String[]{"#ffffff","#e8e8e8", "#d2d2d2", "#ababab", "#878787","#676767", "#545454", "#3c3c3c", "#202020", "#000000"};

        // Text colours start with the saturated palette and end with the grays from white to
        // black, so the initial text colour set at the end of this method is the first entry of
        // colores_A.
        Collections.addAll(datasetFuenteColores, colores_A);
        Collections.addAll(datasetFuenteColores, colores_B);
        Collections.addAll(datasetFuenteColores, colores_C);
        Collections.addAll(datasetFuenteColores, colores_D);
        Collections.addAll(datasetFuenteColores, colores_E);

        recyclerFuenteColores = findViewById(R.id.recyclerFuenteColores);
        recyclerFuenteColores.setLayoutManager(new LinearLayoutManager(Imagen.this, RecyclerView.HORIZONTAL, false));
        recyclerFuenteColores.addOnItemTouchListener(
                new RecyclerItemClickListener(Imagen.this, recyclerFuenteColores , new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {
                        // The field's background contrasts with the chosen text colour: white text
                        // gets a black background and every other colour a white one; the match is
                        // an exact string comparison with "#ffffff".
                        if (datasetFuenteColores.get(position).equals("#ffffff")){
                            textoEscribir.setBackgroundColor(Color.parseColor("#000000"));
                        }else{
                            textoEscribir.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        }
                        textoEscribir.setTextColor(Color.parseColor(datasetFuenteColores.get(position)));
                    }
                    @Override public void onLongItemClick(View view, int position) {

                    }
                }));
        adapterFuenteColores = new AdapterColorHorizontal(datasetFuenteColores);
        recyclerFuenteColores.setAdapter(adapterFuenteColores);
        textoEscribir.setTextColor(Color.parseColor(datasetFuenteColores.get(0)));
    }

    /**
     * obtiene el listado de fuentes del sistema por reflexion.
     * @return
     */
    private Map<String, Typeface> getSystemFontMap() {

            // Stays null unless the reflective read succeeds.
            Map<String, Typeface> systemFonts = null;
            Typeface typeface;

            try {
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                Field field;
                // Reads the platform's hidden static font map by reflection; setAccessible is
                // needed because the field is not public.
                field = Typeface.class.getDeclaredField("sSystemFontMap");
                field.setAccessible(true);
                // For a static field the object passed to get is ignored, so the typeface created
                // above plays no part in the value read.
                systemFonts = (Map<String, Typeface>) field.get(typeface);
                for(Map.Entry<?, ?> entry : systemFonts.entrySet()) {
                    Log.d("FontMap", entry.getKey() + " ---> " + entry.getValue() + "\n");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return systemFonts;
        }

    /**
     * obtiene la altura de la barra de notificaciones.
     * @return
     */
    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status bar dimension by name; when it is missing the identifier
        // is 0 and the method returns 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelOffset(resourceId);
        }
        return result;
    }

    /**
     * gestion del boton para volver atras.
     */
    @Override
    public void onBackPressed() {
        // Back first closes the photo popup when it is open; only otherwise does it ask to leave.
        if (findViewById(R.id.popup_foto).getVisibility() == View.VISIBLE) {
            findViewById(R.id.popup_foto).setVisibility(View.GONE);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.exit_text));
        builder.setMessage(getString(R.string.exit_text))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                    startActivity(new Intent(Imagen.this, SplashScreen.class));
                    finish();
                })
                .setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.cancel());
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * obtiene la rotacion en grados de una foto segun sus datos EXIF.
     * @param context
     * @param photoUri
     * @param currentPhotoPath
     * @return
     */
    public int getCameraPhotoOrientation(Context context, Uri photoUri, String currentPhotoPath) {
        int rotate = 0;
        try {
            // Notifies observers of the photo's URI before its EXIF data is read from the file
            // path.
            context.getContentResolver().notifyChange(photoUri, null);
            final File imageFile = new File(currentPhotoPath);
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
            );
            // Only the three plain rotations map to degrees; the mirrored orientations, a missing
            // tag and any read error all give 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        return rotate;
    }

    /**
     * carga la imagen elegida de la galeria o de la camara como una capa nueva en el escenario
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // The popup is closed before anything else, so it also closes when loading fails.
            findViewById(R.id.popup_foto).setVisibility(View.GONE);
            // The largest allowed width is 1.5 times the canvas width: on a 1080-pixel-wide dvp
            // the limit is 1620.
            Bitmap thumbnail = ci.localOnActivityResult(requestCode, resultCode, data, RESULT_OK, RESULT_CANCELED, this, (int)(dvp.getWidth() * 1.5f));

            // A cancelled pick returns quietly, before the null-bitmap check could show the
            // low-memory message.
            if (ci.isCargaCancelada())
                return;

            if (thumbnail != null) {
                dvp.addLayerFillCenter(thumbnail);
            }else{
               // A null bitmap after a pick that was not cancelled is reported as a memory
               // problem.
               Toast.makeText(Imagen.this, "LOW MEMORY, error loading image. Try to load smaller image, or close running applications on background.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception ignored) {
            // Any exception, including ci or dvp not yet being assigned, ends in this generic
            // message.
            Toast.makeText(Imagen.this, "Error loading image", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * crea el viewport de dibujo y registra las fuentes soportadas por la aplicacion
     */
    public void cargarViewPort(){
        // dvp is created with the drawable IDs passed in here and then added to contenedor, whose
        // size it takes.
        dvp = new In_DrawViewPort(this, R.drawable.check, R.drawable.rotar, R.drawable.cerrar, true);
        dvp.texto_setResourceBGColores(R.drawable.base_txt_color);
        contenedor.addView(dvp);
        // The nine fonts registered with dvp are the same asset files loaded into datasetFuentes.
        dvp.addFuente("fonts/fuente1.otf");
        dvp.addFuente("fonts/fuente1.ttf");
        dvp.addFuente("fonts/fuente2.otf");
        dvp.addFuente("fonts/fuente2.ttf");
        dvp.addFuente("fonts/fuente3.otf");
        dvp.addFuente("fonts/fuente4.ttf");
        dvp.addFuente("fonts/fuente5.ttf");
        dvp.addFuente("fonts/fuente6.ttf");
        dvp.addFuente("fonts/fuente7.ttf");
    }

    /**
     * guarda el contenido de una vista como un bitmap.
     * @param view
     * @return
     */
    public static Bitmap getBitmapFromView(View view) {
        // The bitmap matches the view's current size; a view with zero width or height makes
        // createBitmap throw.
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable =view.getBackground();
        // The background is painted first, or the canvas is cleared to transparent when there is
        // none, and then the view draws over it.
        if (bgDrawable!=null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.TRANSPARENT);
        view.draw(canvas);
        return returnedBitmap;
    }

    /**
     * notifica al escaner de medios de un nuevo fichero.
     * @param path
     * @param mime
     */
    public void mediaFile(String path, String mime) {
        // The scan callback is empty; the call only asks the media scanner to index the file.
        MediaScannerConnection.scanFile(
                this, new String[]{path},
                new String[]{mime}, (path1, uri) -> {}
        );
    }

    /**
     * Convierte un elemento Bitmap a un fichero JPG
     * @param image
     * @param nombre
     * @param ruta
     * @return
     */
    public String toJPG(Bitmap image, String nombre, String ruta) {
        // ruta is concatenated directly onto the storage path, so it must begin with a separator:
        // ruta "/Cards" and nombre "abc" give the folder <storage>/Cards and the file
        // <storage>/Cards/abc.jpg.
        File f = new File(Environment.getExternalStorageDirectory()
                + ruta);
        if (!f.exists()) {
            f.mkdirs();
        }

        File ff = new File(Environment.getExternalStorageDirectory(),
                ruta + "/" + nombre+".jpg");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole JPEG is encoded at quality 100 into memory before the file is opened.
        image.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        byte[] bitmapdata = bytes.toByteArray();

        // Returns the file's path on success and null on any write failure; the toast appears only
        // on success.
        try (FileOutputStream fos = new FileOutputStream(ff.getPath())) {
            fos.write(bitmapdata);
            Toast.makeText(Imagen.this, "Image Saved", Toast.LENGTH_SHORT).show();
            return ff.getPath();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * cuando aparece el teclado se calcula cuanto espacio vacío tiene que quedar bajo la caja de
     * texto para emparejarse con el teclado.
     * @param height
     * @param orientation
     */
    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and above the display cutout is only logged; it takes no part in the sizes
            // below.
            DisplayCutout displayCutout =
                    getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if (displayCutout != null) {
                if (displayCutout.getBoundingRects().size() > 0) {
                    Log.v("key_info", "notch height in pixels=" + displayCutout.getBoundingRects().get(0).height());
                }
            }
        }

        // Positive when lay is now shorter than its first height, negative when taller; with
        // fatherHeight 2000 and lay at 1400 it is 600.
        int diffFatherHeight = fatherHeight - lay.getHeight();
        if (diffFatherHeight != 0){
            if (diffFatherHeight > 0){
                // se ha ocultado parte del layout
                fatherDiffPositive = true;
            }else{
                // se ha aparecido parte del layout
                fatherDiffPositive = false;
            }
        }

        // A negative height is stored both as a magnitude in heightPlus and as-is in rectificador;
        // both persist into later calls.
        if (height < 0){
            heightPlus = Math.abs(height);
            rectificador = height;
        }
        ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) viewAbajo.getLayoutParams();
        // With lay unchanged (diff 0), height 800 and an earlier report of −50, this branch gives
        // 800 − 0 + 50 − ads; with no negative report ever, heightPlus is 0 and the else branch
        // gives 800 − 0 + 0 − ads + 0.
        if (diffFatherHeight >= 0 && heightPlus > 0 && fatherDiffPositive){
            params2.height = height - diffFatherHeight + heightPlus - (int) getResources().getDimension(R.dimen.ads);
        }else {
            // rectificador is still 0 unless a negative height has been reported, in which case it
            // cancels out heightPlus.
            params2.height = (height - diffFatherHeight) + heightPlus - (int) getResources().getDimension(R.dimen.ads) + rectificador;
        }
        viewAbajo.setLayoutParams(params2);

        // The panel is given back the height measured at startup, and its top constraint is unset
        // so the remaining constraints place it.
        ConstraintLayout.LayoutParams params2a = (ConstraintLayout.LayoutParams) constraintTexto.getLayoutParams();
        params2a.height = heightInicial;
        params2a.topToTop = ConstraintLayout.LayoutParams.UNSET;
        constraintTexto.setLayoutParams(params2a);

        // A height of 0 or less is treated as the keyboard being closed: the text panel is hidden
        // and loses focus, and lay is redrawn.
        if (height <= 0){
            constraintTexto.setVisibility(View.GONE);
            constraintTexto.clearFocus();
            lay.postInvalidate();
        }
        constraintTexto.postInvalidate();
    }

    /**
     * oculta el teclado.
     */
    public void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // hide keyboard
        imm.hideSoftInputFromWindow(lay.getWindowToken(), 0);
    }

    /**
     * muestra el teclado.
     * @param view
     */
    public void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard without forcing it.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * inicializa el proveedor de eventos de teclado.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Observing only between onResume and onPause means no keyboard events reach the activity
        // while it is not in the foreground.
        keyboardHeightProvider.setKeyboardHeightObserver(this);
    }

    /**
     * desactiva el proveedor de eventos de teclado.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the observer stops callbacks while paused; the provider itself stays open until
        // onDestroy.
        keyboardHeightProvider.setKeyboardHeightObserver(null);
    }

    /**
     * cierra el proveedor de eventos de teclado.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the provider started in onCreate.
        keyboardHeightProvider.close();
    }

    /**
     * limpia cache.
     * @param level
     */
    @Override
    public void onTrimMemory(int level) {
        // Glide's memory cache is cleared entirely only when the UI is hidden; for every level
        // Glide is also told to trim before the platform handles the event.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            Glide.get(this).clearMemory();
        }
        Glide.get(this).trimMemory(level);
        super.onTrimMemory(level);
    }
}
