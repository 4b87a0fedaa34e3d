/*
 * Lets the user erase or restore parts of the cropped bitmap with finger strokes, then passes the
 * result on to the effects screen. The inner EraserView owns the working bitmap and the canvas
 * over it. Touch moves are drawn into that bitmap with one shared brush paint, which the toolbar
 * switches between clearing pixels and painting the source image back through a shader. Each lift
 * of the finger pushes a copy of the bitmap onto a bounded history that undo and redo walk, and
 * moves show a zoomed preview in one of two magnifier views. The seek bar sets the stroke width on
 * that same paint.
 */
package velmeria.photography.backgrounderaser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import velmeria.photography.MaskImageView.MaskImageView;
import velmeria.photography.util.ImageUtils;

public class EditingActivity extends Activity implements View.OnClickListener {

    private InterstitialAd interstitialAd;
    /**
     * Stroke width, starting at 30 and afterwards following the seek bar's progress.
     */
    int brushSize=30;
    SeekBar brushSeekBar;

    RelativeLayout editingLayout;
    EraserView eraserView;
    /**
     * True only from a move event until the next down or up; onDraw shows a magnifier only while
     * it is set.
     */
    boolean isDragging;
    MaskImageView magnifyLeft, magnifyRight;

    /**
     * sourceBitmap is the crop read from the application object and is never drawn into here;
     * editedBitmap is the working bitmap that strokes change and that Done hands on.
     */
    Bitmap sourceBitmap, editedBitmap;
    Paint shaderPaint;
    /**
     * One paint for every stroke, used for drawing into the bitmap, for the live path in onDraw
     * and for the magnifier preview; the eraser and pencil buttons change it in place.
     */
    private Paint brushPaint;
    private Path strokePath;
    /**
     * Latest touch position, read by onDraw to choose which magnifier to show.
     */
    private PointF touchPoint;
    Matrix matrix;

    BitmapShader bitmapShader;
    /**
     * Same as on the crop screen: the ad is shown from its load callback, so nothing appears if
     * loading fails.
     */
    public void loadInterstitialAd() {

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.full_screen_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                interstitialAd.show();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // Every button except the size toggle hides the size seek bar first. Pencil restores:
            // with no transfer mode, the stroke paints sourceBitmap's pixels at the same
            // positions, because the clamped shader is not shifted and view and bitmap coordinates
            // match; with no blur the edge is hard.
            case R.id.img_pencil:
                findViewById(R.id.ll_brush_size_seekbar).setVisibility(View.GONE);

                brushPaint.setXfermode(null);
                brushPaint.setColorFilter(null);
                BitmapShader bitmapShader = new BitmapShader(sourceBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                brushPaint.setStyle(Paint.Style.STROKE);
                brushPaint.setShader(bitmapShader);
                brushPaint.setMaskFilter(null);
                break;
            // Eraser: CLEAR mode with no shader makes stroked pixels transparent, and the 5 px
            // normal blur softens the edge.
            case R.id.img_eraser:
                findViewById(R.id.ll_brush_size_seekbar).setVisibility(View.GONE);

                brushPaint.setColorFilter(null);
                brushPaint.setShader(null);
                brushPaint.setStyle(Paint.Style.STROKE);
                brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                brushPaint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));

                break;

            case R.id.img_reset:
                findViewById(R.id.ll_brush_size_seekbar).setVisibility(View.GONE);

                eraserView.reset();
                break;
            case R.id.img_undo:
                findViewById(R.id.ll_brush_size_seekbar).setVisibility(View.GONE);

                eraserView.undo();
                break;

            // Brush toggles the size seek bar between shown and hidden.
            case R.id.img_brush:

                if (findViewById(R.id.ll_brush_size_seekbar).getVisibility() == View.GONE)
                    findViewById(R.id.ll_brush_size_seekbar).setVisibility(View.VISIBLE);
                else
                    findViewById(R.id.ll_brush_size_seekbar).setVisibility(View.GONE);


                break;

            // After an undo, redo or reset, editedBitmap is a new bitmap object, so the current
            // field value is read here at click time.
            case R.id.img_done:
                findViewById(R.id.ll_brush_size_seekbar).setVisibility(View.GONE);

                ((BackgroundEraser)getApplication()).editedBitmap = editedBitmap;

                Intent intent = new Intent(EditingActivity.this, EffectsActivity.class);
                startActivity(intent);

                if (ImageUtils.isNetworkAvailable(getApplicationContext()))
                    loadInterstitialAd();

                break;
            case R.id.img_redo:
                findViewById(R.id.ll_brush_size_seekbar).setVisibility(View.GONE);

                eraserView.redo();
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_editing);

        editingLayout = findViewById(R.id.rl_editing);
        // This must come before EraserView is built, because its constructor copies sourceBitmap.
        sourceBitmap = ((BackgroundEraser)getApplication()).croppedBitmap;

        brushSeekBar = findViewById(R.id.seekbar_brush);


        findViewById(R.id.img_eraser).setOnClickListener(this);
        findViewById(R.id.img_reset).setOnClickListener(this);
        findViewById(R.id.img_undo).setOnClickListener(this);
        findViewById(R.id.img_done).setOnClickListener(this);
        findViewById(R.id.img_brush).setOnClickListener(this);
        findViewById(R.id.img_pencil).setOnClickListener(this);
        findViewById(R.id.img_redo).setOnClickListener(this);


        magnifyLeft = findViewById(R.id.img_magnify_view_left);
        magnifyRight = findViewById(R.id.img_magnify_view_right);

        // Built in code and centred; its size comes from onMeasure, not from the layout
        // parameters.
        eraserView = new EraserView(this);
        RelativeLayout.LayoutParams relParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        eraserView.setLayoutParams(relParam);
        editingLayout.addView(eraserView);

        // brushPaint starts as the eraser, with CLEAR mode and a 5 px blur. Round joins and caps
        // let the short segments drawn on each move meet without gaps. It can be built after the
        // view is added because it is first used when the view draws or is touched, after onCreate
        // returns.
        brushPaint = new Paint();
        brushPaint.setAntiAlias(true);
        brushPaint.setDither(true);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeJoin(Paint.Join.ROUND);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);
        brushPaint.setStrokeWidth(brushSize);
        brushPaint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));
        brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        brushSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {


                // Width follows progress directly, so progress 0 gives width 0, which Android
                // draws as a hairline.
                brushSize = brushSeekBar.getProgress();
                brushPaint.setStrokeWidth(brushSize);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


    }


    /**
     * Draws the working bitmap at its own pixel size with the live path on top, turns touches into
     * strokes and keeps the undo history.
     */
    public class EraserView extends View {

        private ArrayList<Bitmap> history = new ArrayList<Bitmap>();
        /**
         * historyIndex is the current snapshot, or -1 for sourceBitmap before the first stroke;
         * historyTop is the last one redo can reach, and at most historyLimit snapshots are kept.
         */
        int historyIndex = -1, historyLimit = 5, historyTop = -1;

        /**
         * Canvas over the current editedBitmap. It is rebuilt each time editedBitmap is replaced,
         * so strokes land in the bitmap that onDraw shows.
         */
        Canvas drawCanvas;
        /**
         * Last point that was drawn to, not the last point touched; moves under 4 px leave it
         * unchanged.
         */
        private float lastX, lastY;
        Context context;

        /**
         * Requires sourceBitmap to be set already; the mutable copy made here is replaced when the
         * view is first sized.
         */
        public EraserView(Context context) {
            super(context);
            this.context = context;
            // strokePath is an activity field, shared with onDraw and the magnifier.
            strokePath = new Path();

            editedBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            bitmapShader = new BitmapShader(editedBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

            shaderPaint = new Paint();
            shaderPaint.setShader(bitmapShader);
        }

        /**
         * Only starts the path and hides both magnifiers; nothing reaches the bitmap until a move.
         */
        private void startStroke(float x, float y) {
            strokePath.reset();
            strokePath.moveTo(x, y);
            lastX = x;
            lastY = y;
            magnifyRight.setVisibility(View.GONE);
            magnifyLeft.setVisibility(View.GONE);
        }

        /**
         * Every lift pushes a snapshot, even a tap that drew nothing.
         */
        private void endStroke() {
            strokePath.reset();
            pushHistory();
            magnifyRight.setVisibility(View.GONE);
            magnifyLeft.setVisibility(View.GONE);
        }

        /**
         * Only moves of at least 4 px on either axis draw. A quadratic with its control at the
         * last drawn point goes halfway to the touch, a line goes back, and the segment is drawn
         * into the bitmap at once before the path restarts at that old point. For example, last
         * (100,100) and touch (110,102): the curve ends at (105,101), and the last point becomes
         * (110,102). A move to (102,101) draws nothing, but the magnifier still updates.
         */
        private void moveStroke(float x, float y) {
            float dx = Math.abs(x - lastX);
            float dy = Math.abs(y - lastY);
            if (dx >= 4 || dy >= 4) {
                strokePath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                strokePath.lineTo(lastX, lastY);
                drawCanvas.drawPath(strokePath, brushPaint);
                strokePath.reset();
                strokePath.moveTo(lastX, lastY);
                lastX = x;
                lastY = y;
            }
            applyMagnifier(x, y);
        }


        /**
         * Below the limit, the copy goes in just after the current index, and later entries are
         * dropped, so a stroke after an undo ends redo. At index 4 (historyLimit - 1), entries 1
         * to 4 move into a new list, which drops the oldest, and the new copy takes index 4 again.
         */
        private void pushHistory() {
            if (historyIndex < historyLimit - 1) {
                historyIndex++;
                history.add(historyIndex, editedBitmap.copy(Bitmap.Config.ARGB_8888, true));
                historyTop = historyIndex;
                // Removing from the end keeps the lower indices stable while trimming.
                for (int i = history.size() - 1; i > historyIndex; i--)
                    history.remove(i);
            } else {
                ArrayList<Bitmap> temp = new ArrayList<Bitmap>();
                for (int i = 0, j = 1; j < historyLimit; j++, i++)
                    temp.add(i, history.get(j));
                history.clear();
                history = temp;
                history.add(historyIndex, editedBitmap.copy(Bitmap.Config.ARGB_8888, true));
                historyTop = historyIndex;
            }
        }

        /**
         * Crops a 115 px square about the touch point, clamped inside the bitmap, and doubles it
         * to 230 px for the magnifier; a bitmap narrower than 115 px gives a square of its
         * narrower side. The current path is drawn without blur for the preview, and the brush's
         * own mask filter is then set back.
         */
        private void applyMagnifier(float x, float y) {
            // offset of the crop from the touch point, and the crop's side length
            int offset = 57;
            int size = Math.min(115, Math.min(editedBitmap.getWidth(), editedBitmap.getHeight()));
            Log.e("size ", size + "");
            // A full-size scratch copy lets the preview path be drawn without changing
            // editedBitmap.
            Bitmap tempBitmap = Bitmap.createBitmap(editedBitmap.getWidth(), editedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(tempBitmap);
            canvas.drawBitmap(editedBitmap, new Matrix(), null);
            MaskFilter brushFilter = brushPaint.getMaskFilter();
            brushPaint.setMaskFilter(null);
            canvas.drawPath(strokePath, brushPaint);
            brushPaint.setMaskFilter(brushFilter);
            // Example on a 400x600 bitmap with size 115: touch (30,580) gives dx -27, clamped to
            // 0, and dy 523, clamped to 600 - 115 = 485, so the crop starts at (0,485) and becomes
            // 230x230.
            int dx = (int) (x - offset);
            int dy = (int) (y - offset);

            if (dx < 0)
                dx = 0;
            if (dy < 0)
                dy = 0;
            Bitmap magnifyBitmap = Bitmap.createBitmap(tempBitmap,
                    (dx > tempBitmap.getWidth() - size) ? tempBitmap.getWidth() - size : dx,
                    (dy > tempBitmap.getHeight() - size) ? tempBitmap.getHeight() - size : dy,
                    size,
                    size);
            magnifyBitmap = Bitmap.createScaledBitmap(magnifyBitmap, magnifyBitmap.getWidth() * 2, magnifyBitmap.getHeight() * 2, true);
            // Both images are decoded from resources on every call, which means on every move
            // event.
            Bitmap maskBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mask);
            Bitmap glassBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.glass);
            // Both magnifiers get the same image; onDraw decides which one is visible.
            magnifyRight.setImages(magnifyBitmap, maskBitmap, glassBitmap);
            magnifyLeft.setImages(magnifyBitmap, maskBitmap, glassBitmap);
        }


        /**
         * Going back from index 0 to -1 shows sourceBitmap, the crop before any stroke. The restored
         * bitmap is a fresh copy, so later strokes don't alter the snapshot.
         */
        private void undo() {
            // At -1 the decrement gives -2, which fails the check and is reversed, so undo before
            // any snapshot does nothing.
            historyIndex--;
            if (historyIndex >= -1) {
                // A new bitmap and canvas each time keep drawCanvas on the bitmap that onDraw
                // shows.
                editedBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                drawCanvas = new Canvas(editedBitmap);
                drawCanvas.drawBitmap(historyIndex > -1 ? history.get(historyIndex) : sourceBitmap, new Matrix(), null);
                strokePath.reset();
                invalidate();
            } else
                historyIndex++;
        }

        /**
         * Moves forward only up to historyTop; past it the increment is taken back and nothing
         * changes. Starting from -1, it goes to snapshot 0, never back to sourceBitmap.
         */
        private void redo() {
            historyIndex++;
            if (historyIndex <= historyTop) {
                editedBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                drawCanvas = new Canvas(editedBitmap);
                drawCanvas.drawBitmap(history.get(historyIndex), new Matrix(), null);
                strokePath.reset();
                invalidate();
            } else
                historyIndex--;
        }

        /**
         * Rebuilds the working bitmap from sourceBitmap and clears the live path; historyIndex and
         * the snapshots stay as they are, so a later undo steps from the old index.
         */
        public void reset() {
            strokePath.reset();
            editedBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            drawCanvas = new Canvas(editedBitmap);
            drawCanvas.drawBitmap(sourceBitmap, new Matrix(), null);
            invalidate();
        }



        /**
         * The live path is drawn over the bitmap with the brush paint. While dragging, a touch in
         * the upper half shows the right magnifier and one in the lower half shows the left; on a
         * 600 px canvas, y = 300 still picks the right one.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawBitmap(editedBitmap, new Matrix(), null);
            canvas.drawPath(strokePath, brushPaint);
            if (isDragging) {
                if (touchPoint.y <= canvas.getHeight() / 2) {
                    magnifyRight.setVisibility(View.VISIBLE);
                    magnifyLeft.setVisibility(View.GONE);
                } else {
                    magnifyLeft.setVisibility(View.VISIBLE);
                    magnifyRight.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Always measures to the bitmap's pixel size and ignores the parent's specs, so each touch
         * coordinate maps straight onto a bitmap pixel.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(sourceBitmap.getWidth(), sourceBitmap.getHeight());
        }

        /**
         * Here drawCanvas first gets a value, so strokes depend on the view having been laid out;
         * each size change starts the working bitmap again from sourceBitmap.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            editedBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            drawCanvas = new Canvas(editedBitmap);
            drawCanvas.drawBitmap(sourceBitmap, new Matrix(), null);
        }

        /**
         * Down, move and up go to the stroke steps, with a redraw after each; other actions, such
         * as cancel, push no snapshot. Returning true keeps the rest of the gesture coming to this
         * view.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            touchPoint = new PointF();
            touchPoint.x = x;
            touchPoint.y = y;
            matrix = new Matrix();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isDragging = false;
                    startStroke(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    isDragging = true;
                    moveStroke(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    isDragging = false;
                    endStroke();
                    invalidate();
                    break;
            }
            return true;
        }

    }
}
