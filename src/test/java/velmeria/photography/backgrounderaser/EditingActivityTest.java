/*
 * Robolectric tests for EditingActivity's eraser screen, fed a plain red 240 x 240 crop through
 * the application object. Touches go straight to eraserView in view coordinates. After each one
 * the main looper is run and the view drawn, so posted work and work done while drawing has
 * happened before editedBitmap's alpha is read. The tests cover erasing, restoring with the
 * pencil, undo, redo, reset, brush size and the magnifier.
 */
package velmeria.photography.backgrounderaser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EditingActivityTest {

    private BackgroundEraser app;
    private EditingActivity activity;

    /** A 240 x 240 red crop, set as CropActivity sets it. */
    @Before
    public void open() {
        Bitmap crop = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        crop.eraseColor(Color.RED);
        app = (BackgroundEraser) RuntimeEnvironment.getApplication();
        app.croppedBitmap = crop;
        activity = Robolectric.buildActivity(EditingActivity.class).setup().get();
        // Runs work the activity posted while starting, before any test touches the view.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        View view = activity.eraserView;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric draws no frames: draw the view as a device's renderer would, on a canvas its size.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** A stroke across the picture at height y, from x 20 to 220. */
    private void stroke(float y) {
        touch(MotionEvent.ACTION_DOWN, 20, y);
        // Twenty MOVE events 10 pixels apart, so the stroke's line passes through x 120.
        for (int x = 30; x <= 220; x += 10)
            touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, 220, y);
    }

    private int alphaAt(int x, int y) {
        return Color.alpha(activity.editedBitmap.getPixel(x, y));
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void strokeErasesUnderItAndDoneStartsEffects() {
        stroke(120);
        // The pixel on the stroke's line is erased, while one 80 pixels above keeps full alpha.
        assertEquals(0, alphaAt(120, 120));
        assertEquals(255, alphaAt(120, 40));

        click(R.id.img_done);
        // Done hands over the very same bitmap object, which assertSame checks.
        assertSame(activity.editedBitmap, app.editedBitmap);
        assertEquals(EffectsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pencilPaintsTheOriginalBackWithHardEdges() {
        SeekBar size = activity.findViewById(R.id.seekbar_brush);
        size.setProgress(70);
        stroke(120);
        click(R.id.img_pencil);
        size.setProgress(30);
        // The pencil stroke lies inside the band erased at size 70: y 133 is 13 pixels from its
        // line, within half of 30, and y 137 is 17 pixels away, outside the pencil but still
        // erased.
        stroke(120);
        assertEquals(Color.RED, activity.editedBitmap.getPixel(120, 120));
        // Unblurred: whole just inside the 30 px stroke's edge, untouched just outside it.
        assertEquals(255, alphaAt(120, 133));
        assertEquals(0, alphaAt(120, 137));
    }

    @Test
    public void undoRedoAndResetWalkTheHistory() {
        stroke(120);
        stroke(60);
        // After two strokes, one undo leaves only the first, a second reaches the untouched
        // picture, and a third with no history left changes nothing.
        click(R.id.img_undo);
        assertEquals(0, alphaAt(120, 120));
        assertEquals(255, alphaAt(120, 60));
        click(R.id.img_undo);
        assertEquals(255, alphaAt(120, 120));
        click(R.id.img_undo);
        assertEquals(255, alphaAt(120, 120));
        click(R.id.img_redo);
        assertEquals(0, alphaAt(120, 120));
        assertEquals(255, alphaAt(120, 60));
        // These restore the second stroke; the extra redo past the end changes nothing.
        click(R.id.img_redo);
        click(R.id.img_redo);
        assertEquals(0, alphaAt(120, 60));
        // Reset brings back full alpha under both strokes.
        click(R.id.img_reset);
        assertEquals(255, alphaAt(120, 120));
        assertEquals(255, alphaAt(120, 60));
    }

    @Test
    public void brushButtonTogglesTheSizeBarWhichSetsTheWidth() {
        stroke(60);
        // At the starting width a pixel 25 below the stroke is not erased; with the bar at 70 the
        // same offset is.
        assertEquals(255, alphaAt(120, 60 + 25));
        click(R.id.img_brush);
        assertEquals(View.VISIBLE, visibility(R.id.ll_brush_size_seekbar));
        ((SeekBar) activity.findViewById(R.id.seekbar_brush)).setProgress(70);
        stroke(160);
        assertEquals(0, alphaAt(120, 160 + 25));
        click(R.id.img_brush);
        assertEquals(View.GONE, visibility(R.id.ll_brush_size_seekbar));
    }

    @Test
    public void magnifierShowsOnTheOtherSideWhileDragging() {
        touch(MotionEvent.ACTION_DOWN, 60, 40);
        touch(MotionEvent.ACTION_MOVE, 80, 40);
        // With the finger near the top of the picture only the right magnifier is shown.
        assertEquals(View.VISIBLE, visibility(R.id.img_magnify_view_right));
        assertEquals(View.GONE, visibility(R.id.img_magnify_view_left));
        // The picture doubled about the finger, cut to the mask's disc, with the glass's ring over it.
        ImageView right = activity.findViewById(R.id.img_magnify_view_right);
        Bitmap shown = ((BitmapDrawable) right.getDrawable()).getBitmap();
        // The magnifier's bitmap is 230 pixels wide. Its corner is cut away by the mask, its lower
        // middle shows the red picture and its top middle the ring's grey.
        assertEquals(230, shown.getWidth());
        assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
        assertEquals(Color.RED, shown.getPixel(115, 200));
        assertEquals(Color.rgb(60, 60, 60), shown.getPixel(115, 15));
        touch(MotionEvent.ACTION_UP, 80, 40);
        assertEquals(View.GONE, visibility(R.id.img_magnify_view_right));

        // Near the bottom of the picture the left magnifier shows instead, and it also hides on
        // UP.
        touch(MotionEvent.ACTION_DOWN, 60, 200);
        touch(MotionEvent.ACTION_MOVE, 80, 200);
        assertEquals(View.VISIBLE, visibility(R.id.img_magnify_view_left));
        assertEquals(View.GONE, visibility(R.id.img_magnify_view_right));
        touch(MotionEvent.ACTION_UP, 80, 200);
        assertEquals(View.GONE, visibility(R.id.img_magnify_view_left));

        // A crop narrower than the magnifier's square is magnified whole.
        app.croppedBitmap = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        // The helpers read the activity field, so the rebuilt activity with the 100 x 80 crop gets
        // the next touches, and its magnifier image is expected to be 160 pixels wide instead of
        // 230.
        activity = Robolectric.buildActivity(EditingActivity.class).setup().get();
        touch(MotionEvent.ACTION_DOWN, 50, 40);
        touch(MotionEvent.ACTION_MOVE, 70, 40);
        right = activity.findViewById(R.id.img_magnify_view_right);
        assertEquals(160, right.getDrawable().getIntrinsicWidth());
    }
}
