/*
 * Stacks drawing layers (DrawView) and image or text viewports (In_ViewPort) as children of a
 * FrameLayout, and the topmost child decides whether a paint call reuses a layer or adds a new
 * one, and whether an image or text goes into an existing viewport or a new one. The full
 * constructor also adds a full-screen text form to the activity's content view, and static fields
 * (input, form views, font and colour lists) hold that form for all instances. Tapping accept
 * renders the typed text into a bitmap and adds or replaces a text layer in the top viewport.
 * Keyboard heights from KeyboardHeightProvider resize a spacer below the form, and a height of 0
 * or less closes the form.
 */
package com.renvinia.create.cards.christmas;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrerel.fotos.viewport.AdapterColorHorizontal;
import com.talrerel.fotos.viewport.AdapterTextoHorizontal;
import com.talrerel.fotos.viewport.In_ViewPort;
import com.talrerel.fotos.viewport.KeyboardHeightObserver;
import com.talrerel.fotos.viewport.KeyboardHeightProvider;
import com.talrerel.fotos.viewport.Layer;
import com.talrerel.fotos.viewport.LayerTexto;
import com.talrerel.fotos.viewport.RecyclerItemClickListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Child order is the z-order: index getChildCount() - 1 is drawn on top, and it is the child most
 * methods inspect.
 */
public class In_DrawViewPort extends FrameLayout implements KeyboardHeightObserver {

    /**
     * Static, so every instance shares the activity of the instance constructed last; the form,
     * keyboard and list code all read it.
     */
    private static Activity actividad;
    /**
     * Viewport that an accepted text goes into; it is set together with vp_texto in
     * mostrarOcultarTexto and is shared across instances.
     */
    private static In_ViewPort vp_seleccionado;
    /**
     * Stroke width given to each new drawing layer; it stays 10 until setTamanyoTrazo changes it.
     */
    private float tamanyoTrazo = 10;
    /**
     * Background passed to new drawing layers; when it is null they get a blank 1x1 bitmap
     * instead.
     */
    private Bitmap fondo = null;

    private int drawableAceptar;
    private int drawableRotar;
    private int drawableBorrar;

    /**
     * For these resource and colour settings, 0 means not set, so getUpperViewPort skips them.
     */
    private int drawableBackgroundTexto = 0;
    private int drawableAnyadirTexto = 0;
    private int colorBackgroundTexto = 0;
    /**
     * Asset paths added through addFuente; getUpperViewPort passes each one to the viewport it
     * returns.
     */
    private ArrayList<String> fuentesAdicionales = new ArrayList<>();

    /**
     * Only false is pushed to new viewports in getUpperViewPort; true leaves the viewport's own
     * default.
     */
    private boolean vp_seleccionables = true;
    private boolean vp_eliminables = true;
    private FrameLayout padre_form_texto;
    private int drawableBGColores = 0;
    /**
     * Chooses the multi-line form layout with alignment buttons over the single-line one; it is
     * read when the form is inflated.
     */
    public boolean multilinea = false;

    private static In_ViewPort vp_texto;

    /**
     * Sets only the shared activity and builds no text form or keyboard observer; those come only
     * from the other constructors.
     */
    public In_DrawViewPort(Activity context) {
        super(context);
        actividad = context;
    }

    public In_DrawViewPort(Activity context, int aceptar, int rotar, int borrar, boolean multilinea) {
        super(context);
        this.multilinea = multilinea;
        this.drawableAceptar = aceptar;
        this.drawableRotar = rotar;
        this.drawableBorrar = borrar;
        actividad = context;
        // The overlay is added to the activity's content view alongside its existing content, and
        // the form is inflated into it; root_fullscreen is static, so a later instance replaces it
        // for all.
        root_fullscreen = new FrameLayout(actividad);
        actividad.addContentView(root_fullscreen, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        incializarMenuTexto(root_fullscreen);

        // The keyboard observer is registered after this view's first layout, and the listener
        // removes itself so it runs once; keyboardHeightProvider was created by
        // incializarMenuTexto just above.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                keyboardHeightProvider.setKeyboardHeightObserver(In_DrawViewPort.this);
            }
        });
    }

    /**
     * Loads a typeface from an asset path into the shared list and rebuilds the font picker, which
     * lists added fonts before the system ones.
     */
    public void texto_addTipografia(String ruta){
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), ruta);
        fuentes_adicionales.add(typeface);
        inicializarListaFuentes();
    }



    /**
     * Same as the full constructor, with the single-line text form.
     */
    public In_DrawViewPort(Activity context, int aceptar, int rotar, int borrar) {
        this(context, aceptar, rotar, borrar,false);
    }



    /*----------------------------------------------------------------------------------------------------------------
     *  VENTANA DE TEXTO
     ---------------------------------------------------------------------------------------------------------------*/
    static KeyboardHeightProvider keyboardHeightProvider;
    /**
     * These static form views are shared by all instances and are set again each time
     * incializarMenuTexto runs.
     */
    static EditText input;
    static View constraintTexto;
    static ConstraintLayout constraintLayout;
    private static ConstraintLayout father;
    /**
     * heightPlus and rectificador are set only together, from a negative keyboard height, so
     * rectificador is always -heightPlus (both are 0 before that).
     */
    private static int heightPlus = 0;
    private static int rectificador;
    /**
     * Sign of the last nonzero change in father's height; it keeps its value while the change is
     * zero.
     */
    static boolean fatherDiffPositive = true;
    static View viewAbajo;
    static View modalEffectTexto;
    /**
     * Heights recorded on the first layout of the form panel and of father, before any keyboard
     * resize.
     */
    private static int heightInicial;
    private static int fatherHeight;
    static FrameLayout root_fullscreen;

    /**
     * Typefaces from texto_addTipografia; the list is static, so fonts added by any instance
     * appear in every font list rebuilt afterwards.
     */
    static ArrayList<Typeface> fuentes_adicionales=new ArrayList<Typeface>();


    /**
     * Hides the soft keyboard through father's window token, so the form must have been inflated
     * first.
     */
    public void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) actividad.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(father.getWindowToken(), 0);
    }

    public void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Fills view with the text form and wires its controls and its colour and font pickers. It
     * returns at once if the form is already present, and it inflates only when view has no
     * children; otherwise it expects the form views to be there already.
     */
    public void incializarMenuTexto(FrameLayout view) {

        if (view.findViewById(R.id.in_viewport_teclado)!=null)return;

        if (view.getChildCount() < 1) {

            if (multilinea) {

                LayoutInflater inflater = (LayoutInflater) actividad.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(R.layout.form_texto_largo, view);

            } else {

                LayoutInflater inflater = (LayoutInflater) actividad.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(R.layout.form_texto, view);

            }
        }

        // The alignment buttons exist only in the multi-line layout; they set the input's
        // alignment, which accept passes on to the rendered bitmap.
        if (multilinea) {


            view.findViewById(R.id.alineamiento_izq).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    input.setTextAlignment(TEXT_ALIGNMENT_TEXT_START);
                }
            });

            view.findViewById(R.id.alineamiento_der).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    input.setTextAlignment(TEXT_ALIGNMENT_TEXT_END);
                }
            });

            view.findViewById(R.id.alineamiento_centrado).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    input.setTextAlignment(TEXT_ALIGNMENT_CENTER);
                }
            });

        }

        constraintLayout = view.findViewById(R.id.constraintLayout2);
        viewAbajo = view.findViewById(R.id.viewAbajo);
        father = view.findViewById(R.id.in_viewport_teclado);
        input = view.findViewById(R.id.input2);
        input.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        input.setTextColor(Color.BLACK);
        constraintTexto = view.findViewById(R.id.constraintTexto2);
        modalEffectTexto = view.findViewById(R.id.modalEffectTexto2);
        // Hidden until mostrarOcultarTexto shows it.
        constraintLayout.setVisibility(INVISIBLE);

        keyboardHeightProvider = new KeyboardHeightProvider(actividad);

        // Focus drives the keyboard: gaining focus opens it, and losing focus closes it and hides
        // the form, so clearFocus elsewhere closes both.
        input.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d("focusChange", "" + input.isFocused());
                if (input.isFocused()) {
                    showKeyboard(input);
                } else {
                    closeKeyboard();
                    constraintLayout.setVisibility(View.GONE);
                }
            }
        });

        // Started through post so that it runs after the current UI work, once the form is
        // attached.
        father.post(new Runnable() {
            @Override
            public void run() {
                keyboardHeightProvider.start();
            }
        });

        // heightInicial comes from the first layout only; onKeyboardHeightChanged later fixes the
        // panel to this height.
        constraintTexto.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                constraintTexto.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                Log.d("height", "height " + constraintTexto.getHeight());
                heightInicial = constraintTexto.getHeight();
            }
        });

        father.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                father.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                fatherHeight = father.getHeight();

            }
        });



        // An empty listener still makes the panel clickable, so taps on it are consumed instead of
        // reaching views beneath it.
        constraintTexto.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Tapping here hides the form, and clearing focus then closes the keyboard through the
        // focus listener.
        modalEffectTexto.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                constraintLayout.setVisibility(View.GONE);
                input.clearFocus();
            }
        });

        view.findViewById(R.id.aceptarTexto2).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {


                // Empty text is ignored and the form stays open.
                if (input.getText().length() < 1) return;

                String texto = input.getText().toString();
                final int alineamiento = input.getTextAlignment();
                // The bitmap is built asynchronously; text, colour, typeface and alignment are
                // captured now, and the layer is added in the callback.
                In_ViewPort.getBitmapFromString(texto, input.getCurrentTextColor(), input.getTypeface(), actividad, alineamiento, new In_ViewPort.TextCreatorListener() {
                    @Override
                    public void onBitmapReady(Bitmap bitmap) {

                        // Editing an existing text layer replaces it. Its matrix is read before
                        // removal and applied after the new layer is added, before it is selected,
                        // so the position, scale and rotation are kept and the handles follow. vp_texto and vp_seleccionado
                        // refer to the same viewport, set in mostrarOcultarTexto.
                        if (vp_texto.getLayerSeleccionada() instanceof LayerTexto) {

                            Matrix matrix = vp_texto.getLayerSeleccionada().getMatrix();
                            vp_seleccionado.removeLayer(vp_texto.getLayerSeleccionada());
                            Layer layer = vp_seleccionado.addLayerTexto(actividad, bitmap, input.getText().toString(), input.getTypeface(), input.getCurrentTextColor(), alineamiento);
                            layer.setMatrix(matrix);
                            vp_seleccionado.seleccionar(layer);

                        } else {
                            Layer layer = vp_seleccionado.addLayerTexto(actividad, bitmap, input.getText().toString(), input.getTypeface(), input.getCurrentTextColor(), alineamiento);
                            vp_seleccionado.seleccionar(layer);
                        }

                        // Resets the input for the next text; the form closes once the keyboard
                        // reports a height of 0 or less.
                        input.setText("");
                        input.setTextColor(Color.parseColor("#000000"));
                        closeKeyboard();

                    }
                });
            }
        });
        loadColores();
        inicializarListaFuentes();
    }


    /**
     * Sizes the spacer viewAbajo from the keyboard height and from how much father itself has
     * shrunk. Worked example: after an earlier height of -48 (heightPlus 48, rectificador -48), a
     * report of 800 with father shrunk by 700 takes the second branch, giving 800 - 700 + 48 =
     * 148. With father grown by 20 it takes the first branch, giving 800 + 20 + 48 - 48 = 820.
     */
    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {

        // On API 28 and above the display cutout is only logged; it does not change the sizes
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout displayCutout = actividad.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if (displayCutout != null) {
                if (displayCutout.getBoundingRects().size() > 0) {
                    Log.v("key_info", "notch height in pixels=" + displayCutout.getBoundingRects().get(0).height());

                }
            }
        }

        // Positive when father is now shorter than at its first layout, for example when the
        // window is resized for the keyboard.
        int fatherDiff = (fatherHeight - father.getHeight());

        if (fatherDiff != 0) {
            if (fatherDiff > 0) {
                fatherDiffPositive = true;
            } else {
                fatherDiffPositive = false;
            }

        }


        // A negative report is kept as a correction for later reports; see heightPlus.
        if (height < 0) {
            heightPlus = Math.abs(height);
            rectificador = height;
        }

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) viewAbajo.getLayoutParams();

        // Since heightPlus + rectificador is always 0, the first and last branches reduce to
        // height - fatherDiff; only the middle branch adds heightPlus.
        if (fatherDiff < 0) {
            layoutParams.height = height - fatherDiff + heightPlus + rectificador;
        } else if (heightPlus > 0 && fatherDiffPositive) {
            layoutParams.height = height - fatherDiff + heightPlus;
        } else {
            layoutParams.height = height - fatherDiff + heightPlus + rectificador;
        }
        viewAbajo.setLayoutParams(layoutParams);


        // The panel is fixed at its first-layout height, and its topToTop constraint is cleared,
        // so that constraint no longer ties its top edge.
        ConstraintLayout.LayoutParams layoutParams2 = (ConstraintLayout.LayoutParams) constraintTexto.getLayoutParams();
        layoutParams2.height = heightInicial;
        layoutParams2.topToTop = ConstraintLayout.LayoutParams.UNSET;
        constraintTexto.setLayoutParams(layoutParams2);

        Log.d("height", "msg: height " + height);
        Log.d("height", "msg: fatherDiff " + fatherDiff);
        Log.d("height", "msg: heightPlus " + heightPlus);
        Log.d("height", "msg: rectificador " + rectificador);
        Log.d("height", "-----------------------------");
        Log.d("height", "----------------------------  constraintTexto.getHeight() " + constraintTexto.getHeight());
        Log.d("height", "-----------------------------  heightInicial " + heightInicial);
        Log.d("height", "----------------------------  constraintLayout.getHeight() " + constraintLayout.getHeight());
        Log.d("height", "----------------------------  modalEffectTexto.getHeight() " + modalEffectTexto.getHeight());
        Log.d("height", "----------------------------  viewAbajo.getHeight() " + viewAbajo.getHeight());

        // A height of 0 or less means the keyboard is hidden, so the form closes too.
        if (height <= 0) {
            constraintLayout.setVisibility(View.GONE);
            input.clearFocus();
        }

    }


    /**
     * Picks the input background from the brightness of the text colour: white behind dark text,
     * gray behind light text.
     */
    public void cambiarFondoTexto(int color) {

        if (isColorDark(color)) {
            input.setBackgroundColor(Color.WHITE);
        } else {
            input.setBackgroundColor(Color.GRAY);
        }
    }

    /**
     * Uses the luma weights 0.299, 0.587 and 0.114, so only colours with a luma above about 239.7
     * count as light. For #ffffff darkness is 0, so the colour is light; for #dddddd it is 1 -
     * 221/255 = 0.13, so the colour is dark.
     */
    private boolean isColorDark(int color) {
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        if (darkness < 0.06) {
            return false; // It's a light color
        } else {
            return true; // It's a dark color
        }
    }


    /*------------------------------------------------------------------------------------------------------------------
    FUNCIONES DE INICIALIZACIÓN DE RECYCLERVIEW:
    - Sistema de mapeo para obtener tipografías del sistema
    - Recycler de las fuentes
    - Recycler de los colores
    --------------------------------------------------------------------------------------------------------------------*/
    @SuppressWarnings("unchecked")
    private Map<String, Typeface> getSSystemFontMap() {
        // Reads Typeface's private static field sSystemFontMap by reflection; for a static field,
        // get ignores the instance it is passed. Returns null if the field is missing,
        // inaccessible or not a Map.
        Map<String, Typeface> map = null;
        try {
            Typeface families = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            Field field = Typeface.class.getDeclaredField("sSystemFontMap");
            field.setAccessible(true);
            Object value = field.get(families);

            if (value instanceof Map<?, ?>) {
                map = (Map<String, Typeface>) value;
                final Set<Map.Entry<String, Typeface>> entries = map.entrySet();
                for (Map.Entry<String, Typeface> entry : entries) {
                    Log.d("FontMap", entry.getKey() + " ---> " + entry.getValue() + "\n");
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        return map;
    }

    public static ArrayList<Typeface> datasetFuentes = new ArrayList<>();

    @SuppressWarnings("JavaReflectionMemberAccess")
    public void inicializarListaFuentes() {

        // Builds a new list on every call: added typefaces first, then every system font in map
        // order. If the map is null the loop throws, the exception is caught, and the list keeps
        // only the added fonts.
        datasetFuentes = new ArrayList<>();
        for (int i=0; i<fuentes_adicionales.size();i++){
            datasetFuentes.add(fuentes_adicionales.get(i));
        }

        try {
            Map<String, Typeface> map = getSSystemFontMap();
            for (Map.Entry<String, Typeface> entry : map.entrySet()) {
                datasetFuentes.add(entry.getValue());
            }
        } catch (Exception e) {
        }


        // Looked up in root_fullscreen, so the form must have been inflated by the full
        // constructor.
        recyclerFuentes = root_fullscreen.findViewById(R.id.recyclerFuentesTextos2);
        recyclerFuentes.setLayoutManager(new LinearLayoutManager(actividad, LinearLayoutManager.HORIZONTAL, false));
        recyclerFuentes.setHasFixedSize(true);
        recyclerFuentes.addOnItemTouchListener(new RecyclerItemClickListener(actividad, recyclerFuentes, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Reads the static datasetFuentes at tap time, so the position indexes the most
                // recently built list.
                input.setTypeface(datasetFuentes.get(position));
                // Auto-size between 10 and 50 sp in steps of 2.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(input, 10, 50, 2, TypedValue.COMPLEX_UNIT_SP);
            }

            @Override
            public void onLongItemClick(View view, int position) {

            }
        }));
        adapterFuentes = new AdapterTextoHorizontal(datasetFuentes);
        recyclerFuentes.setAdapter(adapterFuentes);

    }

    private static RecyclerView recyclerFuentes;
    private static AdapterTextoHorizontal adapterFuentes;


    /**
     * Hex strings shown in the colour picker; each one is parsed when it is tapped.
     */
    public static ArrayList<String> datasetColores = new ArrayList<>();
    private static RecyclerView recyclerColores;
    private static RecyclerView.Adapter adapterColores;

    private void loadColores() {

        String colores[] = new String[]{"#ffffff", "#dddddd", "#a8a8a8", "#686868", "#353535", "#000000",
                "#f1eedf", "#fff5c2", "#ffec8a", "#f3d952", "#f0cb0e", "#c7a700",
                "#f1e0cd", "#f1d3b4", "#f4c697", "#edab67", "#f69e44", "#f47b00",
                "#fce5e0", "#f8cac0", "#f6a695", "#f97f65", "#ff5f3d", "#e03a17",
                "#f5ccd3", "#f8b6c1", "#ed91a0", "#e16d80", "#e24a63", "#d12541",
                "#f3cbe3", "#eda5d0", "#d978b2", "#cc529b", "#b83684", "#a50666",
                "#decee4", "#d3b5de", "#b997c5", "#b07dc2", "#9454aa", "#712d89",
                "#d8d0e9", "#c1b4dd", "#a28fcc", "#7d62bb", "#5b3f9d", "#35235e",
                "#d0d9e9", "#b2c3e2", "#85a0d0", "#4b72b7", "#2a549e", "#1a315b",
                "#d0e9e5", "#b4ded7", "#84bab1", "#5c9c91", "#317f72", "#14564b",
                "#d1e9d0", "#b8e2b7", "#8bc789", "#60a55d", "#3b7c38", "#1d421c",
                "#ede7de", "#d4cdc2", "#bbaf9c", "#8b8070", "#675b4b", "#352e26"};

        // The static list is refilled, so a second instance does not add the 72 entries again.
        datasetColores.clear();
        Collections.addAll(datasetColores, colores);


        recyclerColores = root_fullscreen.findViewById(R.id.recyclerColoresTextos2);
        recyclerColores.setLayoutManager(new LinearLayoutManager(actividad, LinearLayoutManager.HORIZONTAL, false));
        recyclerColores.setHasFixedSize(true);

        // A tap sets the input's text colour, and cambiarFondoTexto then picks the input
        // background from that colour.
        recyclerColores.addOnItemTouchListener(new RecyclerItemClickListener(actividad, recyclerColores, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                if (datasetColores.get(position).equals("#ffffff")) {
                    input.setBackgroundColor(Color.parseColor("#000000"));
                } else {
                    input.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }

                int color = Color.parseColor(datasetColores.get(position));
                input.setTextColor(color);
                cambiarFondoTexto(color);

                Log.d("AdapterImagen-INFO", "" + position);
            }

            @Override
            public void onLongItemClick(View view, int position) {

            }
        }));
        adapterColores = new AdapterColorHorizontal(datasetColores);
        recyclerColores.setAdapter(adapterColores);

    }


    /*------------------------------------------------------------------------------------------------------------------
    INTERLOCUTORES
    --------------------------------------------------------------------------------------------------------------------*/
    /**
     * Añade una capa de dibujo encima de las demás y la devuelve.
     */
    public DrawView activarModoPintar() {
        // Deselecting first closes any open viewport text form before drawing starts.
        desseleccionarViewPorts();
        if (getChildCount() > 0 && (getChildAt(getChildCount() - 1) instanceof In_ViewPort)) {
            ((In_ViewPort) getChildAt(getChildCount() - 1)).desseleccionar();
        }
        // The new layer is added last, so it is on top, and setColor and eraseMode reuse it until
        // something is added above it.
        DrawView cm = new DrawView(getContext());
        cm.setTamanyo(tamanyoTrazo);
        addView(cm);
        // The bitmap is set after the first layout because the sizes are not known before it;
        // setDV hands the new layer to the anonymous listener before the listener is registered.
        cm.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            DrawView dv;

            @Override
            public void onGlobalLayout() {
                dv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // A background bitmap is given the container's size; without one, a 1x1 ARGB_8888
                // bitmap is given the layer's own size.
                if (fondo != null) {
                    dv.setBitmap(fondo, In_DrawViewPort.this.getWidth(), In_DrawViewPort.this.getHeight());
                } else {
                    Bitmap mutableBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    dv.setBitmap(mutableBitmap, dv.getWidth(), dv.getHeight());
                }

            }

            public ViewTreeObserver.OnGlobalLayoutListener setDV(DrawView dv) {
                this.dv = dv;
                return this;
            }


        }.setDV(cm));

        return cm;
    }

    public void setFondo(Bitmap fondo) {
        this.fondo = fondo;
    }


    /**
     * Reuses the top child if it is a drawing layer and enables it again; otherwise a new layer is
     * added, including when there are no children, since getChildAt then returns null. eraseMode
     * and setColor(int) follow the same rule.
     */
    public void setColor(String color) {
        View v = getChildAt(getChildCount() - 1);
        DrawView cm;
        if (!(v instanceof DrawView)) cm = activarModoPintar();
        else {
            cm = (DrawView) v;
            cm.enable();
        }

        cm.setColor(color);
    }

    public void eraseMode() {
        View v = getChildAt(getChildCount() - 1);
        DrawView cm;
        if (!(v instanceof DrawView)) cm = activarModoPintar();
        else {
            cm = (DrawView) v;
            cm.enable();
        }

        cm.eraserMode();
    }

    public void setColor(int color) {

        View v = getChildAt(getChildCount() - 1);
        DrawView cm;
        if (!(v instanceof DrawView)) cm = activarModoPintar();
        else {
            cm = (DrawView) v;
            cm.enable();
        }

        cm.setColor(color);
    }


    public void setTamanyoTrazo(Float tamanyoTrazo) {
        // Kept for the drawing layers that activarModoPintar adds later.
        this.tamanyoTrazo = tamanyoTrazo;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof DrawView) {
                DrawView capa = (DrawView) getChildAt(i);
                capa.setTamanyo(tamanyoTrazo);
            }
        }
    }

    /**
     * Applies to every drawing layer, not only the top one.
     */
    public void setColorMagico() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof DrawView) {
                DrawView capa = (DrawView) getChildAt(i);
                capa.setColorMagico();
            }
        }
    }

    /**
     * Each viewport is deselected, and if its own text form is open, that form is toggled closed.
     */
    public void desseleccionarViewPorts() {

        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof In_ViewPort) {
                In_ViewPort vp = (In_ViewPort) getChildAt(i);
                vp.desseleccionar();
                if (vp.texto_isVisible())
                    vp.texto_mostrarOcultar();
            }
        }
    }

    /**
     * If the top child is a viewport, the form opens now. Otherwise getUpperViewPort adds a
     * viewport, and the form opens after that viewport's first layout, when mostrarOcultarTexto
     * finds it on top. Drawing layers are disabled either way.
     */
    public void texto_mostrarOcultar() {


        if (getChildCount() > 0 && (getChildAt(getChildCount() - 1) instanceof In_ViewPort)) {
            mostrarOcultarTexto();

        } else {
            In_ViewPort vp = getUpperViewPort();
            vp.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                In_ViewPort vp;

                @Override
                public void onGlobalLayout() {
                    vp.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    mostrarOcultarTexto();
                }

                public ViewTreeObserver.OnGlobalLayoutListener setVP(In_ViewPort vp) {
                    this.vp = vp;
                    return this;
                }
            }.setVP(vp));
        }
        activarModoMover();
    }

    public void mostrarOcultarTexto() {
        // getUpperViewPort returns the top viewport or creates one, and the same viewport is used
        // both for reading the selected layer and for adding the new one. The top viewport's
        // selected layer is kept through the deselection, so accepting replaces a text layer.
        Layer seleccionada = getChildAt(getChildCount() - 1) instanceof In_ViewPort ? ((In_ViewPort) getChildAt(getChildCount() - 1)).getLayerSeleccionada() : null;
        vp_texto = vp_seleccionado = getUpperViewPort();

        desseleccionarViewPorts();
        vp_texto.setLayerSeleccionada(seleccionada);

        constraintLayout.setVisibility(View.VISIBLE);
        // Focus opens the keyboard through the focus listener set in incializarMenuTexto.
        input.requestFocus();
    }


    /**
     * Crear acceso directo a InViewPort para Escribir texto
     *
     * @param resource
     */
    public void setDrawableAnyadirTexto(int resource) {
        // Applied to each viewport that getUpperViewPort returns, when it is greater than 0.
        drawableAnyadirTexto = resource;
    }

    /**
     * Gestionar una copia de un mapa de bits
     *
     * @param mapaDeBits
     */
    public void addLayerFillCenter(Bitmap mapaDeBits) {
        // Images always go into the top viewport; a new viewport is added above any drawing layer
        // that is on top.
        getUpperViewPort().addLayerFillCenter(getContext(), mapaDeBits, this);
    }

    /**
     * Gestionar una copia de un mapa de bits
     *
     * @param mapaDeBits
     */
    public void addLayer(Bitmap mapaDeBits) {
        getUpperViewPort().addLayer(getContext(), mapaDeBits);
    }

    /**
     * Stored so that new viewports get the same container, and applied to the top viewport now.
     */
    public void texto_setContenedorForm(FrameLayout layout) {
        In_ViewPort vp = getUpperViewPort();

        padre_form_texto = layout;
        vp.texto_setContenedorForm(layout);
    }

    public void addLayer(Bitmap mapaDeBits, int x, int y) {
        getUpperViewPort().addLayer(getContext(), mapaDeBits, x, y);
    }

    public Layer addLayer(Bitmap mapaDeBits, int x, int y, int width, int height) {

        return getUpperViewPort().addLayer(getContext(), mapaDeBits, x, y, width, height);


    }


    /**
     * The path is also recorded for later viewports, and the typeface goes to the adapter built by
     * the last inicializarListaFuentes.
     */
    public void addFuente(String ruta) {
        fuentesAdicionales.add(ruta);
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), ruta);
        adapterFuentes.addFuente(typeface);
    }

    public void addFuente(Typeface typeface) {

        adapterFuentes.addFuente(typeface);
    }


    /**
     * setColor and eraseMode enable the top drawing layer again.
     */
    public void activarModoMover() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof DrawView) {
                DrawView capa = (DrawView) getChildAt(i);
                capa.disable();
            }
        }
    }


    /**
     * True if any viewport has its text form open.
     */
    public boolean texto_isVisible() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof In_ViewPort) {
                In_ViewPort vp = (In_ViewPort) getChildAt(i);
                if (vp.texto_isVisible()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A background resource takes precedence over a background colour in getUpperViewPort.
     */
    public void setTextFormBackground(int resid) {
        drawableBackgroundTexto = resid;
    }

    public void setTextFormBackgroundColor(int color) {
        colorBackgroundTexto = color;
    }




    /**
     * Stored for viewports created later and applied to every existing viewport; setEliminable
     * works the same way.
     */
    public void setSeleccionable(boolean seleccionable) {

        vp_seleccionables = seleccionable;

        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof In_ViewPort) {
                In_ViewPort vp = (In_ViewPort) getChildAt(i);
                vp.setSeleccionable(seleccionable);
            }
        }

    }

    public void setEliminable(boolean eliminable) {

        vp_eliminables = eliminable;

        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof In_ViewPort) {
                In_ViewPort vp = (In_ViewPort) getChildAt(i);
                vp.setEliminable(eliminable);
            }
        }

    }

    /**
     * Flips only in the lowest viewport that has a selected layer, then stops.
     */
    public void voltear() {

        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof In_ViewPort&&((In_ViewPort) getChildAt(i)).getLayerSeleccionada()!=null) {

                ((In_ViewPort) getChildAt(i)).voltear();
                return;
            }
        }

    }

    /**
     * Undoes on the top child. A drawing layer first undoes its own last step; when its deshacer
     * returns false, the layer is removed and the call repeats on the new top child. A viewport on
     * top is removed whole. Example: with children [viewport, drawing layer with nothing to undo],
     * one call removes both.
     */
    public void deshacer(){
        if (getChildCount()==0) return;
        if (getChildAt(getChildCount()-1) instanceof DrawView ){

            DrawView drawView=((DrawView)getChildAt(getChildCount()-1));

            if (drawView.deshacer()) return;

            removeView(getChildAt(getChildCount()-1));
            deshacer();
            return;

        }
        if (getChildAt(getChildCount()-1) instanceof In_ViewPort ){
            removeView(getChildAt(getChildCount()-1));
        }
    }

    /**
     * Removes every layer, drawings and viewports alike.
     */
    public void papelera(){
        removeAllViews();
    }

    /**
     * Asks every viewport to select the layer; any exception is swallowed, and the result is
     * always null.
     */
    public Layer seleccionarLayer(Layer layer){

        try {

            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) instanceof In_ViewPort ) {
                    ((In_ViewPort) getChildAt(i)).seleccionar(layer);
                }
            }

        } catch (Exception e){

        }
        return null;
    }



    /**
     * Returns the top child if it is a viewport; otherwise it creates one and adds it on top.
     * Either way it applies the stored fonts, resources, colours and selection flags, then
     * deselects all viewports, the returned one included.
     */
    private In_ViewPort getUpperViewPort() {
        In_ViewPort vp = null;

        if (getChildCount() > 0 && (getChildAt(getChildCount() - 1) instanceof In_ViewPort)) {
            vp = ((In_ViewPort) getChildAt(getChildCount() - 1));
            vp.desseleccionar();

        } else {
            vp = new In_ViewPort((Activity) getContext(), drawableAceptar, drawableBorrar, drawableRotar,multilinea);
            if (padre_form_texto != null) vp.texto_setContenedorForm(padre_form_texto);
            addView(vp);
        }

        // Every recorded font path is passed on each call.
        for (int i=0; i< fuentesAdicionales.size();i++){
            vp.texto_addTipografia(fuentesAdicionales.get(i));
        }

        if (drawableAnyadirTexto > 0) vp.texto_setResourceAceptar(drawableAnyadirTexto);

        if (drawableBackgroundTexto > 0) {
            vp.texto_setBackgroundResource(drawableBackgroundTexto);
        } else if (colorBackgroundTexto != 0) {
            vp.texto_setBackgroundColor(colorBackgroundTexto);
        }

        if (drawableBGColores > 0) {
            vp.texto_setResourceBGColores(drawableBGColores);
        }


        if (!vp_seleccionables) {
            vp.setSeleccionable(false);
        }
        if (!vp_eliminables) {
            vp.setEliminable(false);
        }
        desseleccionarViewPorts();
        return vp;
    }


    /**
     * Applied to each viewport that getUpperViewPort returns, when it is greater than 0.
     */
    public void texto_setResourceBGColores(int backgroundForm) {
        drawableBGColores = backgroundForm;
    }

}
