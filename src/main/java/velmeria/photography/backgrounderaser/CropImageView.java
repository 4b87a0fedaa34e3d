/*
 * Lets the user choose a crop region of a bitmap. The frame rectangle is held in bitmap pixels,
 * and updateScale maps it to the view by one scale and offset. onDraw uses that mapping to draw,
 * and onTouchEvent uses it in reverse to turn touches into bitmap pixels. Every change of picture,
 * mode or ratio goes through resetFrame, which picks the ratio and centres a new frame.
 * ACTION_DOWN decides whether later moves drag the whole frame or one corner, and getCroppedBitmap
 * cuts the frame out of the current bitmap.
 */
package velmeria.photography.backgrounderaser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a picture scaled to fit, with a crop frame over it that is moved or resized by touch. The
 * frame is kept in the picture's own pixels, so the crop has the picture's resolution.
 */
public class CropImageView extends View {

    /**
     * CIRCLE uses a 1:1 frame and makes the pixels outside its inscribed oval transparent;
     * RATIO_FREE keeps no ratio.
     */
    public enum CropMode {
        RATIO_FIT_IMAGE, RATIO_1_1, RATIO_3_4, RATIO_4_3, RATIO_9_16, RATIO_16_9, RATIO_FREE, CIRCLE
    }

    public enum RotateDegrees {
        ROTATE_90D(90);

        private final int degrees;

        RotateDegrees(int degrees) {
            this.degrees = degrees;
        }
    }

    /**
     * The gesture chosen at ACTION_DOWN, held until ACTION_UP or ACTION_CANCEL resets it to IDLE.
     */
    private static final int IDLE = 0, MOVE = 1, RESIZE = 2;

    private Bitmap bitmap;
    private CropMode cropMode = CropMode.RATIO_FREE;
    /**
     * When set, customX:customY replaces the mode's ratio, and the frame is never drawn or cropped
     * as a circle.
     */
    private boolean customRatio;
    private int customX, customY;
    /** The frame's ratio as width and height; 0 when the frame keeps no ratio. */
    private float ratioWidth, ratioHeight;
    /**
     * Crop frame in bitmap pixels, not view pixels; moveFrame and resizeFrame clamp it so it stays
     * inside the bitmap.
     */
    private final RectF frame = new RectF();

    /** Where the picture is drawn: its scale and the offset of its top-left corner in the view. */
    private float scale = 1, offsetX, offsetY;

    private int touchAction = IDLE;
    /**
     * Last touch in bitmap pixels, so each MOVE shifts the frame by the finger's change since the
     * previous event.
     */
    private float lastX, lastY;
    /** The frame corner that stays put while another is dragged, and the dragged one's direction. */
    private float fixedX, fixedY, directionX, directionY;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(0xAA000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Works before layout: resetFrame needs only the bitmap, and the view scale is computed
        // later at draw time.
        resetFrame();
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
        // Choosing a mode drops any custom ratio, since customRatio would otherwise override the
        // mode.
        customRatio = false;
        resetFrame();
    }

    public void setCustomRatio(int x, int y) {
        customX = x;
        customY = y;
        customRatio = true;
        resetFrame();
    }

    /** Turns the picture clockwise and sets the frame again for the current mode. */
    public void rotateImage(RotateDegrees degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees.degrees);
        // A new, turned bitmap replaces the old one; a quarter turn swaps width and height, so the
        // frame is rebuilt rather than kept.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        resetFrame();
    }

    /**
     * The picture's pixels under the frame; in CIRCLE mode the pixels outside the circle are
     * transparent.
     */
    public Bitmap getCroppedBitmap() {
        // Rounded edges may reach one past the bitmap, so the right and bottom are capped at its
        // size. Each side is kept at least 1, which createBitmap needs.
        int left = Math.round(frame.left), top = Math.round(frame.top);
        int width = Math.max(1, Math.min(Math.round(frame.right), bitmap.getWidth()) - left);
        int height = Math.max(1, Math.min(Math.round(frame.bottom), bitmap.getHeight()) - top);
        Bitmap cropped = Bitmap.createBitmap(bitmap, left, top, width, height);
        if (!isCircle())
            return cropped;
        Bitmap circle = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circle);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The opaque oval fills the crop's inscribed ellipse; SRC_IN then keeps cropped pixels
        // only inside it, leaving the corners fully transparent.
        canvas.drawOval(new RectF(0, 0, width, height), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(cropped, 0, 0, paint);
        return circle;
    }

    private boolean isCircle() {
        return !customRatio && cropMode == CropMode.CIRCLE;
    }

    /** Sets the largest centred frame of the mode's ratio inside the picture. */
    private void resetFrame() {
        if (bitmap == null)
            return;
        float width = bitmap.getWidth(), height = bitmap.getHeight();
        // Custom ints become floats here; a ratio width of 0 means no ratio and gives a frame the
        // size of the whole picture.
        float[] ratio = customRatio ? new float[] { customX, customY } : ratioOf(cropMode, width, height);
        ratioWidth = ratio[0];
        ratioHeight = ratio[1];
        float frameWidth = width, frameHeight = height;
        // Example: a 200 x 100 picture at 4:3 first tries 200 x 150, which is too tall. The height
        // becomes 100 and the width 100 * 4 / 3 = 133.3, centred from x 33.3 to 166.7.
        if (ratioWidth > 0) {
            frameHeight = width * ratioHeight / ratioWidth;
            if (frameHeight > height) {
                frameHeight = height;
                frameWidth = height * ratioWidth / ratioHeight;
            }
        }
        frame.set((width - frameWidth) / 2, (height - frameHeight) / 2, (width + frameWidth) / 2,
                (height + frameHeight) / 2);
        invalidate();
    }

    /**
     * FIT_IMAGE returns the picture's own size as the ratio, so its frame is the whole picture;
     * RATIO_FREE falls to the default 0, 0.
     */
    private static float[] ratioOf(CropMode mode, float width, float height) {
        switch (mode) {
            case RATIO_FIT_IMAGE:
                return new float[] { width, height };
            case RATIO_1_1:
            case CIRCLE:
                return new float[] { 1, 1 };
            case RATIO_3_4:
                return new float[] { 3, 4 };
            case RATIO_4_3:
                return new float[] { 4, 3 };
            case RATIO_9_16:
                return new float[] { 9, 16 };
            case RATIO_16_9:
                return new float[] { 16, 9 };
            default:
                return new float[] { 0, 0 };
        }
    }

    /** Fits the picture into the view, aspect kept and centred. */
    private void updateScale() {
        // Recomputed on every draw and touch because the view's size is known only after layout
        // and may change. Example: a 200 x 100 picture in a 400 x 400 view gets scale 2, offsetX 0
        // and offsetY 100.
        scale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        offsetX = (getWidth() - bitmap.getWidth() * scale) / 2;
        offsetY = (getHeight() - bitmap.getHeight() * scale) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null)
            return;
        updateScale();
        canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        Path outside = new Path();
        // Even-odd filling paints only the area between the picture's rectangle and the frame
        // shape, so everything outside the frame is dimmed while the frame stays clear.
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), Path.Direction.CW);
        if (isCircle())
            outside.addOval(frame, Path.Direction.CW);
        else
            outside.addRect(frame, Path.Direction.CW);
        canvas.drawPath(outside, dimPaint);
        canvas.restore();
        // The outline is mapped to view pixels by hand and drawn after restore, so its stroke
        // width is not multiplied by scale.
        RectF shown = new RectF(offsetX + frame.left * scale, offsetY + frame.top * scale,
                offsetX + frame.right * scale, offsetY + frame.bottom * scale);
        canvas.drawRect(shown, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null)
            return false;
        updateScale();
        // The touch in the picture's pixels.
        float x = (event.getX() - offsetX) / scale, y = (event.getY() - offsetY) / scale;
        // Returning true for every event, including a DOWN that chose IDLE, keeps the following
        // MOVE and UP events coming to this view.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchAction == MOVE)
                    moveFrame(x - lastX, y - lastY);
                else if (touchAction == RESIZE)
                    resizeFrame(x, y);
                // Updated on every move, even when idle, so the next delta is measured from this
                // event.
                lastX = x;
                lastY = y;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchAction = IDLE;
                break;
        }
        return true;
    }

    /** A touch near a corner resizes the frame from that corner; one inside the frame moves it. */
    private void startTouch(float x, float y) {
        lastX = x;
        lastY = y;
        // 24 dp converted to bitmap pixels, so the grab area has the same size on screen at any
        // scale.
        float reach = 24 * getResources().getDisplayMetrics().density / scale;
        boolean nearLeft = Math.abs(x - frame.left) <= reach, nearRight = Math.abs(x - frame.right) <= reach;
        boolean nearTop = Math.abs(y - frame.top) <= reach, nearBottom = Math.abs(y - frame.bottom) <= reach;
        // Corners are tested before the inside, so a touch near a corner resizes rather than
        // moves. The opposite corner is recorded as the fixed point, and the direction points from
        // it towards the dragged corner.
        if ((nearLeft || nearRight) && (nearTop || nearBottom)) {
            touchAction = RESIZE;
            directionX = nearLeft ? -1 : 1;
            directionY = nearTop ? -1 : 1;
            fixedX = nearLeft ? frame.right : frame.left;
            fixedY = nearTop ? frame.bottom : frame.top;
        } else if (frame.contains(x, y)) {
            touchAction = MOVE;
        } else {
            touchAction = IDLE;
        }
    }

    /** Moves the frame, kept inside the picture. */
    private void moveFrame(float dx, float dy) {
        // Clamping the step rather than the result keeps the frame's size at the edges. Example: a
        // frame at 30..170 in a 200 wide picture turns dx 900 into 30, leaving it at 60..200.
        dx = Math.max(-frame.left, Math.min(bitmap.getWidth() - frame.right, dx));
        dy = Math.max(-frame.top, Math.min(bitmap.getHeight() - frame.bottom, dy));
        frame.offset(dx, dy);
    }

    /** Puts the dragged corner at (x, y), inside the picture and keeping the frame's ratio if it has one. */
    private void resizeFrame(float x, float y) {
        // The room is the space from the fixed corner to the picture's edge on the dragged side.
        float roomX = directionX > 0 ? bitmap.getWidth() - fixedX : fixedX;
        float roomY = directionY > 0 ? bitmap.getHeight() - fixedY : fixedY;
        // The smallest side is 32 view pixels expressed in bitmap pixels, but never more than the
        // room, so the frame always fits.
        float least = Math.min(32 / scale, Math.min(roomX, roomY));
        float width = Math.max(least, Math.min(roomX, (x - fixedX) * directionX));
        float height = Math.max(least, Math.min(roomY, (y - fixedY) * directionY));
        if (ratioWidth > 0) {
            // The larger of the two sides wins, then the width is capped so both it and the height
            // it implies fit the room. Example: fixed corner (33.3, 0) at 4:3 with the finger at
            // (120, 90) gives width 86.7 and height 90; the width becomes 120 and the height 90.
            width = Math.max(width, height * ratioWidth / ratioHeight);
            width = Math.min(width, Math.min(roomX, roomY * ratioWidth / ratioHeight));
            height = width * ratioHeight / ratioWidth;
        }
        // The frame grows from the fixed corner towards the dragged one, so the fixed corner never
        // moves.
        float left = directionX > 0 ? fixedX : fixedX - width;
        float top = directionY > 0 ? fixedY : fixedY - height;
        frame.set(left, top, left + width, top + height);
    }
}
