/*
 * Builds one masked image for the view: the mask is drawn first to lay down the alpha, the picture
 * is kept only where that alpha is, and the frame is laid on top. The result is a new bitmap the
 * picture's size, set as the view's image.
 */
package velmeria.photography.MaskImageView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The magnifier: shows a picture cut to a mask's shape, with a frame drawn over it.
 */
public class MaskImageView extends ImageView {

    public MaskImageView(Context context) {
        super(context);
    }

    public MaskImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The mask and the frame are scaled to the picture's size. The picture stays where the mask is
     * opaque and is transparent elsewhere.
     */
    public void setImages(Bitmap picture, Bitmap mask, Bitmap frame) {
        Bitmap result = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
        Rect bounds = new Rect(0, 0, picture.getWidth(), picture.getHeight());
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Stretching the mask over bounds lays down the alpha that SRC_IN keeps; the picture
        // itself is then drawn unscaled at the origin.
        canvas.drawBitmap(mask, null, bounds, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(picture, 0, 0, paint);
        // Cleared so the frame is drawn normally over the result instead of being cut to the mask
        // as well.
        paint.setXfermode(null);
        canvas.drawBitmap(frame, null, bounds, paint);
        setImageBitmap(result);
    }
}
