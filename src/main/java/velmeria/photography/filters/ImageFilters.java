/*
 * Pixel filters built on one loop. map reads every pixel and hands its red, green and blue as
 * doubles to a PixelOp, together with the pixel's position and the picture size. It then rounds,
 * clamps and writes them back with the original alpha into a new ARGB_8888 bitmap. Each filter is
 * a small PixelOp, and several only call another with fixed arguments. Values may leave 0..255
 * inside an op; only withHsv and the final clamp bring them back.
 */
package velmeria.photography.filters;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.function.Consumer;

/**
 * Colour filters for the effects screen. Each returns a new bitmap the size of its source, keeps
 * each pixel's alpha and leaves the source unchanged.
 */
public class ImageFilters {

    /**
     * Changes one pixel's red, green and blue, given in rgb, at (x, y) of a width x height picture.
     * The results are rounded and clamped to 0..255 afterwards.
     */
    private interface PixelOp {
        void apply(double[] rgb, int x, int y, int width, int height);
    }

    private static int[] pixelsOf(Bitmap src) {
        int[] pixels = new int[src.getWidth() * src.getHeight()];
        src.getPixels(pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
        return pixels;
    }

    /**
     * The pixel array is overwritten slot by slot as it is read, and one rgb array is reused for
     * every pixel, so an op must not keep that array.
     */
    private static Bitmap map(Bitmap src, PixelOp op) {
        int width = src.getWidth(), height = src.getHeight();
        int[] pixels = pixelsOf(src);
        double[] rgb = new double[3];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x, pixel = pixels[i];
                rgb[0] = Color.red(pixel);
                rgb[1] = Color.green(pixel);
                rgb[2] = Color.blue(pixel);
                op.apply(rgb, x, y, width, height);
                // Example: rgb of 270.4, -3 and 99.5 is written as 255, 0 and 100.
                pixels[i] = Color.argb(Color.alpha(pixel), clamp(rgb[0]), clamp(rgb[1]), clamp(rgb[2]));
            }
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }

    private static double grey(double[] rgb) {
        // The common luma weights sum to 1, so a pixel that is already grey keeps its value.
        return 0.299 * rgb[0] + 0.587 * rgb[1] + 0.114 * rgb[2];
    }

    /** Moves each channel the given fraction of the way towards the matching channel of target. */
    private static void blend(double[] rgb, double[] target, double fraction) {
        for (int c = 0; c < 3; c++)
            rgb[c] += (target[c] - rgb[c]) * fraction;
    }

    private static double[] channels(int color) {
        return new double[] { Color.red(color), Color.green(color), Color.blue(color) };
    }

    /** Sets the pixel's hue, saturation and value through fn, which changes hsv in place. */
    private static void withHsv(double[] rgb, float[] hsv, Consumer<float[]> fn) {
        // RGBToHSV takes ints, so values pushed out of range by an op are clamped first.
        Color.RGBToHSV(clamp(rgb[0]), clamp(rgb[1]), clamp(rgb[2]), hsv);
        fn.accept(hsv);
        int color = Color.HSVToColor(hsv);
        rgb[0] = Color.red(color);
        rgb[1] = Color.green(color);
        rgb[2] = Color.blue(color);
    }

    public Bitmap adjustBrightness(Bitmap src, int value) {
        // Adds the same amount to each channel, and a negative value darkens. Example: value 20
        // turns 250 into 255 after clamping.
        return map(src, (rgb, x, y, w, h) -> {
            for (int c = 0; c < 3; c++)
                rgb[c] += value;
        });
    }

    /** Colours the picture with the hue at degree, keeping each pixel's brightness (HSV value). */
    public Bitmap applyTint(Bitmap src, int degree) {
        float[] hsv = new float[3];
        // One hsv array is shared by all pixels of a call, which works because map visits them one
        // at a time.
        return map(src, (rgb, x, y, w, h) -> withHsv(rgb, hsv, v -> {
            v[0] = degree % 360;
            // Saturation moves halfway to 1, so even grey pixels take the tint: 0 becomes 0.5 and
            // 0.6 becomes 0.8.
            v[1] = (v[1] + 1) / 2;
        }));
    }

    public Bitmap applyHue(Bitmap src, float degrees) {
        float[] hsv = new float[3];
        // The double remainder keeps the hue in 0..360 for negative shifts. Example: hue 10
        // shifted by -30 gives -20, then 340.
        return map(src, (rgb, x, y, w, h) -> withHsv(rgb, hsv, v -> v[0] = ((v[0] + degrees) % 360 + 360) % 360));
    }

    public Bitmap applyToneShift(Bitmap src, int depth, double red, double green, double blue) {
        double[] factors = { red, green, blue };
        return map(src, (rgb, x, y, w, h) -> {
            // Each channel becomes the pixel's grey plus depth times its factor, so only a toned
            // grey remains. Example: grey 100, depth 20 and a red factor of 1 give red 120.
            double grey = grey(rgb);
            for (int c = 0; c < 3; c++)
                rgb[c] = grey + depth * factors[c];
        });
    }

    public Bitmap applyGrayLevel(Bitmap src, double percent) {
        return map(src, (rgb, x, y, w, h) -> {
            double grey = grey(rgb);
            // percent 100 gives full grey, 0 leaves the pixel unchanged, and 50 goes halfway.
            blend(rgb, new double[] { grey, grey, grey }, percent / 100);
        });
    }

    public Bitmap scaleChannels(Bitmap src, double red, double green, double blue) {
        return map(src, (rgb, x, y, w, h) -> {
            rgb[0] *= red;
            rgb[1] *= green;
            rgb[2] *= blue;
        });
    }

    /** Pushes each channel away from the pixel's grey by amount percent. */
    public Bitmap applyIntensity(Bitmap src, int amount) {
        return map(src, (rgb, x, y, w, h) -> {
            // amount 0 leaves the pixel as it is, -100 gives grey, and positive values raise
            // saturation. Example: amount 50 turns a channel of 200 over a grey of 100 into 250.
            double grey = grey(rgb);
            for (int c = 0; c < 3; c++)
                rgb[c] = grey + (rgb[c] - grey) * (1 + amount / 100.0);
        });
    }

    public Bitmap applyColorWash(Bitmap src, int color) {
        double[] target = channels(color);
        // Every pixel moves halfway towards the given colour.
        return map(src, (rgb, x, y, w, h) -> blend(rgb, target, 0.5));
    }

    /** Sepia tones. */
    public Bitmap applyVintage(Bitmap src) {
        return map(src, (rgb, x, y, w, h) -> {
            double r = rgb[0], g = rgb[1], b = rgb[2];
            // Each output mixes all three inputs; the red and green weights sum to more than 1, so
            // bright pixels clip at 255.
            rgb[0] = 0.393 * r + 0.769 * g + 0.189 * b;
            rgb[1] = 0.349 * r + 0.686 * g + 0.168 * b;
            rgb[2] = 0.272 * r + 0.534 * g + 0.131 * b;
        });
    }

    /** Stretches each channel over the visible pixels to the full 0..255 range. */
    public Bitmap applyColorBalance(Bitmap src) {
        int[] low = { 255, 255, 255 }, high = { 0, 0, 0 };
        for (int pixel : pixelsOf(src)) {
            // Fully transparent pixels are left out of the range so hidden colour does not widen
            // it; they are still mapped below and clamped.
            if (Color.alpha(pixel) == 0)
                continue;
            int[] values = { Color.red(pixel), Color.green(pixel), Color.blue(pixel) };
            for (int c = 0; c < 3; c++) {
                low[c] = Math.min(low[c], values[c]);
                high[c] = Math.max(high[c], values[c]);
            }
        }
        return map(src, (rgb, x, y, w, h) -> {
            // A flat channel, where high equals low, is left as it is, which avoids division by
            // zero. Example: low 50 and high 200 turn 125 into 127.5, written as 128.
            for (int c = 0; c < 3; c++)
                if (high[c] > low[c])
                    rgb[c] = (rgb[c] - low[c]) * 255 / (high[c] - low[c]);
        });
    }

    /** The overlay blend of an orange colour over the picture. */
    public Bitmap applyColorOverlay(Bitmap src) {
        double[] top = channels(Color.rgb(255, 128, 32));
        return map(src, (rgb, x, y, w, h) -> {
            // Channels below 128 are multiplied by the overlay colour and the rest are screened.
            // Example: red 64 under an overlay red of 255 gives 128.
            for (int c = 0; c < 3; c++)
                rgb[c] = rgb[c] < 128 ? 2 * rgb[c] * top[c] / 255
                        : 255 - 2 * (255 - rgb[c]) * (255 - top[c]) / 255;
        });
    }

    /** Blends the picture with a colour that goes from magenta at the top to blue at the bottom. */
    public Bitmap applyGradient(Bitmap src) {
        double[] top = channels(Color.MAGENTA), bottom = channels(Color.BLUE), mix = new double[3];
        return map(src, (rgb, x, y, w, h) -> {
            // t runs from 0 on the first row to 1 on the last; a one-row picture uses 0, so zero
            // is never a divisor.
            double t = h > 1 ? y / (double) (h - 1) : 0;
            for (int c = 0; c < 3; c++)
                mix[c] = top[c] + (bottom[c] - top[c]) * t;
            // The picture keeps 60 percent of its own colour.
            blend(rgb, mix, 0.4);
        });
    }

    /** Darkens the picture towards its edges. */
    public Bitmap applyShade(Bitmap src) {
        return map(src, (rgb, x, y, w, h) -> {
            // dx and dy are about -1 at the left or top edge, 0 at the centre and about 1 at the
            // right or bottom. The factor is 1 at the centre, about 0.6 at the middle of an edge
            // and 0.2 at a corner, and is never negative.
            double dx = (x - (w - 1) / 2.0) / (w / 2.0), dy = (y - (h - 1) / 2.0) / (h / 2.0);
            double factor = Math.max(0, 1 - 0.4 * (dx * dx + dy * dy));
            for (int c = 0; c < 3; c++)
                rgb[c] *= factor;
        });
    }

    public Bitmap applyGreen(Bitmap src) {
        // Keeps 40 percent of red and blue and raises green by a quarter before clamping.
        return scaleChannels(src, 0.4, 1.25, 0.4);
    }

    public Bitmap applyPink(Bitmap src) {
        return applyColorWash(src, Color.rgb(255, 105, 180));
    }

    public Bitmap applyGray(Bitmap src) {
        return applyGrayLevel(src, 100);
    }

    public Bitmap applyGreenTint(Bitmap src) {
        return applyTint(src, 120);
    }

    /** A washed-out picture: less contrast, lighter. */
    public Bitmap applyFade(Bitmap src) {
        return map(src, (rgb, x, y, w, h) -> {
            // Maps 0 to 90 and 255 to 243, squeezing the range so blacks lift.
            for (int c = 0; c < 3; c++)
                rgb[c] = rgb[c] * 0.6 + 90;
        });
    }
}
