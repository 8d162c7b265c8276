/*
 * Captures a view as a bitmap, trims its fully transparent border, and writes it as a JPEG or PNG
 * into a folder named after the app under the public Pictures directory. The static guardar
 * overloads all lead to the six-argument one. That method covers the screen with an inflated
 * overlay and captures the view on the calling UI thread. It then crops, compresses and writes the
 * image on a new background thread. Afterwards, on the UI thread, it passes the file path to the
 * GuardadoCompletado callback, removes the overlay and shows a toast. compartir calls guardar and
 * opens a share chooser from that callback.
 */
package com.renvinia.create.cards.christmas;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GuardarImagen {

    Activity mContext;
    Bitmap imagenGuardar;
    String RUTA_FOTOS;
    View vistaGuardar;
    /**
     * Static, so calling setFondoBlanco on any instance changes the value for all of them.
     */
    static boolean fondoBlanco;
    GuardadoCompletado gc;
    Toast toastOK, toastKO;
    CharSequence textOK = "Saved", textKO = "Error";
    /**
     * Values for the extend argument of guardar; any value other than TYPE_PNG produces a JPEG
     * with a .jpg name.
     */
    public static final int TYPE_PNG = 0, TYPE_JPEG = 1;

    /**
     * RUTA_FOTOS is nombreDir under the external storage root, and mkdir creates only that last
     * folder level.
     */
    public GuardarImagen(Bitmap imagenGuardar, String nombreDir, Activity _c) {
        super();
        this.imagenGuardar = imagenGuardar;
        mContext = _c;
        RUTA_FOTOS = Environment.getExternalStorageDirectory().getPath() + "/" + nombreDir;
        File dir = new File(RUTA_FOTOS);
        if (!dir.exists())
            dir.mkdir();
    }

    public void setFondoBlanco(boolean fondoBlanco) {
        GuardarImagen.fondoBlanco = fondoBlanco;
    }

    public Bitmap getFinalBitmap() {
        return imagenGuardar;
    }

    public static void guardar(final View view, int id, Activity contexto, final GuardadoCompletado gc) {
        guardar(view, "", id, contexto, gc);
    }

    public static void guardar(final View view, String nombreSave, int id, Activity contexto,
                               final GuardadoCompletado gc) {
        // These overloads always save as JPEG.
        guardar(view, nombreSave, TYPE_JPEG, id, contexto, gc);
    }

    /**
     * Must be called on the UI thread, because it adds the overlay to the content root and reads
     * the view's drawing cache directly. id is the overlay's layout resource. The method returns
     * right after starting the worker thread, so the file may not exist yet when it returns.
     */
    public static void guardar(final View view, String nombreSave, int extend, int id, Activity contexto,
                               final GuardadoCompletado gc) {
        final ViewGroup root = contexto.findViewById(android.R.id.content);
        LayoutInflater inflater = (LayoutInflater) contexto
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // Overlay shown while the image is being saved
        final View viewGuardando = inflater.inflate(id, root, false);

        // Setting a click listener makes the overlay clickable, so it takes taps that would
        // otherwise reach the views beneath it during the save.
        viewGuardando.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
        // Returning false leaves the overlay's normal touch handling, including the click above,
        // to consume the event.
        viewGuardando.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        root.addView(viewGuardando);
        root.postInvalidate();
        // The view is captured here, on the UI thread that owns it. A failed capture stays null,
        // and the save below then takes its error path.
        Bitmap capturada = null;
        try {
            capturada = getBitmapFromView(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final Bitmap captura = capturada;

        // An anonymous Runnable cannot have a constructor, so sets copies the arguments into its
        // fields and returns this, letting the configured Runnable go straight to the Thread.
        new Thread(new Runnable() {
            int extend;
            String nombreSave;
            View viewGuardando;
            View vistaGuardar;
            GuardadoCompletado gc;

            public Runnable sets(int extend, String nombreSave, View viewGuardando, View vistaGuardar,
                                 GuardadoCompletado gc) {
                this.extend = extend;
                this.nombreSave = nombreSave;
                this.viewGuardando = viewGuardando;
                this.vistaGuardar = vistaGuardar;
                this.gc = gc;
                return this;
            }

            @Override
            public void run() {
                boolean error = false;
                try {
                    // cropBitmapTransparency returns null for a fully transparent view, and throws
                    // for a null capture. Either way the catch below takes the error path.
                    Bitmap bitmap = cropBitmapTransparency(captura);

                    Activity activity = (Activity) vistaGuardar.getContext();
                    String nombreCarpeta = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                            .getPath()
                            + "/"
                            + activity.getString(R.string.app_name);
                    File dir = new File(nombreCarpeta);
                    if (!dir.exists())
                        dir.mkdir();

                    // The image is encoded fully into memory before the file is opened. Quality 95
                    // only affects JPEG, since PNG is lossless and ignores it.
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    if (extend == TYPE_PNG) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 95, bytes);
                    } else {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, bytes);
                    }
                    // An empty nombreSave gives "saved_<millis>.jpg"; otherwise, e.g. "card" gives
                    // "card_1700000000123.jpg" (.png for TYPE_PNG). The millisecond suffix keeps
                    // names distinct for saves more than 1 ms apart.
                    String extension = extend == TYPE_PNG ? ".png" : ".jpg";
                    String ruta = nombreSave.equals("") ? nombreCarpeta + File.separator + "saved_"
                            + System.currentTimeMillis() + extension : nombreCarpeta + File.separator + nombreSave
                            + "_" + System.currentTimeMillis() + extension;

                    File f = new File(ruta);
                    f.createNewFile();
                    // try-with-resources closes the stream even when write throws, and the
                    // IOException then reaches the catch below.
                    try (FileOutputStream fo = new FileOutputStream(f)) {
                        fo.write(bytes.toByteArray());
                    }

                    // Asks the media scanner to index the new file so galleries can list it.
                    MediaScannerConnection.scanFile(activity, new String[]{ruta}, new String[]{extend == TYPE_PNG ? "image/png" : "image/jpg"},
                            new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {
                                }
                            });

                    // The callback receives the absolute file path on the UI thread. It is posted
                    // before the overlay-removal Runnable below, so it runs first.
                    if (gc != null)
                        activity.runOnUiThread(new Runnable() {
                            String res;

                            @Override
                            public void run() {
                                gc.guardadoCompletado(res);
                            }

                            public Runnable setRes(String res) {
                                this.res = res;
                                return this;
                            }

                            ;
                        }.setRes(ruta));

                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    error = true;
                }

                // Both branches remove the overlay from whatever parent it has before showing
                // their toast.
                if (!error)
                    ((Activity) viewGuardando.getContext()).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            ((ViewGroup) viewGuardando.getParent()).removeView(viewGuardando);
                            Toast.makeText(viewGuardando.getContext(), "Image Saved!",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                else
                    ((Activity) viewGuardando.getContext()).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            ((ViewGroup) viewGuardando.getParent()).removeView(viewGuardando);
                            Toast.makeText(viewGuardando.getContext(), "Error saving the image.",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
            }
        }.sets(extend, nombreSave, viewGuardando, view, gc)).start();
    }

    /**
     * Saves the view as JPEG, then opens a share chooser from the save callback, which already runs
     * on the UI thread. id is the layout resource inflated as the overlay, as in guardar.
     */
    public static void compartir(final View view, String nombreSave, int id, Activity contexto,
                                 final GuardadoCompletado gcFinal) {
        // The save callback builds the share Intent from the saved path; setActivity at the end
        // fills its fields, since an anonymous class has no constructor.
        guardar(view, nombreSave, id, contexto, new GuardadoCompletado() {
            GuardadoCompletado guardComp;
            Activity actividad;

            @Override
            public void guardadoCompletado(String ruta) {
                try {
                    Uri uri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        File file = new File(ruta);
                        uri = FileProvider.getUriForFile(
                                actividad,
                                "com.renvinia.create.cards.christmas.provider", file);
                    } else {
                        uri = Uri.parse("file://" + ruta);
                    }

                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/jpeg");
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    actividad.startActivity(Intent.createChooser(share, "Share"));

                    // gcFinal receives uri.getPath(), which for a content URI is the URI's path
                    // part, not the file path that guardar reported.
                    if (guardComp != null)
                        guardComp.guardadoCompletado(uri.getPath());
                } catch (Exception e) {
                    // Any failure here, such as a path outside the provider's configured roots,
                    // shows this toast, and gcFinal is not called.
                    actividad.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(actividad,
                                    "Error 47", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

            public GuardadoCompletado setActivity(Activity actividad,
                                                  GuardadoCompletado guardComp) {
                this.guardComp = guardComp;
                this.actividad = actividad;
                return this;
            }

            ;
        }.setActivity(contexto, gcFinal));
    }

    /**
     * Must run on the UI thread. Building the drawing cache renders the view off-screen, and
     * createBitmap runs before the cache is disabled. If getDrawingCache returns null,
     * createBitmap throws.
     */
    public static Bitmap getBitmapFromView(View v) {
        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache(true);
        Bitmap b = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);
        return b;
    }

    /**
     * Returns the smallest sub-bitmap that holds every pixel with nonzero alpha. The bounds start
     * inverted, so the first visible pixel sets all four. Example: in a 10x10 bitmap whose only
     * visible pixels are (2,3) and (5,7), minX is 2, maxX 5, minY 3 and maxY 7, giving a 4x5 crop
     * at (2,3). A null source throws at getWidth.
     */
    public static Bitmap cropBitmapTransparency(Bitmap sourceBitmap) {
        int minX = sourceBitmap.getWidth();
        int minY = sourceBitmap.getHeight();
        int maxX = -1;
        int maxY = -1;
        for (int y = 0; y < sourceBitmap.getHeight(); y++) {
            for (int x = 0; x < sourceBitmap.getWidth(); x++) {
                // getPixel returns ARGB. Shifting by 24 moves alpha to the low byte, and the mask
                // drops the sign bits copied in for alpha values of 128 or more.
                int alpha = (sourceBitmap.getPixel(x, y) >> 24) & 255;
                if (alpha > 0) // pixel is not 100% transparent
                {
                    if (x < minX)
                        minX = x;
                    if (x > maxX)
                        maxX = x;
                    if (y < minY)
                        minY = y;
                    if (y > maxY)
                        maxY = y;
                }
            }
        }
        // maxX stays -1 only when no pixel was visible, so this test catches the fully transparent
        // case.
        if ((maxX < minX) || (maxY < minY))
            return null; // Bitmap is entirely transparent

        // crop bitmap to non-transparent area and return:
        return Bitmap.createBitmap(sourceBitmap, minX, minY, (maxX - minX)
                + 1, (maxY - minY) + 1);
    }
}
