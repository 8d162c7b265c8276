package com.renvinia.create.cards.christmas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utilidad para cargar imágenes desde la galería o la cámara y devolver un bitmap redimensionado.
 */
public class CargarImagen {

    /**
     * Request code for the camera intent; every result handler checks it, while the gallery picker
     * always uses 0.
     */
    private final static int CAMERA_REQUEST = 1244;
    Modo decision;
    String fullFilename;
    String RUTA_FOTOS;
    String carpeta;
    Uri urimantenida;
    /**
     * Set to true whenever a result arrives with resultCode equal to requestCancel, whatever the
     * request code; nothing in this class sets it back to false.
     */
    boolean cargaCancelada = false;
    static Context ctx;
    Activity actividad;
    Fragment fragment;

    /**
     * Crea un cargador para Activity y lanza la acción automática según el modo indicado.
     *
     * @param actividad Activity que recibirá el onActivityResult.
     * @param decision Origen de la imagen.
     * @param carpeta Carpeta del almacenamiento externo donde se guardan las fotografías.
     */
    public CargarImagen(Activity actividad, Modo decision,String carpeta) {
        this.actividad = actividad;
        this.decision = decision;
        this.carpeta = carpeta;
        // Must run before launching: the camera methods build fullFilename from RUTA_FOTOS, which
        // is only assigned here.
        prepararLaCarga();
        // Any mode other than Camara or Galeria only prepares the folders and launches nothing.
        if (decision.equals(Modo.Camara)) {
            cargarDesdeCamara();
        }else if (decision.equals(Modo.Galeria)) {
            cargarDesdeGaleria();
        }
    }

    /**
     * Crea un cargador para Fragment y lanza la acción automática según el modo indicado.
     *
     * @param fragment Fragment que recibirá el onActivityResult.
     * @param decision Origen de la imagen.
     * @param carpeta Carpeta del almacenamiento externo donde se guardan las fotografías.
     */
    public CargarImagen(Fragment fragment, Modo decision,String carpeta) {
        this.fragment = fragment;
        this.decision = decision;
        this.carpeta = carpeta;
        prepararLaCarga();
        if (decision.equals(Modo.Camara)) {
            cargarDesdeCamaraFragment();
        }else if (decision.equals(Modo.Galeria)) {
            cargarDesdeGaleriaFragment();

        }
    }
    /**
     * Crea la carpeta de fotografías y su carpeta temporal si no existen.
     */
    public void prepararLaCarga() {
        // The temporary folder is a sibling, not a child: carpeta "fotos" gives "<external
        // root>/fotos" and "<external root>/fotos_temp".
        RUTA_FOTOS = Environment.getExternalStorageDirectory().getPath()+"/"+carpeta;
        File f2 = new File(RUTA_FOTOS);
        // mkdir creates one level only, so a carpeta whose parent folders do not exist is not
        // created.
        if (!f2.exists())
            f2.mkdir();
        File f1 =  new File(RUTA_FOTOS + "_temp");
        if (!f1.exists())
            f1.mkdir();


    }
    /**
     * Indica si el usuario canceló la carga de imagen.
     *
     * @return true si se canceló, false en caso contrario.
     */
    public boolean isCargaCancelada() {
        return cargaCancelada;
    }
    /**
     * Lanza el selector de imágenes de la galería.
     */
    public void cargarDesdeGaleria() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        // Request code 0 is what the result handlers treat as a gallery result.
        actividad.startActivityForResult(photoPickerIntent, 0);

    }

    /**
     * Abre la cámara y prepara un archivo temporal para almacenar la captura.
     */
    public void cargarDesdeCamara() {
        try {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // A millisecond-based name keeps successive captures in the _temp folder from
            // overwriting each other.
            String t = System.currentTimeMillis()+".jpg";
            fullFilename = RUTA_FOTOS+"_temp/"+t;
            File photo = new File(fullFilename);
            // The result handlers fall back to this Uri when a request-code-0 result arrives with
            // a null Intent. The camera branch rebuilds its Uri from fullFilename, so this
            // instance must be the one that receives the result.
            urimantenida = Uri.fromFile(photo);
            intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(photo));
            actividad.startActivityForResult(intent, CAMERA_REQUEST);
        } catch (Exception e) {
            try {
                Toast.makeText(ctx, e.toString(), Toast.LENGTH_LONG).show();
            } catch (Exception e1) {
                Toast.makeText(ctx, e1.toString(), Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Lanza la galería desde un Fragment.
     */
    public void cargarDesdeGaleriaFragment() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        fragment.startActivityForResult(photoPickerIntent, 0);
    }

    /**
     * Lanza la cámara desde un Fragment y prepara el archivo temporal.
     */
    public void cargarDesdeCamaraFragment() {
        // Same steps as cargarDesdeCamara, but the result is delivered to the Fragment.
        try {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            String t = System.currentTimeMillis()+".jpg";
            fullFilename = RUTA_FOTOS+"_temp/"+t;
            File photo = new File(fullFilename);
            urimantenida = Uri.fromFile(photo);
            intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(photo));
            fragment.startActivityForResult(intent, CAMERA_REQUEST);
        } catch (Exception e) {
            try {
                Toast.makeText(ctx, e.toString(), Toast.LENGTH_LONG).show();
            } catch (Exception e1) {
                Toast.makeText(ctx, e1.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Carga un bitmap desde una URI y aplica la orientación EXIF si está disponible.
     *
     * @param uri Uri de la imagen.
     * @param context Contexto para leer el contenido.
     * @return Bitmap cargado o null si falla.
     */
    public static Bitmap loadBitmap(Uri uri, Context context) {
        // Any failure, including reading EXIF from the file the Uri resolves to, returns null
        // rather than the unrotated bitmap.
        try {
            Bitmap bmp = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
            int orientation = resolveBitmapOrientation(uri, context);
            return applyOrientation(bmp, orientation);
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Carga un bitmap con tamaño máximo y orientación correcta.
     *
     * @param uri Uri de la imagen.
     * @param context Contexto para leer el contenido.
     * @param maximoAncho Anchura máxima permitida.
     * @param maximoAlto Altura máxima permitida.
     * @return Bitmap ajustado o el original si falla el escalado.
     */
    public static Bitmap loadBitmap(Uri uri, Context context, int maximoAncho,int maximoAlto) {
        Bitmap bmp=null;
        try {
            try {
                bmp = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
            }catch (Exception e){
                bmp= BitmapFactory.decodeFile(uri.getPath());
            }
            // Images are scaled and rotated only when both sides reach both limits. Smaller images
            // are returned as decoded, without EXIF rotation.
            if(bmp.getHeight()>=maximoAlto && bmp.getWidth()>=maximoAncho) {
                float aspectRatio = (float) bmp.getWidth() / (float) bmp.getHeight();

                // An image whose sides both equal the limits skips scaling and is only rotated.
                if(bmp.getHeight()>maximoAlto || bmp.getWidth() > maximoAncho){
                    if(bmp.getWidth()>bmp.getHeight()){
                        // Landscape keeps aspect ratio with the height set to the limit: 4000x3000
                        // with limits 1080x1080 gives 1440x1080. Portrait 3000x4000 takes the else
                        // branch and gives 1080x1440; square images also go there.
                        bmp = Bitmap.createScaledBitmap(bmp, (int)(maximoAlto*aspectRatio), maximoAlto, false);
                    }else{
                        bmp = Bitmap.createScaledBitmap(bmp, maximoAncho, (int)((float)maximoAncho/aspectRatio), false);
                    }
                }
                int orientation = resolveBitmapOrientation(uri, context);
                return applyOrientation(bmp, orientation);
            }else{
                return bmp;
            }
        }catch (Exception e){
            if(bmp!=null){
                return bmp;
            }else{
                return null;
            }
        }
    }
    /**
     * Two-pass decode. The first pass reads only the bounds; the second decodes with a
     * power-of-two inSampleSize. The stream is opened twice because the first pass consumes it.
     */
    private Bitmap decodeUri(Uri selectedImage,Context ctx,int tamanyoMaximo) throws IOException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (InputStream in = ctx.getContentResolver().openInputStream(selectedImage)) {
            BitmapFactory.decodeStream(in, null, o);
        }
        // Sampling stops before either side would drop below 1000 px. For 4000x3000: one halving
        // gives 2000x1500 (scale 2); the next would give 750 < 1000, so scale stays 2. If the
        // bounds are unknown (outWidth -1), the loop exits at once with scale 1.
        final int REQUIRED_SIZE = 1000;
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        // Reduce a la mitad mientras ambos lados sigan por encima del tamaño requerido
        while (true) {
            if (width_tmp / 2 < REQUIRED_SIZE
                    || height_tmp / 2 < REQUIRED_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        Bitmap bitmap;
        try (InputStream in = ctx.getContentResolver().openInputStream(selectedImage)) {
            bitmap = BitmapFactory.decodeStream(in, null, o2);
        }
        // An EXIF failure is logged and the unrotated bitmap is returned.
        try {
            int orientacion  = resolveBitmapOrientation(selectedImage,ctx);
            return applyOrientation(bitmap,orientacion);
        }catch(Exception e){e.printStackTrace();}
        return bitmap;
    }

    /**
     * A missing orientation tag reads as ORIENTATION_NORMAL, which applyOrientation returns
     * unchanged.
     */
    private static int resolveBitmapOrientation(File imgFile) throws IOException {
        ExifInterface exif = new ExifInterface(imgFile.getAbsolutePath());
        return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
    }
    private static int resolveBitmapOrientation(Uri photoURI,Context ctx) throws IOException {

        ExifInterface exif = new ExifInterface(getRealPathFromURI(ctx,photoURI));
        return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
    }
    /**
     * Handles only the three pure rotations. NORMAL, mirrored and transposed values return the
     * same instance. A 90 or 270 rotation swaps the sides: 4000x3000 becomes 3000x4000.
     */
    private static Bitmap applyOrientation(Bitmap bmp, int orientation) {
        int rotationAngle = 0;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotationAngle = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotationAngle = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotationAngle = 270;
                break;
            default:
                return bmp;
        }
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        Matrix mtx = new Matrix();
        mtx.postRotate(rotationAngle);
        return Bitmap.createBitmap(bmp, 0, 0, w, h, mtx, true);
    }
    /**
     * Redimensiona un bitmap a las dimensiones indicadas.
     *
     * @param bm Bitmap original.
     * @param newWidth Nuevo ancho.
     * @param newHeight Nuevo alto.
     * @return Bitmap escalado.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }
    /**
     * Procesa el resultado de la cámara o galería y devuelve un bitmap submuestreado.
     *
     * @param requestCode Código de solicitud recibido.
     * @param resultCode Código de resultado recibido.
     * @param imageReturnedIntent Intent con la imagen seleccionada.
     * @param requestOk Constante para resultado OK esperado.
     * @param requestCancel Constante para resultado CANCELADO esperado.
     * @param ctx Contexto para operaciones de contenido.
     * @param tamanyoMaximo Tamaño máximo deseado del bitmap.
     * @return Bitmap cargado o null si no se cargó.
     */
    public Bitmap localOnActivityResultMaxTam(int requestCode, int resultCode, final Intent imageReturnedIntent,int requestOk, int requestCancel, Context ctx,int tamanyoMaximo) {
        Bitmap bitmap=null;
        Uri photoURI;
        // A camera result needs fullFilename from a camera launch on this same instance. If it is
        // null, the caught exception leaves the result null.
        if (requestCode == CAMERA_REQUEST && resultCode == requestOk) {
            try{
                photoURI = Uri.fromFile(new File(fullFilename));
                // Both results are decoded through decodeUri, so the final size depends on its
                // 1000 px sampling rule.
                bitmap = decodeUri(photoURI,ctx,tamanyoMaximo);
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        if (requestCode == 0 && resultCode == requestOk) {
            if (imageReturnedIntent != null) {
                photoURI = imageReturnedIntent.getData();
                // fullFilename is overwritten with the gallery path. A camera result handled later
                // by this instance would read that path.
                fullFilename = getRealPathFromURI(ctx, photoURI);
            }else{
                photoURI =urimantenida;
            }
            try{
                bitmap = decodeUri(photoURI,ctx,tamanyoMaximo);


            }catch (Exception e){
                e.printStackTrace();
            }
        }
        if (resultCode == requestCancel) {
            cargaCancelada=true;
        }
        return bitmap;



    }
    /**
     * Procesa el resultado de la cámara o galería y devuelve un bitmap sin tamaño máximo explícito.
     *
     * @param requestCode Código de solicitud recibido.
     * @param resultCode Código de resultado recibido.
     * @param imageReturnedIntent Intent con la imagen seleccionada.
     * @param requestOk Constante para resultado OK esperado.
     * @param requestCancel Constante para resultado CANCELADO esperado.
     * @param ctx Contexto para operaciones de contenido.
     * @return Bitmap cargado y ajustado o null si no se cargó.
     */
    public Bitmap localOnActivityResult(int requestCode, int resultCode, final Intent imageReturnedIntent,int requestOk, int requestCancel,final Context ctx) {
        Bitmap bitmap=null;
        Uri photoURI;
        if (requestCode == CAMERA_REQUEST && resultCode == requestOk) {
            try{
                photoURI = Uri.fromFile(new File(fullFilename));
                WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;
                int maximoTamanyo = Math.max(width,height);
                // The limit is the larger screen side, never below 1080: a 720x1280 screen gives
                // 1280, a 480x800 screen gives 1080. The same value is used for both sides.
                maximoTamanyo = Math.max(maximoTamanyo,1080);
                bitmap = loadBitmap(photoURI,ctx,maximoTamanyo,maximoTamanyo);
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        if (requestCode == 0 && resultCode == requestOk) {
            if (imageReturnedIntent != null) {
                photoURI = imageReturnedIntent.getData();
                fullFilename = getRealPathFromURI(ctx, photoURI);
            }else{
                photoURI =urimantenida;
            }
            try{
                WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;
                int maximoTamanyo = Math.max(width,height);
                maximoTamanyo = Math.max(maximoTamanyo,1080);
                bitmap = loadBitmap(photoURI,ctx,maximoTamanyo,maximoTamanyo);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        if (resultCode == requestCancel) {
            cargaCancelada=true;
        }
        return bitmap;
    }
    /**
     * Procesa el resultado de la cámara o galería y escala la imagen para que su lado mayor mida tamanyoMaximo.
     *
     * @param requestCode Código de solicitud recibido.
     * @param resultCode Código de resultado recibido.
     * @param imageReturnedIntent Intent con la imagen seleccionada.
     * @param requestOk Constante para resultado OK esperado.
     * @param requestCancel Constante para resultado CANCELADO esperado.
     * @param ctx Contexto para operaciones de contenido.
     * @param tamanyoMaximo Tamaño máximo deseado.
     * @return Bitmap escalado o null si no se cargó.
     */
    public Bitmap localOnActivityResult(int requestCode, int resultCode, final Intent imageReturnedIntent, int requestOk, int requestCancel, final Context ctx, int tamanyoMaximo) {
        Bitmap bitmap = null;
        Uri photoURI;
        File photo;
        if (requestCode == CAMERA_REQUEST && resultCode == requestOk) {
            try {
                Log.d("noVoid","camara");
                photo = new File(fullFilename);
                photoURI = Uri.fromFile(photo);

                // An instance built from a Fragment has no actividad, so the content resolver
                // comes from the fragment's activity.
                if(actividad==null) {
                    bitmap = MediaStore.Images.Media.getBitmap(fragment.getActivity().getContentResolver(), photoURI);
                }else{
                    bitmap = MediaStore.Images.Media.getBitmap(actividad.getContentResolver(), photoURI);
                }
                // For the camera, EXIF is read directly from the capture file. The gallery branch
                // reads it through the path resolved from the Uri.
                int orientation = resolveBitmapOrientation(photo);
                bitmap = applyOrientation(bitmap, orientation);
            } catch (Exception e) {
                // A failed decode leaves bitmap null; a failed EXIF read keeps the decoded image.
                e.printStackTrace();
            }
        }
        if (requestCode == 0 && resultCode == requestOk) {
            Log.d("noVoid","galeria");


            if (imageReturnedIntent != null) {
                photoURI = imageReturnedIntent.getData();
                fullFilename = getRealPathFromURI(ctx, photoURI);
            } else {
                photoURI = urimantenida;

            }
            try {
                if(actividad==null) {
                    bitmap = MediaStore.Images.Media.getBitmap(fragment.getActivity().getContentResolver(), photoURI);
                }else{
                    bitmap = MediaStore.Images.Media.getBitmap(actividad.getContentResolver(), photoURI);
                }
                int orientation = resolveBitmapOrientation(photoURI,ctx);
                bitmap = applyOrientation(bitmap,orientation);


            } catch (Exception e) {
                e.printStackTrace();
                bitmap = null;
            }
        }
        if (resultCode == requestCancel) {
            cargaCancelada = true;
        }
        // Because cargaCancelada stays true, every result this instance handles after a
        // cancellation is returned unscaled.
        if(!(cargaCancelada) && bitmap!=null){
            try {
                float aspectRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();

                // The longer side becomes tamanyoMaximo. With 1000: 4000x3000 becomes 1000x750,
                // 3000x4000 becomes 750x1000, and square images take the else branch and become
                // 1000x1000. Smaller images are enlarged too: 800x600 becomes 1000x750.
                if (aspectRatio > 1) {
                    bitmap = getResizedBitmap(bitmap, tamanyoMaximo, (int) ((float)tamanyoMaximo / aspectRatio));
                }else {
                    bitmap = getResizedBitmap(bitmap, (int)((float)aspectRatio*tamanyoMaximo), tamanyoMaximo);
                }
            }catch (Exception e){
                e.toString();
            }
        }
        return bitmap;
    }
    /**
     * Obtiene la ruta real del archivo a partir de su URI.
     *
     * @param context Contexto para consultar la base de datos de medios.
     * @param contentUri URI de la imagen.
     * @return Ruta del archivo o una cadena vacía si falla.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            // A file Uri has no provider to ask, and is its own path.
            if (cursor == null) return contentUri.getPath();
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }catch(IllegalArgumentException e){
            return contentUri.getPath();
        }catch(Exception e){
            e.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }
    /**
     * Recorta un bitmap al centro en formato cuadrado.
     *
     * @param srcBmp Bitmap original.
     * @return Bitmap recortado a 1:1.
     */
    public static Bitmap cropToSquare(Bitmap srcBmp){
        // Centre crop to the shorter side: 1200x800 starts at x=200 and gives 800x800; 800x1200
        // starts at y=200. Negative offsets are clamped to 0, so a square image is taken whole.
        Bitmap dstBmp;
        int xIni=0;
        int yIni=0;
        int anch=srcBmp.getWidth();
        int alto = srcBmp.getHeight();
        if (srcBmp.getHeight() > srcBmp.getWidth()) {
            int ladoNuevo = srcBmp.getWidth();
            int diferencia = srcBmp.getHeight()-srcBmp.getWidth();
            alto = alto-diferencia;
            anch = ladoNuevo;
        }else{
            anch = alto;
        }
        xIni = (srcBmp.getWidth()-srcBmp.getHeight())/2;
        if(xIni<0){xIni=0;}
        yIni = (srcBmp.getHeight()-srcBmp.getWidth())/2;
        if(yIni<0){yIni=0;}
        dstBmp = Bitmap.createBitmap(
                srcBmp,
                xIni,
                yIni,
                anch,
                alto
        );
        return dstBmp;
    }

}
