/*
 * Robolectric tests that drive EffectsActivity only through its views and read back what it shows.
 * open stores a solid 120 x 120 bitmap in the application's editedBitmap before the activity is
 * built. Each test then clicks a toolbar button or a strip item, idles the main looper so posted
 * work finishes, and reads the img_fx_applied preview's bitmap or the rl_final layout's
 * background. The Gallery provider supplies a picture when a background is picked from a gallery.
 * The done test checks the saved file, the application's resultBitmap and the ImageActivity that
 * follows.
 */
package velmeria.photography.backgrounderaser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import velmeria.photography.util.DrawableIds;
import velmeria.photography.util.ImageUtils;

@RunWith(RobolectricTestRunner.class)
public class EffectsActivityTest {

    /**
     * Its three channels differ, so a gray effect visibly changes it, and none is above 205, so
     * the brightness test's step of 50 is never clamped.
     */
    private static final int COLOR = Color.rgb(200, 100, 50);

    private BackgroundEraser app;
    private EffectsActivity activity;

    /** A gallery that serves one picture's file path, as the media store does, or with no path only its name, as some picker apps do. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself, so it must be set before a
         * result is delivered; null makes the cursor offer only DISPLAY_NAME.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Whatever the uri, projection or selection, the cursor has one column and one row, so
            // a reader asking for DATA finds it only when path is set.
            MatrixCursor cursor = new MatrixCursor(new String[] {
                    path == null ? MediaStore.Images.Media.DISPLAY_NAME : MediaStore.Images.Media.DATA });
            cursor.addRow(new Object[] { path == null ? "picture.png" : path });
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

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

    /** A 120 x 120 edited picture, set as EditingActivity sets it. */
    @Before
    public void open() {
        Bitmap edited = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        edited.eraseColor(COLOR);
        // Stored before buildActivity, whose setup runs onCreate through onResume, so the activity
        // can find the picture while it is being created.
        app = (BackgroundEraser) RuntimeEnvironment.getApplication();
        app.editedBitmap = edited;
        activity = Robolectric.buildActivity(EffectsActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * The strip's children are its items in order; idling afterwards lets whatever the click
     * posted run before the test checks.
     */
    private void clickItem(int strip, int index) {
        ((LinearLayout) view(strip)).getChildAt(index).performClick();
        idle();
    }

    private Bitmap preview() {
        return ((BitmapDrawable) ((ImageView) view(R.id.img_fx_applied)).getDrawable()).getBitmap();
    }

    private Bitmap background() {
        // Only works after a pattern, picture or gallery background; the transparent and colour
        // options leave a ColorDrawable, and this cast would throw.
        return ((BitmapDrawable) view(R.id.rl_final).getBackground()).getBitmap();
    }

    @Test
    public void effectThumbnailFiltersThePreviewInTheBackground() throws Exception {
        view(R.id.fx_effects).performClick();
        assertEquals(View.VISIBLE, view(R.id.scroll_fx_effect).getVisibility());
        assertEquals(26, ((LinearLayout) view(R.id.ll_fx_effect)).getChildCount());
        // A finished filter puts a new Bitmap object in the preview, so the change is detected by
        // identity, not by pixels.
        Bitmap before = preview();
        clickItem(R.id.ll_fx_effect, 23);
        // Polls at most 250 times with 20 ms pauses, about 5 seconds, idling each time so a result
        // posted back to the main thread reaches the preview; if it never arrives, the
        // equal-channel checks fail on COLOR.
        for (int i = 0; i < 250 && preview() == before; i++) {
            Thread.sleep(20);
            idle();
        }
        int pixel = preview().getPixel(60, 60);
        assertEquals(Color.red(pixel), Color.green(pixel));
        assertEquals(Color.green(pixel), Color.blue(pixel));
    }

    @Test
    public void releasingTheBrightnessBarRebuildsThePreview() {
        view(R.id.fx_brightness).performClick();
        assertEquals(View.VISIBLE, view(R.id.ll_brightness).getVisibility());
        SeekBar bar = (SeekBar) view(R.id.seekbar_brightness);
        bar.setProgress(50);
        // setProgress does not call onStopTrackingTouch, so the release is simulated by calling
        // the listener; no idle follows, so the rebuild must finish inside this call.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(Color.rgb(250, 150, 100), preview().getPixel(60, 60));
    }

    @Test
    public void lightOverlayIsDrawnOverThePicture() {
        view(R.id.fx_light).performClick();
        clickItem(R.id.ll_fx_light, 2);
        Bitmap light = BitmapFactory.decodeResource(activity.getResources(), DrawableIds.lightIds[2]);
        // The centre must take the overlay's centre pixel while the corner keeps COLOR, so the
        // overlay is drawn over the picture, not in place of it.
        assertEquals(light.getPixel(light.getWidth() / 2, light.getHeight() / 2), preview().getPixel(60, 60));
        assertEquals(COLOR, preview().getPixel(1, 1));
    }

    @Test
    public void backgroundOptionsSetTheBackground() throws Exception {
        View layout = view(R.id.rl_final);
        assertEquals(View.VISIBLE, view(R.id.scroll_bg_options).getVisibility());
        // Options by index: 0 transparent, 1 gallery pick, 2 pattern strip, 3 colour dialog, and
        // from 4 on pictures, item 4 + k giving DrawableIds.backgroundIds[k].
        clickItem(R.id.ll_bg_option, 0);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) layout.getBackground()).getColor());

        clickItem(R.id.ll_bg_option, 2);
        assertEquals(View.VISIBLE, view(R.id.scroll_bg_pattern).getVisibility());
        clickItem(R.id.ll_bg_pattern, 5);
        // A pattern is tiled with REPEAT, and its first tile sits at the layout's top left, so
        // pixel (8, 8) matches the tile's own.
        assertEquals(Shader.TileMode.REPEAT, ((BitmapDrawable) layout.getBackground()).getTileModeX());
        Bitmap tile = BitmapFactory.decodeResource(activity.getResources(), DrawableIds.patternIds[5]);
        assertEquals(tile.getPixel(8, 8), background().getPixel(8, 8));

        clickItem(R.id.ll_bg_option, 4 + 16);
        Bitmap last = BitmapFactory.decodeResource(activity.getResources(), DrawableIds.backgroundIds[16]);
        assertEquals(last.getPixel(0, 0), background().getPixel(0, 0));

        clickItem(R.id.ll_bg_option, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Color.BLACK, ((ColorDrawable) layout.getBackground()).getColor());

        clickItem(R.id.ll_bg_option, 1);
        ShadowActivity shadow = shadowOf(activity);
        // Option 1 starts a chooser for a result, and the ACTION_PICK intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picture = File.createTempFile("gallery", ".png");
        picture.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.path = picture.getPath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        // The result is handled within receiveResult, and the background keeps the picked
        // picture's own 30 x 20 size.
        shadow.receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/3")));
        assertEquals(30, background().getWidth());
        assertEquals(20, background().getHeight());

        clickItem(R.id.ll_bg_option, 1);
        chooser = shadow.getNextStartedActivityForResult().intent;
        // With no path the provider answers only DISPLAY_NAME, so the picture must come from the
        // stream registered for this uri, a 40 x 10 PNG.
        Gallery.path = null;
        Uri picked = Uri.parse("content://media/picker/4");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(40, background().getWidth());
    }

    @Test
    public void oneFingerDragMovesThePicture() {
        View preview = view(R.id.img_fx_applied);
        long now = SystemClock.uptimeMillis();
        // One pointer goes down at (10, 10) and moves to (40, 30), so the image matrix must be
        // translated by the difference: 30 across and 20 down.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 40, 30, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 40, 30, 0));
        float[] values = new float[9];
        ((ImageView) preview).getImageMatrix().getValues(values);
        assertEquals(30, values[Matrix.MTRANS_X], 0.01);
        assertEquals(20, values[Matrix.MTRANS_Y], 0.01);
    }

    @Test
    public void doneSavesThePictureAndShowsIt() throws Exception {
        File folder = new File(activity.getString(R.string.app_file_path));
        // Names already present are recorded, or none if the folder is missing, so only the file
        // this click saves is counted.
        Set<String> before = new HashSet<>(Arrays.asList(folder.exists() ? folder.list() : new String[0]));

        view(R.id.fx_done).performClick();

        Set<String> saved = new HashSet<>(Arrays.asList(folder.list()));
        saved.removeAll(before);
        assertEquals(1, saved.size());
        for (String name : saved) {
            File file = new File(folder, name);
            Bitmap png = BitmapFactory.decodeFile(file.getPath());
            assertTrue(file.delete());
            // The saved PNG is as wide as rl_final, so it is taken from the layout as shown.
            assertEquals(view(R.id.rl_final).getWidth(), png.getWidth());
        }
        folder.delete();
        Bitmap result = app.resultBitmap;
        // With a file where the folder should be, nothing is saved and no path is given.
        try {
            assertTrue(folder.createNewFile());
            assertNull(ImageUtils.saveBitmap(result, activity));
        } finally {
            folder.delete();
        }
        assertEquals(view(R.id.rl_final).getHeight(), result.getHeight());
        assertEquals(COLOR, result.getPixel(1, 1));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), next.getComponent().getClassName());
        ImageActivity shown = Robolectric.buildActivity(ImageActivity.class, next).setup().get();
        // assertSame requires the very Bitmap held in resultBitmap, not a copy or a decoded file.
        assertSame(result, ((BitmapDrawable) ((ImageView) shown.findViewById(R.id.img_result)).getDrawable()).getBitmap());
    }
}
