/*
 * Robolectric tests for CropActivity, driven through its buttons and through touch events on
 * cropView. They check the bitmap the Done button stores in the application's croppedBitmap. The
 * fixture picture is split red and blue, so a crop's position can be read from its pixels. Each
 * test clicks buttons, sometimes drags, then calls done.
 */
package velmeria.photography.backgrounderaser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CropActivityTest {

    private BackgroundEraser app;
    private CropActivity activity;

    /** A 200 x 100 picture, red on its left half and blue on its right, opened as the launcher does. */
    @Before
    public void open() {
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(picture).drawRect(100, 0, 200, 100, blue);
        app = (BackgroundEraser) RuntimeEnvironment.getApplication();
        app.originalBitmap = picture;
        activity = Robolectric.buildActivity(CropActivity.class).setup().get();
    }

    /**
     * Clicking Done both stores the crop and starts the next activity; the bitmap is read straight
     * from the application.
     */
    private Bitmap done() {
        activity.findViewById(R.id.buttonDone).performClick();
        return app.croppedBitmap;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** Drags in the crop view between two points given in the picture's pixels. */
    private void drag(float fromX, float fromY, float toX, float toY) {
        View view = activity.cropView;
        // Repeats CropImageView's fit for the 200 x 100 picture, so points can be given in picture
        // pixels.
        float scale = Math.min(view.getWidth() / 200f, view.getHeight() / 100f);
        float left = (view.getWidth() - 200 * scale) / 2, top = (view.getHeight() - 100 * scale) / 2;
        long now = SystemClock.uptimeMillis();
        // One DOWN, one MOVE and one UP share a time stamp, so a drag is a single jump from start
        // to end.
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        for (int i = 0; i < 3; i++) {
            float x = i == 0 ? fromX : toX, y = i == 0 ? fromY : toY;
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, actions[i], left + x * scale, top + y * scale, 0));
        }
    }

    @Test
    public void ratioButtonThenDoneCropsAndStartsEditing() {
        // On the 200 x 100 picture 1:1 gives the largest centred square, 100 x 100 from x 50.
        click(R.id.button1_1);
        Bitmap cropped = done();
        assertEquals(100, cropped.getWidth());
        assertEquals(100, cropped.getHeight());
        assertEquals(EditingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rotationSwapsWidthAndHeight() {
        // After the clockwise quarter turn the red left half is on top, so row 10 is red and row
        // 190 is blue. The assertions need the frame to cover the whole turned 100 x 200 picture.
        click(R.id.buttonRotateImage);
        Bitmap cropped = done();
        assertEquals(100, cropped.getWidth());
        assertEquals(200, cropped.getHeight());
        assertEquals(Color.RED, cropped.getPixel(50, 10));
        assertEquals(Color.BLUE, cropped.getPixel(50, 190));
    }

    @Test
    public void circleCropIsTransparentOutsideTheCircle() {
        click(R.id.buttonCircle);
        Bitmap cropped = done();
        // The corner pixel lies outside the inscribed circle and the centre lies inside it.
        assertEquals(cropped.getWidth(), cropped.getHeight());
        assertEquals(0, Color.alpha(cropped.getPixel(0, 0)));
        assertEquals(255, Color.alpha(cropped.getPixel(50, 50)));
    }

    @Test
    public void dragsMoveTheFrameInsideThePictureAndCornersKeepTheRatio() {
        click(R.id.buttonCustom);
        // The start point is the picture's centre, inside the frame, so this moves the frame; the
        // 900 pixel step is clamped at the right edge.
        drag(100, 50, 1000, 50);
        Bitmap moved = done();
        assertEquals(140, moved.getWidth());
        assertEquals(100, moved.getHeight());
        // The frame stops at the picture's right edge, x 60 to 200, where blue starts at x 100.
        assertEquals(Color.RED, moved.getPixel(39, 50));
        assertEquals(Color.BLUE, moved.getPixel(40, 50));

        // DOWN at (166, 99) is near the right and bottom edges, so the bottom-right corner is
        // dragged with the top-left fixed at (33.3, 0). The finger gives width 86.7 and height 90,
        // and the ratio keeps the larger: 120 x 90.
        click(R.id.button4_3);
        // The frame is 133 x 100 from x 33; its bottom-right corner is dragged in and up.
        drag(166, 99, 120, 90);
        Bitmap resized = done();
        assertTrue(resized.getWidth() < 133);
        assertEquals(4 / 3f, resized.getWidth() / (float) resized.getHeight(), 0.03f);
    }
}
