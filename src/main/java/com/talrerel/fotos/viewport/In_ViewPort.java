/*
 * Stacks a layer canvas (vp) under an overlay FrameLayout (limbo) that holds the delete,
 * rotate/scale, confirm and flip handle images, and places those handles from the selected layer's
 * matrix. It also wires a text form inflated into a full-screen root. Accepting typed text with a
 * chosen colour, typeface and alignment renders it to a bitmap off-screen and adds it as a text
 * layer on whichever instance last opened the form or took a selection. Keyboard-height callbacks
 * resize a spacer view so the form sits above the soft keyboard. The form references, lists and
 * keyboard provider are static, so every instance shares one form, while selection and drag state
 * are per instance. Selection enters through onDoubleTapListener, which marks the layer and
 * positions the handles; dragging the rotate handle then rotates and scales the layer's matrix
 * around its centre.
 */
package com.talrerel.fotos.viewport;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Implements KeyboardHeightObserver so height changes reach onKeyboardHeightChanged. Of the three
 * constructors, only the one that builds its own root registers this instance with the static
 * provider.
 */
public class In_ViewPort extends FrameLayout implements KeyboardHeightObserver {

    // Drawables
    public static int id_drawable_aceptar = android.R.drawable.ic_media_play;
    /**
     * These drawable ids are static, and the constructors write them through this, so the most
     * recently built instance decides the ids for all instances. setEliminable reads
     * id_drawable_cerrar when it restores the close image.
     */
    public static int id_drawable_cerrar = android.R.drawable.ic_menu_close_clear_cancel;
    public static int id_drawable_flip = android.R.drawable.ic_menu_close_clear_cancel;
    public static int id_drawable_rotar = android.R.drawable.ic_menu_rotate;

    /**
     * Fill and line colours passed, with 5f, to a layer's seleccionar when onDoubleTapListener
     * marks it selected.
     */
    public static int color_linea = Color.parseColor("#26cee5");
    public static int color_fondo = Color.argb(50, 255, 255, 255);
    /**
     * A percentage of limbo's shorter side. On first layout, handle size = min(width, height) *
     * tam_botones / 100, so a 1080x1920 limbo with 10 gives 108 px handles.
     */
    public static float tam_botones = 10;
    /**
     * Height of father at its first layout. onKeyboardHeightChanged subtracts father's current
     * height from it to detect resizing of the form.
     */
    private static int fatherHeight = 0;
    /**
     * Height of constraintTexto at its first layout. onKeyboardHeightChanged reapplies it to the
     * text box on every keyboard change.
     */
    private static int heightInicial = 0;

    Activity actividad;
    /**
     * vp holds and draws the layers. limbo is added after it, so its handle images draw on top.
     */
    ViewPort vp;
    FrameLayout limbo;
    ImageView cerrar, rotar, ok, flip;
    double distancia_centro;
    /**
     * Default handle size in pixels until limbo's first layout replaces it with the
     * percentage-based value.
     */
    private int tam_final_botones = 50;

    /**
     * Scratch state for a rotate-handle drag. ACTION_DOWN in rotarTouch fills these, and each
     * ACTION_MOVE reads them, so a move only makes sense after a down on the same handle.
     */
    float[] punto_central = new float[]{0, 0};
    float[] punto_esquina = new float[]{0, 0};
    float[] punto_inicial = new float[]{0, 0};
    float[] pos_inicial_boton = new float[]{0, 0};
    float[] pos_inicial_boton2 = new float[]{0, 0};
    float[] pos_inicial_boton3 = new float[]{0, 0};
    double grados_iniciales = 0;
    /**
     * Angle in degrees of the touch point around the layer centre at ACTION_DOWN. Each move
     * measures the angle swept since then.
     */
    double grados_iniciales_evento = 0;
    /**
     * Negated getAngle at ACTION_DOWN. Since getAngle returns minus the rotation, this is the
     * layer's starting rotation in degrees.
     */
    double rotacion_inicial;
    /**
     * This view's own record of the selected layer, set in onDoubleTapListener and read by the
     * handles and the rotate drag. getLayerSeleccionada returns vp's field instead.
     */
    Layer layer_seleccionada;
    /**
     * seleccionable gates onDoubleTapListener; eliminable gates the close click. bloqueado is only
     * stored and returned by its accessors here.
     */
    boolean seleccionable = true;
    boolean eliminable = true;
    OnLayerSelected onLayerSelected;
    boolean bloqueado = false;

    //Datasets de colores y tipografías para el texto.
    public static ArrayList<String> datasetColores = new ArrayList<>();
    /**
     * Static lists that back the colour and font recyclers. loadColores refills the colour list,
     * and inicializarListaFuentes replaces the font list with a new one.
     */
    public static ArrayList<Typeface> datasetFuentes = new ArrayList<>();

    //Datos textos
    private static RecyclerView.Adapter adapterColores, adapterFuentes;
    private static RecyclerView recyclerFuentes, recyclerColores;
    /**
     * Replaced each time incializarMenuTexto builds a form, and started once father has been
     * posted.
     */
    static KeyboardHeightProvider keyboardHeightProvider;
    /**
     * heightPlus and rectificador are written only when a negative keyboard height arrives, as its
     * absolute value and the value itself. They keep that value until another negative height
     * replaces it.
     */
    private static int heightPlus = 0;
    private static int rectificador;
    private static ConstraintLayout father;
    /**
     * Sign of the last nonzero fatherDiff. A zero difference leaves it unchanged.
     */
    static boolean fatherDiffPositive = true;
    static ConstraintLayout constraintLayout;
    static View constraintTexto;
    static EditText input;
    static View modalEffectTexto;
    static FrameLayout root_fullscreen;
    static View viewAbajo;
    /**
     * The instance that receives the layer built from accepted text. texto_mostrarOcultar and
     * onDoubleTapListener set it, and it must be set before the accept button is pressed.
     */
    private static In_ViewPort vp_seleccionado;
    private static In_ViewPort vp_texto;

    /**
     * Instance fields for an in-view text panel. The methods that touch them check for null first.
     */
    private FrameLayout padre_form_texto = null;
    LinearLayout ll_texto, ll_colores, ll_tipografias;
    LinearLayout contenedor_texto;
    ImageView boton_aceptar;
    EditText edittext;
    private int drawable_fondo_colores = 0;

    /**
     * Touch-to-centre distance from the previous drag event. Each move scales by the new distance
     * divided by this one, then stores the new distance, so the per-move factors multiply into the
     * total scale.
     */
    double separacion_anterior;
    /**
     * Static fonts loaded through texto_addTipografia(String). inicializarListaFuentes places them
     * ahead of the system fonts.
     */
    static ArrayList<Typeface> fuentes_adicionales = new ArrayList<>();

    boolean multilinea = false;

    /**
     * Swatch colours that texto_setResourceBGColores turns into clickable ImageViews.
     */
    int[] colores_texto_disponibles = {
            Color.parseColor("#000000"), Color.parseColor("#FFFFFF"), Color.parseColor("#f7f6f6"), Color.parseColor("#ffebc0"), Color.parseColor("#f6de64"), Color.parseColor("#ffca27"), Color.parseColor("#ffb538"), Color.parseColor("#f99a5f"), Color.parseColor("#ff824d"), Color.parseColor("#cd6e2e"), Color.parseColor("#ffae8d"), Color.parseColor("#ec8561"), Color.parseColor("#ef3100"), Color.parseColor("#a22010"), Color.parseColor("#ae6a2c"), Color.parseColor("#924b17"), Color.parseColor("#6c6056"), Color.parseColor("#442c22"), Color.parseColor("#381f13"), Color.parseColor("#2f2d2a"), Color.parseColor("#416531"), Color.parseColor("#91b810"), Color.parseColor("#b4de38"), Color.parseColor("#adffa0"), Color.parseColor("#adf4ec"), Color.parseColor("#99c4bd"), Color.parseColor("#70a49c"), Color.parseColor("#74e1ca"), Color.parseColor("#1bbbc8"), Color.parseColor("#4a7283"), Color.parseColor("#61477a"), Color.parseColor("#b884d1"), Color.parseColor("#e8c3f4"), Color.parseColor("#ffdfdc"), Color.parseColor("#faebdb"), Color.parseColor("#cc9d8d"), Color.parseColor("#eefab8")
    };
    int color_fondo_menu_texto = Color.parseColor("#d8d8d8");

    /**
     * Uses a caller-supplied full-screen root. The flip handle exists only when its drawable id is
     * greater than zero; otherwise flip stays null, and every later use checks for that. Every
     * handle starts GONE and at -1000,-1000 until a layer is selected.
     */
    public In_ViewPort(Activity actividad, final int id_drawable_aceptar, final int id_drawable_cerrar, final int id_drawable_rotar, final int id_drawable_flip, FrameLayout root_fullscreen, boolean multilinea) {
        super(actividad);
        this.multilinea = multilinea;
        this.actividad = actividad;
        // multilinea, actividad and the static root_fullscreen must be set before
        // incializarMenuTexto: it reads the first two, and the list loaders it calls read the
        // static root rather than their parameter.
        this.root_fullscreen = root_fullscreen;

        incializarMenuTexto(root_fullscreen);

        this.id_drawable_aceptar = id_drawable_aceptar;
        this.id_drawable_cerrar = id_drawable_cerrar;
        this.id_drawable_rotar = id_drawable_rotar;
        this.id_drawable_flip = id_drawable_flip;

        // The order vp then limbo puts limbo above the layers, because a FrameLayout draws later
        // children on top.
        vp = new ViewPort(actividad);
        this.addView(vp);
        limbo = new FrameLayout(this.actividad);
        this.addView(limbo);

        cerrar = new ImageView(this.actividad);
        cerrar.setImageResource(id_drawable_cerrar);
        limbo.addView(cerrar);

        rotar = new ImageView(this.actividad);
        rotar.setImageResource(id_drawable_rotar);
        limbo.addView(rotar);

        ok = new ImageView(this.actividad);
        ok.setImageResource(id_drawable_aceptar);
        limbo.addView(ok);

        if (id_drawable_flip > 0) {
            flip = new ImageView(this.actividad);
            flip.setImageResource(id_drawable_flip);
            limbo.addView(flip);
            flip.setVisibility(GONE);
            flip.setX(-1000);
            flip.setY(-1000);
        }

        cerrar.setVisibility(GONE);
        rotar.setVisibility(GONE);
        ok.setVisibility(GONE);

        cerrar.setX(-1000);
        cerrar.setY(-1000);
        rotar.setX(-1000);
        rotar.setY(-1000);
        ok.setX(-1000);
        ok.setY(-1000);

        // One-shot listener. It removes itself first so it runs once, then sizes the handles once
        // limbo has a measured size. The pre-JELLY_BEAN branch calls the older name of the removal
        // method.
        limbo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    limbo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    limbo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                int mMinValue = Math.min(limbo.getWidth(), limbo.getHeight());
                // Integer result of the percentage formula. For a 720x1280 limbo with tam_botones
                // 10, this gives 72.
                tam_final_botones = (int) (mMinValue * tam_botones / 100);

                cerrar.setLayoutParams(new FrameLayout.LayoutParams(tam_final_botones, tam_final_botones));
                rotar.setLayoutParams(new FrameLayout.LayoutParams(tam_final_botones, tam_final_botones));
                ok.setLayoutParams(new FrameLayout.LayoutParams(tam_final_botones, tam_final_botones));

                if (flip != null)
                    flip.setLayoutParams(new FrameLayout.LayoutParams(tam_final_botones, tam_final_botones));

                crearLayoutTexto();

            }
        });

        // Removes the selected layer from its canvas, clears the selection and hides the handles.
        // When eliminable is false, the click is ignored.
        cerrar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //Si, pues no se puede eliminar joder
                if (!eliminable)
                    return;

                if (layer_seleccionada != null) {
                    layer_seleccionada.remove();
                }
                layer_seleccionada = null;

                quitarBotonesSeleccionado();
            }
        });

        // Any touch on the confirm handle, whether down, move or up, deselects and is consumed.
        ok.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                desseleccionar();
                return true;
            }
        });

        // The rotate handle hands every touch event to rotarTouch, which returns false when
        // nothing is selected or on ACTION_UP.
        rotar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return rotarTouch(event);
            }
        });

        if (flip != null) {
            flip.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    voltear();
                }
            });
        }

    }

    /**
     * Creates its own full-screen root over the activity content. flip is created with no image,
     * so it is non-null and gets positioned and shown by the handle code while drawing nothing.
     * This constructor also registers with the keyboard provider.
     */
    public In_ViewPort(Activity actividad, final int id_drawable_aceptar, final int id_drawable_cerrar, final int id_drawable_rotar, boolean multilinea) {
        super(actividad);

        this.multilinea = multilinea;
        this.actividad = actividad;
        this.root_fullscreen = new FrameLayout(this.actividad);
        // addContentView places the new root over the activity's existing content at full width
        // and height.
        this.actividad.addContentView(root_fullscreen, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));


        incializarMenuTexto(root_fullscreen);

        this.id_drawable_aceptar = id_drawable_aceptar;
        this.id_drawable_cerrar = id_drawable_cerrar;
        this.id_drawable_rotar = id_drawable_rotar;

        vp = new ViewPort(actividad);
        this.addView(vp);
        limbo = new FrameLayout(this.actividad);
        this.addView(limbo);

        cerrar = new ImageView(this.actividad);
        cerrar.setImageResource(id_drawable_cerrar);
        limbo.addView(cerrar);

        rotar = new ImageView(this.actividad);
        rotar.setImageResource(id_drawable_rotar);
        limbo.addView(rotar);

        ok = new ImageView(this.actividad);
        ok.setImageResource(id_drawable_aceptar);
        limbo.addView(ok);

        flip = new ImageView(this.actividad);
        limbo.addView(flip);

        cerrar.setVisibility(GONE);
        rotar.setVisibility(GONE);
        ok.setVisibility(GONE);

        cerrar.setX(-1000);
        cerrar.setY(-1000);
        rotar.setX(-1000);
        rotar.setY(-1000);
        ok.setX(-1000);
        ok.setY(-1000);

        // Same one-shot handle sizing as the first constructor. flip is not given the computed
        // size here.
        limbo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    limbo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    limbo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                int mMinValue = Math.min(limbo.getWidth(), limbo.getHeight());
                tam_final_botones = (int) (mMinValue * tam_botones / 100);

                cerrar.setLayoutParams(new FrameLayout.LayoutParams(tam_final_botones, tam_final_botones));
                rotar.setLayoutParams(new FrameLayout.LayoutParams(tam_final_botones, tam_final_botones));
                ok.setLayoutParams(new FrameLayout.LayoutParams(tam_final_botones, tam_final_botones));

                crearLayoutTexto();

            }
        });

        cerrar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //Si, pues no se puede eliminar joder
                if (!eliminable)
                    return;

                if (layer_seleccionada != null)
                    layer_seleccionada.remove();
                layer_seleccionada = null;

                quitarBotonesSeleccionado();
            }
        });

        ok.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                desseleccionar();
                return true;
            }
        });

        rotar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return rotarTouch(event);
            }
        });

        // Registration waits for this view's first layout. It uses the static provider left by the
        // latest incializarMenuTexto that built a form, which can be an earlier instance's
        // provider when the form already existed.
        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                In_ViewPort.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                keyboardHeightProvider.setKeyboardHeightObserver(In_ViewPort.this);
            }
        });

    }

    /**
     * Variant without a close handle. eliminable is false, and cerrar has no image and is not
     * hidden, so the handle code still positions it while it draws nothing. setEliminable(true)
     * later gives it the static close drawable. multilinea keeps its default of false.
     */
    public In_ViewPort(Activity actividad, final int id_drawable_aceptar, final int id_drawable_rotar, FrameLayout rootFullscreen) {
        super(actividad);

        this.actividad = actividad;
        this.root_fullscreen = rootFullscreen;

        incializarMenuTexto(rootFullscreen);

        this.id_drawable_aceptar = id_drawable_aceptar;
        this.id_drawable_rotar = id_drawable_rotar;

        this.eliminable = false;
        vp = new ViewPort(actividad);
        this.addView(vp);
        limbo = new FrameLayout(this.actividad);
        this.addView(limbo);

        cerrar = new ImageView(this.actividad);
        limbo.addView(cerrar);

        rotar = new ImageView(this.actividad);
        rotar.setImageResource(id_drawable_rotar);
        limbo.addView(rotar);

        ok = new ImageView(this.actividad);
        ok.setImageResource(id_drawable_aceptar);
        limbo.addView(ok);

        flip = new ImageView(this.actividad);
        limbo.addView(flip);

        rotar.setVisibility(GONE);
        ok.setVisibility(GONE);

        rotar.setX(-1000);
        rotar.setY(-1000);
        ok.setX(-1000);
        ok.setY(-1000);

        limbo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    limbo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    limbo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                int mMinValue = Math.min(limbo.getWidth(), limbo.getHeight());
                tam_final_botones = (int) (mMinValue * tam_botones / 100);

                rotar.setLayoutParams(new FrameLayout.LayoutParams(tam_final_botones, tam_final_botones));
                ok.setLayoutParams(new FrameLayout.LayoutParams(tam_final_botones, tam_final_botones));

                crearLayoutTexto();

            }
        });

        ok.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                desseleccionar();
                return true;
            }
        });

        rotar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return rotarTouch(event);
            }
        });

    }

    /**
     * Builds the shared text form once per root. If the root already contains in_viewport_teclado,
     * the method returns at once and the static references from the earlier call stay in use. A
     * layout is inflated only into an empty root; a root with children must already contain every
     * id looked up below, or those lookups return null.
     */
    public void incializarMenuTexto(FrameLayout root_fullscreen) {
        boolean creado = root_fullscreen.findViewById(R.id.in_viewport_teclado) != null;
        if (creado) return;

        if (root_fullscreen.getChildCount() < 1) {
            if (multilinea)
                ((LayoutInflater) actividad.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.form_texto_largo, root_fullscreen);
            else
                ((LayoutInflater) actividad.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.form_texto, root_fullscreen);
        }

        // The alignment buttons exist only in the multi-line layout. Each one sets the alignment
        // of the shared input, and that alignment is later passed into the rendered bitmap.
        if (multilinea) {
            root_fullscreen.findViewById(R.id.alineamiento_izq).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    input.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                }
            });

            root_fullscreen.findViewById(R.id.alineamiento_der).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    input.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                }
            });

            root_fullscreen.findViewById(R.id.alineamiento_centrado).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    input.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                }
            });
        }

        // These static references point at this root's form from now on, for every instance.
        constraintLayout = root_fullscreen.findViewById(R.id.constraintLayout2);
        viewAbajo = root_fullscreen.findViewById(R.id.viewAbajo);
        father = root_fullscreen.findViewById(R.id.in_viewport_teclado);
        input = root_fullscreen.findViewById(R.id.input2);
        input.setTextColor(Color.BLACK);
        constraintTexto = root_fullscreen.findViewById(R.id.constraintTexto2);
        modalEffectTexto = root_fullscreen.findViewById(R.id.modalEffectTexto2);
        // INVISIBLE, unlike GONE, still takes part in layout, so the heights captured by the
        // listeners below are measured values.
        constraintLayout.setVisibility(View.INVISIBLE);

        keyboardHeightProvider = new KeyboardHeightProvider(actividad);
        // Focus drives the keyboard. Gaining focus requests it, and losing focus hides both the
        // keyboard and the form, which is how the modal tap and a closed keyboard dismiss the
        // form.
        input.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d("focusChange", "" + input.isFocused());

                if (input.isFocused()) showKeyboard(input);
                else {
                    closeKeyboard();
                    constraintLayout.setVisibility(GONE);
                }
            }
        });

        // Deferred with post so the provider starts after this setup pass, once father is in the
        // queue of the UI thread.
        father.post(new Runnable() {
            @Override
            public void run() {
                keyboardHeightProvider.start();
            }
        });

        // Captures the text box height once, for onKeyboardHeightChanged to restore.
        constraintTexto.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                constraintTexto.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                Log.d("height", "height " + constraintTexto.getHeight());
                heightInicial = constraintTexto.getHeight();
            }

        });

        // Captures father's full height once, as the baseline for fatherDiff.
        father.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                father.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                fatherHeight = father.getHeight();
            }

        });

        constraintTexto.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consume el click para que no llegue al fondo modal
            }
        });

        // Tapping the dimmed background hides the form. Clearing focus then runs the focus
        // listener, which closes the keyboard.
        modalEffectTexto.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                constraintLayout.setVisibility(GONE);
                input.clearFocus();
            }
        });

        // Empty input is ignored. Otherwise the text, colour, typeface and alignment are read now
        // and rendered asynchronously, and the callback builds the layer on vp_seleccionado.
        root_fullscreen.findViewById(R.id.aceptarTexto2).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (input.getText().length() < 1) return;

                String text = input.getText().toString();
                int color = input.getCurrentTextColor();
                Typeface tf = input.getTypeface();

                int alineamiento = input.getTextAlignment();
                getBitmapFromString(text, color, tf, actividad, alineamiento, new TextCreatorListener() {
                    @Override
                    public void onBitmapReady(Bitmap bitmap) {
                        // When editing an existing text layer, the old layer is removed and a new
                        // bitmap layer is added. The old matrix is then assigned before it is
                        // selected, so the replacement and its handles keep the old position,
                        // rotation and scale.
                        if (vp_seleccionado.layer_seleccionada instanceof LayerTexto) {
                            Matrix oldMatrix = vp_seleccionado.layer_seleccionada.matrix;

                            vp_seleccionado.removeLayer(vp_seleccionado.layer_seleccionada);

                            // The raw text is passed as the customId argument, together with the
                            // input's current typeface, colour and alignment.
                            Layer l = vp_seleccionado.addLayerTexto(actividad, bitmap, input.getText().toString(), input.getTypeface(), input.getCurrentTextColor(), input.getTextAlignment());
                            l.matrix = oldMatrix;
                            vp_seleccionado.seleccionar(l);

                        } else {
                            Layer l = vp_seleccionado.addLayerTexto(actividad, bitmap, input.getText().toString(), input.getTypeface(), input.getCurrentTextColor(), input.getTextAlignment());
                            vp_seleccionado.seleccionar(l);
                        }

                        // Resets the input to empty black text for the next entry. Its background
                        // colour is left as it was.
                        input.setText("");
                        input.setTextColor(Color.parseColor("#000000"));
                        closeKeyboard();
                    }
                });
            }
        });

        // Both loaders look up the recyclers in the static root_fullscreen, which the constructors
        // set before this call.
        loadColores();

        inicializarListaFuentes();
    }

    /**
     * Walks vp's layers in index order and collects the font, text, matrix and colour of each
     * LayerTexto. Other layer types are skipped, and the list is empty when there are no text
     * layers.
     */
    public ArrayList<LayerTextoInfo> getInfoLayersTexto() {
        ArrayList<LayerTextoInfo> infos = new ArrayList<>();
        for (int i = 0; i < vp.getNumLayers(); i++) {
            Layer l = vp.getLayerAt(i);
            if (l instanceof LayerTexto) {
                LayerTexto lt = (LayerTexto) l;
                Matrix matrix = lt.getMatrix();
                String texto = lt.getTexto();
                int color = lt.getColor();
                Typeface fuente = lt.getFuente();
                infos.add(new LayerTextoInfo(fuente, texto, matrix, color));
            }
        }
        return infos;
    }

    /**
     * Renders text to a bitmap by attaching a throwaway TextView to the static root and capturing
     * it after layout. The holder FrameLayout is ten times the root's width, for example 10800 px
     * for a 1080 px root, so a WRAP_CONTENT TextView can grow far wider than the screen before it
     * wraps. The listener gets the bitmap later, during the next layout pass, not before this
     * method returns.
     */
    public static void getBitmapFromString(String text, int color, Typeface textType, Activity actividad, int alineamiento, TextCreatorListener tcl) {

        FrameLayout fl = new FrameLayout(actividad);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(root_fullscreen.getWidth() * 10, root_fullscreen.getHeight());
        fl.setLayoutParams(lp);
        TextView tv = new TextView(actividad);
        root_fullscreen.addView(fl);
        fl.addView(tv);

        tv.setText(text);
        tv.setTextColor(color);
        tv.setTypeface(textType);
        // A nearly transparent background gives the view a background drawable, so
        // getBitmapFromView paints that drawable instead of filling with white, and the area
        // around the glyphs stays almost transparent.
        tv.setBackgroundColor(Color.argb(1, 255, 255, 255));
        tv.setTextAlignment(alineamiento);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(layoutParams);
        tv.setTextSize(actividad.getResources().getDimension(R.dimen.tam30));

        // The anonymous listener gets tv, fl and tcl through setParams. It removes itself first,
        // so it fires once. A zero-size view gives a null bitmap: the holder is removed and the
        // callback is never called. Otherwise the callback runs first and the holder is removed
        // afterwards.
        tv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            TextView tv;
            FrameLayout fl;
            TextCreatorListener tcl;

            @Override
            public void onGlobalLayout() {
                tv.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                Bitmap bitmap = getBitmapFromView(tv);
                if (bitmap == null) {
                    FrameLayout parent = (FrameLayout) fl.getParent();
                    parent.removeView(fl);
                    return;
                }
                if (tcl != null)
                    tcl.onBitmapReady(bitmap);

                FrameLayout parent = (FrameLayout) fl.getParent();
                parent.removeView(fl);
            }

            public ViewTreeObserver.OnGlobalLayoutListener setParams(TextView tv, FrameLayout fl, TextCreatorListener tcl) {
                this.fl = fl;
                this.tv = tv;
                this.tcl = tcl;
                return this;
            }
        }.setParams(tv, fl, tcl));
    }

    /**
     * Sizes the spacer viewAbajo below the text box. Example with the initial state, no father
     * resize (fatherDiff 0) and height 800: heightPlus is 0, so the else branch gives 800. After
     * one report of -100, heightPlus is 100 and rectificador is -100; then 800 with
     * fatherDiffPositive true gives 900, and with it false gives 800.
     */
    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {
        // height is the height of the keyboard right now
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout displayCutout = actividad.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if (displayCutout != null) {
                if (displayCutout.getBoundingRects().size() > 0) {
                    Log.v("key_info", "notch height in pixels=" + displayCutout.getBoundingRects().get(0).height());
                }
            }
        }
        // Positive when father has become shorter than its first measured height, negative when it
        // has grown.
        int fatherDiff = fatherHeight - father.getHeight();

        if (fatherDiff != 0) {
            if (fatherDiff > 0) fatherDiffPositive = true;
            else fatherDiffPositive = false;
        }

        if (height < 0) {
            heightPlus = Math.abs(height);
            rectificador = height;
        }

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) viewAbajo.getLayoutParams();
        if (fatherDiff >= 0 && heightPlus > 0 && fatherDiffPositive)
            params.height = height - fatherDiff + heightPlus;
        else params.height = height - fatherDiff + heightPlus + rectificador;
        viewAbajo.setLayoutParams(params);

        ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) constraintTexto.getLayoutParams();
        // Puts the text box back to its first-layout height and clears its top-to-top constraint,
        // so its other constraints decide where it sits.
        params2.height = heightInicial;
        params2.topToTop = ConstraintLayout.LayoutParams.UNSET;
        constraintTexto.setLayoutParams(params2);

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

        // A height of zero or less counts as the keyboard being closed: the form is hidden and
        // focus is dropped.
        if (height <= 0) {
            constraintLayout.setVisibility(GONE);
            input.clearFocus();
        }

    }

    /**
     * Rebuilds the static font list: fonts from assets first, then every typeface in the reflected
     * system font map. A null map or any reflection error is caught, which leaves only the asset
     * fonts. A new adapter is bound to the new list, so click positions match the list.
     */
    public void inicializarListaFuentes() {
        datasetFuentes = new ArrayList<Typeface>();

        for (int i = 0; i < fuentes_adicionales.size(); i++) {
            datasetFuentes.add(fuentes_adicionales.get(i));
        }

        try {
            Map<String, Typeface> mapa = getSSystemFontMap();
            for (Map.Entry<String, Typeface> entry : mapa.entrySet()) {
                datasetFuentes.add(entry.getValue());

            }
        } catch (Exception e) {
        }

        recyclerFuentes = root_fullscreen.findViewById(R.id.recyclerFuentesTextos2);
        recyclerFuentes.setLayoutManager(new LinearLayoutManager(actividad, LinearLayoutManager.HORIZONTAL, false));
        recyclerFuentes.setHasFixedSize(true);

        recyclerFuentes.addOnItemTouchListener(new RecyclerItemClickListener(actividad, recyclerFuentes, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // Applies the clicked font, then enables uniform autosize on the input.
                input.setTypeface(datasetFuentes.get(position));

                // Autosize runs from 10 to 24 sp in 2 sp steps.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                        input, 10, 24, 2, TypedValue.COMPLEX_UNIT_SP);

            }

            @Override
            public void onLongItemClick(View view, int position) {

            }
        }));

        adapterFuentes = new AdapterTextoHorizontal(datasetFuentes);
        recyclerFuentes.setAdapter(adapterFuentes);
    }

    /**
     * Loads the fixed swatch strings into the shared colour list and binds them to the colour
     * recycler in the static root.
     */
    private void loadColores() {

        String[] colores = {"#ffffff", "#dddddd", "#a8a8a8", "#686868", "#353535", "#000000", "#f1eedf", "#fff5c2", "#ffec8a", "#f3d952", "#f0cb0e", "#c7a700", "#f1e0cd", "#f1d3b4", "#f4c697", "#edab67", "#f69e44", "#f47b00", "#fce5e0", "#f8cac0", "#f6a695", "#f97f65", "#ff5f3d", "#e03a17", "#f5ccd3", "#f8b6c1", "#ed91a0", "#e16d80", "#e24a63", "#d12541", "#f3cbe3", "#eda5d0", "#d978b2", "#cc529b", "#b83684", "#a50666", "#decee4", "#d3b5de", "#b997c5", "#b07dc2", "#9454aa", "#712d89", "#d8d0e9", "#c1b4dd", "#a28fcc", "#7d62bb", "#5b3f9d", "#35235e", "#d0d9e9", "#b2c3e2", "#85a0d0", "#4b72b7", "#2a549e", "#1a315b", "#d0e9e5", "#b4ded7", "#84bab1", "#5c9c91", "#317f72", "#14564b", "#d1e9d0", "#b8e2b7", "#8bc789", "#60a55d", "#3b7c38", "#1d421c", "#ede7de", "#d4cdc2", "#bbaf9c", "#8b8070", "#675b4b", "#352e26"};
        // Refills the static colour list, so a new root does not add the colours again.
        datasetColores.clear();
        Collections.addAll(datasetColores, colores);

        recyclerColores = root_fullscreen.findViewById(R.id.recyclerColoresTextos2);
        recyclerColores.setLayoutManager(new LinearLayoutManager(actividad, LinearLayoutManager.HORIZONTAL, false));
        recyclerColores.setHasFixedSize(true);
        recyclerColores.addOnItemTouchListener(new RecyclerItemClickListener(actividad, recyclerColores, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                if (datasetColores.get(position).equals("#ffffff"))
                    input.setBackgroundColor(Color.parseColor("#000000"));
                else
                    input.setBackgroundColor(Color.parseColor("#FFFFFF"));

                // Sets the text colour, then cambiarFondoTexto chooses the input background from
                // how dark the picked colour is.
                int color = Color.parseColor(datasetColores.get(position));
                input.setTextColor(color);
                cambiarFondoTexto(color);
                Log.d("AdapterImagen-INFO", position + "");

            }

            @Override
            public void onLongItemClick(View view, int position) {

            }
        }));
        adapterColores = new AdapterColorHorizontal(datasetColores);
        recyclerColores.setAdapter(adapterColores);

    }

    /**
     * Contrast backing for the input: colours that isColorDark accepts get a white background, and
     * the rest get gray.
     */
    public void cambiarFondoTexto(int color) {
        if (isColorDark(color)) {
            input.setBackgroundColor(Color.WHITE);
        } else {
            input.setBackgroundColor(Color.GRAY);
        }
    }

    public void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) actividad.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Hides the keyboard using father's window token, so it works whichever view currently has
        // focus in that window.
        imm.hideSoftInputFromWindow(father.getWindowToken(), 0);
    }

    public void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Empties the canvas in one step by discarding vp and creating a fresh ViewPort with the given
     * activity as its context, instead of removing layers one by one.
     */
    public void vaciar(Activity actividad) {
        desseleccionar();
        this.removeView(vp);

        // Index 0 keeps the new layers under limbo's handle buttons.
        vp = new ViewPort(actividad);
        this.addView(vp, 0);
    }

    /**
     * Collects text layers first and removes them in a second loop, so removals cannot shift
     * indexes during the scan. Only vp's selection is cleared; this view's handles are left as
     * they are.
     */
    public void vaciarTextos(Activity actividad) {
        vp.desseleccionar();

        int num = this.getNumLayers();
        ArrayList<Layer> removed = new ArrayList<>();
        for (int i = 0; i < num; i++) {
            Layer l = this.getLayerAt(i);

            if (l instanceof LayerTexto)
                removed.add(l);
        }

        for (int i = 0; i < removed.size(); i++) {
            this.removeLayer(removed.get(i));
        }
    }

    public void setBloqueado(boolean bloqueado) {
        this.bloqueado = bloqueado;
    }

    public boolean getBloqueado() {
        return this.bloqueado;
    }

    private boolean isColorDark(int color) {
        // Perceived brightness with weights 0.299, 0.587 and 0.114. White (255,255,255) gives
        // darkness 0 and is not dark; (221,221,221) gives about 0.133 and counts as dark. Only
        // brightness above about 239.7 of 255 counts as light.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return !(darkness < 0.06); //No será oscuro si el contraste es muy poco
    }

    /**
     * Draws a view into a new ARGB_8888 bitmap of its current size. It returns null when either
     * side is zero or less, which happens before layout. With no background drawable, the bitmap
     * is first filled with white.
     */
    private static Bitmap getBitmapFromView(View v) {

        if (v.getWidth() <= 0 || v.getHeight() <= 0)
            return null;

        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(bmp);
        Drawable bgDrawable = v.getBackground();
        if (bgDrawable != null) bgDrawable.draw(c);
        else c.drawColor(Color.WHITE);

        v.draw(c);

        return bmp;
    }

    /**
     * Reads Typeface's hidden field sSystemFontMap through reflection and logs each entry. It
     * returns null when the field is missing or cannot be read, and errors are printed, not
     * thrown.
     */
    private Map<String, Typeface> getSSystemFontMap() {
        Map<String, Typeface> systemFontMap = null;
        try {
            Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            Field field = Typeface.class.getDeclaredField("sSystemFontMap");
            field.setAccessible(true);
            try {
                systemFontMap = (Map<String, Typeface>) field.get(typeface);
                for (Map.Entry<String, Typeface> entry1 : systemFontMap.entrySet()) {
                    Log.d("FontMap", entry1.getKey() + " ---> " + entry1.getValue() + "\n");
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return systemFontMap;
    }

    /**
     * Stores the resource and, when ll_colores exists, rebuilds one swatch per available colour. A
     * resource id greater than zero is decoded and tinted with MULTIPLY; otherwise a rounded
     * colour block is used. Sizes come from limbo: at 1080 px wide, the margins are 1080/75 = 14
     * px (integer division) and the corner radius is 10 px.
     */
    public void texto_setResourceBGColores(int resource_colores_bg) {
        this.drawable_fondo_colores = resource_colores_bg;

        if (ll_colores == null) return;

        ll_colores.removeAllViews();

        for (int i = 0; i < colores_texto_disponibles.length; i++) {
            ImageView iv = new ImageView(this.getContext());
            int color = colores_texto_disponibles[i];
            if (drawable_fondo_colores > 0) {

                Bitmap mutableBitmap = BitmapFactory.decodeResource(getResources(), drawable_fondo_colores);
                BitmapDrawable drawable = new BitmapDrawable(getResources(), mutableBitmap);
                drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                lp.setMargins(limbo.getWidth() / 75, limbo.getWidth() / 75, limbo.getWidth() / 75, limbo.getWidth() / 75);
                iv.setLayoutParams(lp);

                iv.setImageDrawable(drawable);

            } else {
                GradientDrawable drawable = new GradientDrawable();
                drawable.setCornerRadius(limbo.getWidth() / 100);
                drawable.setColor(color);
                iv.setBackground(drawable);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (limbo.getHeight() * 0.09f), LinearLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(limbo.getWidth() / 75, limbo.getWidth() / 75, limbo.getWidth() / 75, limbo.getWidth() / 75);
                iv.setLayoutParams(params);

            }
            ll_colores.addView(iv);

            // Each listener stores its own colour through setColor, so a click applies that
            // swatch's colour to edittext and sets a white or gray background by darkness.
            iv.setOnClickListener(new OnClickListener() {
                int color_id;

                @Override
                public void onClick(View v) {
                    edittext.setTextColor(color_id);
                    if (isColorDark(color_id)) {
                        edittext.setBackgroundColor(Color.parseColor("#ffffff"));
                    } else {
                        edittext.setBackgroundColor(Color.parseColor("#aaaaaa"));
                    }
                }

                public View.OnClickListener setColor(int color) {
                    this.color_id = color;
                    return this;
                }
            }.setColor(color));
        }
    }

    /**
     * Stores the container. When ll_texto exists, it is moved out of its current parent into the
     * container at 0,0. Any exception is logged, not rethrown.
     */
    public void texto_setContenedorForm(FrameLayout form_texto) {
        try {
            this.padre_form_texto = form_texto;
            //Recrear
            if (this.ll_texto != null) {

                ViewGroup vg = (ViewGroup) ll_texto.getParent();
                vg.removeView(ll_texto);
                ll_texto.setX(0);
                ll_texto.setY(0);
                padre_form_texto.addView(ll_texto);
            }
        } catch (Exception e) {
            Log.e("", "aaa: " + e.toString());
        }
    }

    /**
     * Makes this instance the target for accepted text, clears its selection, and always shows the
     * form. Requesting focus lets the focus listener bring up the keyboard.
     */
    public void texto_mostrarOcultar() {
        vp_texto = this;
        vp_seleccionado = this;
        this.desseleccionar();

        constraintLayout.setVisibility(View.VISIBLE);
        input.requestFocus();
    }

    /**
     * False when ll_texto is null. It does not look at the shared form's visibility.
     */
    public boolean texto_isVisible() {
        if (ll_texto == null) return false;

        return (ll_texto.getVisibility() == VISIBLE);
    }

    /**
     * Stays registered on limbo's layout passes until boton_aceptar exists, then sets the image
     * once and removes itself. The resource goes through setResource because the listener object
     * holds its own copy.
     */
    public void texto_setResourceAceptar(final int resource) {
        limbo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            int resource_aceptar;

            @Override
            public void onGlobalLayout() {
                if (boton_aceptar != null) {
                    limbo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    boton_aceptar.setImageResource(resource_aceptar);
                }

            }

            public ViewTreeObserver.OnGlobalLayoutListener setResource(int res_aceptar) {
                this.resource_aceptar = res_aceptar;
                return this;
            }

        }.setResource(resource));
    }

    /**
     * This listener never removes itself, so the background resource is reapplied on every layout
     * pass of limbo while contenedor_texto is non-null.
     */
    public void texto_setBackgroundResource(final int resid) {
        limbo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            int resid;

            @Override
            public void onGlobalLayout() {
                if (contenedor_texto != null) {
                    contenedor_texto.setBackgroundResource(resid);
                }

            }

            public ViewTreeObserver.OnGlobalLayoutListener setResID(int resid) {
                this.resid = resid;
                return this;
            }

        }.setResID(resid));
    }

    /**
     * Like the resource variant, it reapplies the colour on every layout pass of limbo and keeps a
     * copy of the value in the listener.
     */
    public void texto_setBackgroundColor(final int color) {
        limbo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            int color;

            @Override
            public void onGlobalLayout() {
                if (contenedor_texto != null) {
                    contenedor_texto.setBackgroundColor(color);
                }

            }

            public ViewTreeObserver.OnGlobalLayoutListener setColor(int color) {
                this.color = color;
                return this;
            }

        }.setColor(color));
    }

    /**
     * Loads a font from the app assets by path, adds it to the static list, and rebuilds the
     * recycler so the font appears ahead of the system fonts.
     */
    public void texto_addTipografia(String path) {
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), path);
        fuentes_adicionales.add(tf);
        inicializarListaFuentes();
    }

    /**
     * Waits for ll_tipografias to exist, then inserts an "Aa" preview at index 0 and removes the
     * listener. The preview is 9% of limbo's height wide, and its text size in pixels is limbo's
     * width / 20, which is 54 px for a 1080 px limbo.
     */
    public void texto_addTipografia(final Typeface tf) {
        limbo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            Typeface tf;

            @Override
            public void onGlobalLayout() {
                if (ll_tipografias != null) {
                    limbo.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    TextView tv = new TextView(getContext());
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setCornerRadius(limbo.getWidth() / 100);
                    drawable.setColor(Color.WHITE);
                    tv.setBackground(drawable);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (limbo.getHeight() * 0.09f), LinearLayout.LayoutParams.MATCH_PARENT);

                    params.gravity = Gravity.CENTER;
                    tv.setSingleLine();

                    params.setMargins(limbo.getWidth() / 75, limbo.getWidth() / 75, limbo.getWidth() / 75, limbo.getWidth() / 75);
                    tv.setGravity(Gravity.CENTER);
                    tv.setLayoutParams(params);
                    tv.setText("Aa");
                    tv.setTypeface(tf);
                    tv.setTextColor(Color.BLACK);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, limbo.getWidth() / 20);


                    ll_tipografias.addView(tv, 0);

                    tv.setOnClickListener(new OnClickListener() {
                        Typeface tipografia;

                        @Override
                        public void onClick(View v) {
                            edittext.setTypeface(tipografia);
                        }

                        public View.OnClickListener setTipografia(Typeface tipografia) {
                            this.tipografia = tipografia;
                            return this;
                        }
                    }.setTipografia(tf));
                }

            }

            public ViewTreeObserver.OnGlobalLayoutListener setTypeface(Typeface tf) {
                this.tf = tf;
                return this;
            }

        }.setTypeface(tf));
    }


    /**
     * Clears both selection records, this view's and vp's, hides the handles and the optional text
     * panel, then redraws both views through the overridden invalidate.
     */
    public void desseleccionar() {
        layer_seleccionada = null;
        vp.desseleccionar();
        quitarBotonesSeleccionado();
        if (ll_texto != null)
            this.ll_texto.setVisibility(GONE);
        invalidate();
    }

    /**
     * Places handles on mapped bitmap corners: close at the matrix translation (the image origin),
     * rotate at the bottom-right, confirm at the top-right and flip at the bottom-left. Each is
     * shifted by half the handle size so it is centred on its corner; with 108 px handles, the
     * shift is 54 px.
     */
    public void actualizarBotonesSeleccionado() {
        if (layer_seleccionada == null) return;

        Matrix matrix = layer_seleccionada.matrix;

        float[] valores = new float[9];
        matrix.getValues(valores);

        // Close is shown only for deletable layers. For undeleteable layers it stays where
        // quitarBotonesSeleccionado left it.
        if (!layer_seleccionada.undeleteable) {
            cerrar.setVisibility(VISIBLE);
            cerrar.setX(valores[Matrix.MTRANS_X] - tam_final_botones / 2);
            cerrar.setY(valores[Matrix.MTRANS_Y] - tam_final_botones / 2);
        }

        //Calculamos posicion segun la escala
        float[] pto = new float[]{layer_seleccionada.bitmap.getWidth(), layer_seleccionada.bitmap.getHeight()};
        float[] pto2 = new float[]{0, 0};
        float[] pto4 = new float[]{layer_seleccionada.bitmap.getWidth(), 0};
        float[] pto5 = new float[]{0, layer_seleccionada.bitmap.getHeight()};
        matrix.mapPoints(pto2, pto);
        matrix.mapPoints(pto4, pto4);
        matrix.mapPoints(pto5, pto5);

        rotar.setVisibility(VISIBLE);
        rotar.setX(pto2[0] - tam_final_botones / 2);
        rotar.setY(pto2[1] - tam_final_botones / 2);
        ok.setVisibility(VISIBLE);
        ok.setX(pto4[0] - tam_final_botones / 2);
        ok.setY(pto4[1] - tam_final_botones / 2);
        if (flip != null) {
            flip.setVisibility(VISIBLE);
            flip.setX(pto5[0] - tam_final_botones / 2);
            flip.setY(pto5[1] - tam_final_botones / 2);
        }

        Log.d("", "aaa: " + valores[0] + " " + valores[1] + " " + valores[2] + " " + valores[3] + " " + valores[4] + " " + valores[5] + " " + valores[6] + " " + valores[7] + " " + valores[8]);

    }

    /**
     * Rotates and scales the selected layer's matrix around the centre captured at ACTION_DOWN.
     * Raw screen coordinates minus limbo's screen position give coordinates in limbo's space, the
     * same space as the mapped layer points. Handles follow the finger's raw delta rather than
     * being recomputed from the matrix.
     */
    private boolean rotarTouch(MotionEvent event) {

        if (layer_seleccionada == null) return false;

        Matrix matrix = layer_seleccionada.matrix;

        float[] valores = new float[9];
        matrix.getValues(valores);

        int[] location = new int[2];
        limbo.getLocationOnScreen(location);


        float xr = event.getRawX() - location[0];
        float yr = event.getRawY() - location[1];


        // Captures everything the moves need: the mapped centre, the starting handle positions,
        // the starting rotation and the touch angle and distance from the centre. At down the
        // finger delta is zero, so the handles do not move.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            //Calculamos Centro de la imagen
            float[] mat = new float[]{layer_seleccionada.bitmap.getWidth() / 2, layer_seleccionada.bitmap.getHeight() / 2};
            matrix.mapPoints(punto_central, mat);

            //Calculamos Punto del boton de esquina
            float[] mat2 = new float[]{layer_seleccionada.bitmap.getWidth(), layer_seleccionada.bitmap.getHeight()};
            matrix.mapPoints(punto_esquina, mat2);

            //Aplicamos teorema de Pitagoras para obtener distancia
            distancia_centro = Math.sqrt(Math.pow(punto_central[0] - punto_esquina[0], 2) + Math.pow(punto_central[1] - punto_esquina[1], 2));

            punto_inicial[0] = event.getRawX();
            punto_inicial[1] = event.getRawY();

            pos_inicial_boton[0] = rotar.getX();
            pos_inicial_boton[1] = rotar.getY();
            pos_inicial_boton2[0] = ok.getX();
            pos_inicial_boton2[1] = ok.getY();
            if (flip != null) {
                pos_inicial_boton3[0] = flip.getX();
                pos_inicial_boton3[1] = flip.getY();
            }

            grados_iniciales = getAngle(layer_seleccionada.matrix) * -1;


            float dx = event.getRawX() - punto_inicial[0];
            float dy = event.getRawY() - punto_inicial[1];

            rotar.setX(pos_inicial_boton[0] + dx);
            rotar.setY(pos_inicial_boton[1] + dy);
            ok.setX(pos_inicial_boton2[0] + dx);
            ok.setY(pos_inicial_boton2[1] + dy);
            if (flip != null) {
                flip.setX(pos_inicial_boton3[0] + dx);
                flip.setY(pos_inicial_boton3[1] + dy);
            }


            double x = (xr - punto_central[0]);
            double y = (yr - punto_central[1]);
            grados_iniciales_evento = Math.toDegrees(Math.atan2(y, x));


            rotacion_inicial = getAngle(layer_seleccionada.matrix) * -1;
            separacion_anterior = Math.sqrt(Math.pow(punto_central[0] - xr, 2) + Math.pow(punto_central[1] - yr, 2));
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

            float dx = event.getRawX() - punto_inicial[0];
            float dy = event.getRawY() - punto_inicial[1];

            rotar.setX(pos_inicial_boton[0] + dx);
            rotar.setY(pos_inicial_boton[1] + dy);
            ok.setX(pos_inicial_boton2[0] + dx);
            ok.setY(pos_inicial_boton2[1] + dy);
            if (flip != null) {
                flip.setX(pos_inicial_boton3[0] + dx);
                flip.setY(pos_inicial_boton3[1] + dy);
            }


            double x = (xr - punto_central[0]);
            double y = (yr - punto_central[1]);

            double grados_evento = Math.toDegrees(Math.atan2(y, x));
            double rotacion_actual = getAngle(layer_seleccionada.matrix);

            // getAngle returns minus the current rotation, so postRotate by (sweep - current +
            // start) gives a rotation of start + sweep. For a start of 30 degrees and a finger
            // that has swept 20 degrees, the layer ends at 50 degrees, no matter how many moves
            // came between.
            double angulo = grados_evento - grados_iniciales_evento + rotacion_actual;

            matrix.postRotate((float) (angulo + rotacion_inicial), punto_central[0], punto_central[1]);

            //Calculamos scale:
            double separacion = Math.sqrt(Math.pow(punto_central[0] - xr, 2) + Math.pow(punto_central[1] - yr, 2));
            // Scale factor for this move only. A distance growing from 200 to 220 px scales by 1.1
            // about the centre, and the next move compares against 220.
            float mat = (float) (separacion / separacion_anterior);
            separacion_anterior = separacion;

            matrix.postScale(mat, mat, punto_central[0], punto_central[1]);

            vp.invalidate();

        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Returning false on ACTION_UP leaves the handles where the finger left them. Other
            // actions, such as cancel, return true.
            return false;
        }

        return true;
    }


    public void setSeleccionable(boolean seleccionable) {
        this.seleccionable = seleccionable;
    }

    public void setEliminable(boolean eliminable) {
        this.eliminable = eliminable;
        // The close image is cleared when deletion is turned off and shown again when it is on.
        if (eliminable) cerrar.setImageResource(id_drawable_cerrar);
        else cerrar.setImageDrawable(null);
    }

    /**
     * Main selection entry point. It hides the handles, makes this instance the text target,
     * clears the previous layer's selected look, and notifies the listener with the new layer,
     * which may be null. It then stores the layer, marks it with the static colours and places the
     * handles. A null layer leaves the selection empty and the handles hidden.
     */
    public void onDoubleTapListener(Layer layer_seleccionada) {
        if (!seleccionable) return; //Si no es seleccionable return

        this.quitarBotonesSeleccionado();

        vp_seleccionado = this;

        if (this.layer_seleccionada != null) {
            this.layer_seleccionada.desSeleccionar2();
            this.layer_seleccionada.desSeleccionar2();

            vp.postInvalidate();
        }

        // The listener runs before this.layer_seleccionada changes, so during the callback the
        // field still holds the previous layer.
        if (onLayerSelected != null) onLayerSelected.onLayerSelected(layer_seleccionada);
        this.layer_seleccionada = layer_seleccionada;

        if (layer_seleccionada != null) {
            // A LayerTexto is cast so its own seleccionar is called; other layers use Layer's
            // version with the same arguments.
            if (layer_seleccionada instanceof LayerTexto)
                ((LayerTexto) layer_seleccionada).seleccionar(In_ViewPort.color_fondo, 5f, In_ViewPort.color_linea);
            else
                layer_seleccionada.seleccionar(In_ViewPort.color_fondo, 5f, In_ViewPort.color_linea);
        }
        actualizarBotonesSeleccionado();
    }

    public Layer getLayerAt(int i) {
        return vp.getLayerAt(i);
    }

    public int getNumLayers() {
        return vp.getNumLayers();
    }

    public boolean isLayerSelected(Layer l) {
        return vp.isLayerSelected(l);
    }

    /**
     * Returns vp's selection field, not this view's layer_seleccionada.
     */
    public Layer getLayerSeleccionada() {
        return vp.layer_seleccionada;
    }

    public void setOnLayerSelected(OnLayerSelected onLayerSelected) {
        this.onLayerSelected = onLayerSelected;
    }

    /**
     * Angle in whole degrees from atan2(MSKEW_X, MSCALE_X). For a rotation of 30 degrees these
     * entries are -sin and cos times the scale, so the result is -30 whatever the uniform scale,
     * which is why callers negate it.
     */
    private double getAngle(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);

        float rAngle = Math.round(Math.atan2(values[Matrix.MSKEW_X], values[Matrix.MSCALE_X]) * (180 / Math.PI));

        return (rAngle);
    }

    /**
     * Hides every handle and parks them at -100, outside limbo's visible area.
     */
    public void quitarBotonesSeleccionado() {
        cerrar.setVisibility(GONE);
        rotar.setVisibility(GONE);
        ok.setVisibility(GONE);
        if (flip != null)
            flip.setVisibility(GONE);

        cerrar.setY(-100);
        cerrar.setX(-100);

        rotar.setY(-100);
        rotar.setY(-100);
        ok.setX(-100);
        ok.setY(-100);
        if (flip != null) {
            flip.setX(-100);
            flip.setY(-100);
        }
    }

    public void setLayerSeleccionada(Layer layer) {
        vp.setLayerSeleccionada(layer);
    }

    public void setBringLayersToFront(Boolean bringLayersToFront) {
        vp.setBringLayersToFront(bringLayersToFront);
    }

    public void voltear() {
        vp.voltear();
    }

    /**
     * The addLayer family forwards to vp unchanged and returns vp's new layer. None of these
     * methods selects the layer; callers use seleccionar for that.
     */
    public Layer addLayer(Context context, Bitmap bitmap, int codigo, int codigo_layer) {
        return vp.addLayer( context, bitmap, codigo, codigo_layer);
    }

    public Layer addLayerUndeleteable(Context context, Bitmap bitmap, int codigo, int codigo_layer) {
        return vp.addLayerUndeleteable( context, bitmap, codigo, codigo_layer);
    }

    public Layer addLayer(Context context, Bitmap bitmap, int codigo, int codigo_layer, String obj_id) {
        return vp.addLayer( context, bitmap, codigo, codigo_layer,  obj_id);
    }

    public Layer addLayer(Context context, Bitmap bitmap, String str) {
        return vp.addLayer( context, bitmap, str);
    }

    public Layer addLayer(Context context, Bitmap bitmap, int cell_id, int cell_width, int cell_height) {
        return vp.addLayer( context, bitmap, cell_id, cell_width, cell_height);
    }

    public Layer addSavedLayerSticker(Context context, Bitmap bitmap, int codigo, int codigo_layer, float[] matrix, int CUSTOM_ID) {
        return vp.addSavedLayerSticker( context, bitmap, codigo, codigo_layer, matrix, CUSTOM_ID);
    }

    public Layer addSavedLayerPhoto(Context context, Bitmap bitmap, int codigo, int codigo_layer, float[] matrix, String CUSTOM_STRING) {
        return vp.addSavedLayerPhoto( context, bitmap, codigo, codigo_layer, matrix, CUSTOM_STRING);
    }

    public Layer addSavedLayerText(Context context, Bitmap bitmap, float[] matrix, String custom_id) {
        return vp.addSavedLayerText( context, bitmap, matrix, custom_id);
    }

    public Layer addLayer(Context context, Bitmap bitmap, int cell_id, int column, int row, int topSpace) {
        return vp.addLayer( context, bitmap, cell_id, column, row, topSpace);
    }

    public Layer addLayerFullScreen(Context context, Bitmap bitmap) {
        return vp.addLayerFullScreen( context, bitmap);
    }

    public Layer addLayerFillCenter(Context context, Bitmap bitmap, ViewGroup viewGroup) {
        return vp.addLayerFillCenter( context, bitmap, viewGroup);
    }

    public Layer addLayer(Context context, Bitmap bitmap) {
        return vp.addLayer( context, bitmap);
    }

    public Layer addLayerTexto(Context context, Bitmap bitmap, String customId, Typeface typeface, int color, int aling) {
        return vp.addLayerTexto( context, bitmap, customId, typeface, color,aling);
    }

    public Layer addLayerTexto(Context context, Bitmap bitmap, String customId, Typeface typeface, int color, int aling, int celdaid, int column, int row, int topSpace) {
        return vp.addLayerTexto( context, bitmap, customId, typeface, color, aling, celdaid, column, row, topSpace);
    }

    public void removeLayer(Layer layer) {
        vp.removeLayer( layer);
    }

    /**
     * Both overrides forward to vp, so a redraw request on the frame also redraws the layer
     * canvas.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        vp.invalidate();
    }

    /**
     * Selects through onDoubleTapListener, so the seleccionable check applies, and returns the
     * same layer for chaining.
     */
    public Layer seleccionar(Layer layer) {
        this.onDoubleTapListener(layer);
        return layer;
    }

    @Override
    public void invalidate(int left, int top, int right, int bottom) {
        super.invalidate(left, top, right, bottom);
        vp.invalidate(left, top, right, bottom);
    }

    private void crearLayoutTexto() {
    }

    /**
     * Called at most once per getBitmapFromString call, during a layout pass, and only with a
     * non-null bitmap.
     */
    public interface TextCreatorListener {
        void onBitmapReady(Bitmap bitmap);
    }
}
