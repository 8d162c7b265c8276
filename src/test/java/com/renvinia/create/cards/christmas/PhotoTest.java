/*
 * Checks the editor's photo controls under Robolectric with native graphics. Each test opens the
 * editor and taps the photos control, then gallery or camera, and takes the request the editor
 * started. It answers with a result pointing at a JPEG written on the spot and checks what lands
 * in the editor's viewport. A MediaStore shadow is installed for the whole class so pictures are
 * decoded from their real stream. The small provider below serves whatever file the static field
 * names. The editor field is set by each test's first step and read by the assertion helper, so
 * the helper works only after a test has opened the editor.
 */
package com.renvinia.create.cards.christmas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;

import com.talrerel.fotos.viewport.In_ViewPort;
import com.talrerel.fotos.viewport.Layer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoTest.DeviceMediaStore.class)
public class PhotoTest {

    /**
     * MediaStore as a device has it: the picture is read from its stream. Robolectric's own gives
     * a blank 100x100 bitmap whatever the picture.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class DeviceMediaStore {
        /**
         * Decoding the real stream gives each layer the JPEG's true size; with a blank 100x100
         * bitmap every proportion check would see 1.0.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // The stream is closed after decoding; decodeStream returns null rather than throwing
            // for bytes that are not an image, such as the empty file in the cancel test.
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /**
     * The gallery app's part: its pictures, with their file in the _data column.
     */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric.setupContentProvider builds the provider itself; each test
         * sets this before registering, and every query and open serves this one file whatever the
         * URI.
         */
        static File picture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A one-row cursor with only the _data column, holding the file's path, for code that
            // looks the picture up by path; projection, selection and sort are ignored.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{picture.getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The same file is served for stream reads, so the path route and openInputStream
            // reach one picture.
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * The provider is read-only: insert returns null, and delete and update change no rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * A solid-colour ARGB_8888 bitmap of the given size saved as a quality-90 JPEG; only its size
     * matters to the tests, e.g. 600x400 gives aspect 1.5.
     */
    static void writeJpeg(File file, int width, int height) throws IOException {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(30, 90, 200));
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * A JPEG taken with the camera turned: its EXIF says to show it turned a quarter.
     */
    static void writeTurnedJpeg(File file, int width, int height) throws IOException {
        writeJpeg(file, width, height);
        // The pixels stay width by height and only the orientation tag is written back by
        // saveAttributes, so a loader must swap the sides itself to show the picture upright.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
    }

    private Imagen editor;

    /**
     * Opens a fresh editor into the field, opens the photo popup, taps the given control and
     * returns the intent the editor started for a result, which the test answers later through
     * receiveResult.
     */
    private Intent choose(int control) throws Exception {
        editor = App.openEditor();
        App.tap(editor.findViewById(R.id.fotos));
        assertTrue(editor.findViewById(R.id.popup_foto).isShown());
        App.tap(editor.findViewById(control));
        return shadowOf(editor).getNextStartedActivityForResult().intent;
    }

    /**
     * The photo layer covers the card, centred, with the photo's proportions.
     */
    private void assertPhotoLayerCoversTheCard(float aspect) {
        assertEquals(View.GONE, editor.findViewById(R.id.popup_foto).getVisibility());
        // Only the viewport at index 0 of dvp is checked, and it must hold just the photo layer.
        In_ViewPort viewport = (In_ViewPort) editor.dvp.getChildAt(0);
        assertEquals(1, viewport.getNumLayers());
        Layer photo = viewport.getLayerAt(0);
        // The bitmap's own bounds mapped through the layer matrix give where the photo lies in
        // viewport coordinates.
        RectF place = new RectF(0, 0, photo.bitmap.getWidth(), photo.bitmap.getHeight());
        photo.getMatrix().mapRect(place);
        assertEquals(aspect, place.width() / place.height(), 0.02f);
        // Both sides reach the card within 1px and at least one matches it, a centre-crop fit;
        // e.g. a 600x400 photo (1.5) on a card whose aspect is below 1.5 has its height matched
        // and its width overflowing.
        assertTrue(place.width() >= editor.dvp.getWidth() - 1 && place.height() >= editor.dvp.getHeight() - 1);
        assertTrue(Math.abs(place.width() - editor.dvp.getWidth()) < 1 || Math.abs(place.height() - editor.dvp.getHeight()) < 1);
        assertEquals(editor.dvp.getWidth() / 2f, place.centerX(), 1f);
        assertEquals(editor.dvp.getHeight() / 2f, place.centerY(), 1f);
    }

    @Test
    public void aPhotoPickedFromTheGalleryBecomesALayerCoveringTheCard() throws Exception {
        // The gallery control must ask for any image type with ACTION_PICK.
        Intent pick = choose(R.id.galeria);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        // The file and provider must exist before receiveResult, which is when the editor reads
        // the picture.
        Gallery.picture = File.createTempFile("picked", ".jpg");
        writeJpeg(Gallery.picture, 600, 400);
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/images/1")));
        App.idle();

        // 600 / 400 = 1.5.
        assertPhotoLayerCoversTheCard(1.5f);
    }

    @Test
    public void aPhotoFromTheCameraBecomesALayerCoveringTheCard() throws Exception {
        Intent capture = choose(R.id.camara);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

        // The camera request names its output file in EXTRA_OUTPUT; the test writes the picture
        // there as a camera would and returns RESULT_OK with no data intent.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(new File(output.getPath()), 300, 500);
        shadowOf(editor).receiveResult(capture, Activity.RESULT_OK, null);
        App.idle();

        // 300 / 500 = 0.6.
        assertPhotoLayerCoversTheCard(0.6f);
    }

    @Test
    public void turnedPhotosFromTheGalleryOrCameraLoadUpright() throws Exception {
        editor = App.openEditor();
        Gallery.picture = File.createTempFile("turned", ".jpg");
        writeTurnedJpeg(Gallery.picture, 1200, 800);
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        // Asked for 600x400, the 1200x800 picture flagged ROTATE_90 comes back 400x600: turned
        // upright, then halved.
        Bitmap picked = CargarImagen.loadBitmap(Uri.parse("content://gallery.test/images/3"), editor, 600, 400);
        assertEquals(400, picked.getWidth());
        assertEquals(600, picked.getHeight());

        // Creating CargarImagen in Camara mode starts the capture request itself, which is why the
        // next started activity carries the output URI.
        CargarImagen camera = new CargarImagen(editor, Modo.Camara, "Cards");
        Uri output = shadowOf(editor).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeTurnedJpeg(new File(output.getPath()), 1200, 800);
        // The turned 1200x800 picture comes back 800x1200, upright with its pixel count unchanged.
        Bitmap taken = camera.localOnActivityResultMaxTam(1244, Activity.RESULT_OK, null, Activity.RESULT_OK, Activity.RESULT_CANCELED, editor, 1000);
        assertEquals(800, taken.getWidth());
        assertEquals(1200, taken.getHeight());
    }

    @Test
    public void cancelOrAnUnreadablePhotoAddsNothingAndTheCloseControlsClose() throws Exception {
        Intent pick = choose(R.id.galeria);
        // A cancelled pick adds no viewport to dvp and still hides the popup.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_CANCELED, null);
        App.idle();
        assertEquals(0, editor.dvp.getChildCount());
        assertEquals(View.GONE, editor.findViewById(R.id.popup_foto).getVisibility());

        App.tap(editor.findViewById(R.id.fotos));
        App.tap(editor.findViewById(R.id.galeria));
        pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        // An empty file served as a picture cannot be decoded: the editor shows its low-memory
        // toast and adds nothing.
        Gallery.picture = File.createTempFile("not-a-picture", ".jpg");
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/images/2")));
        App.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("LOW MEMORY, error loading image"));
        assertEquals(0, editor.dvp.getChildCount());

        App.tap(editor.findViewById(R.id.fotos));
        // The popup also closes from its close control, and from a tap at (10,10) outside it.
        App.tap(editor.findViewById(R.id.cerrar_popup2));
        assertEquals(View.GONE, editor.findViewById(R.id.popup_foto).getVisibility());
        App.tap(editor.findViewById(R.id.fotos));
        App.tapAt(editor, 10, 10);
        assertEquals("a tap beside the popup closes it", View.GONE, editor.findViewById(R.id.popup_foto).getVisibility());
    }
}
