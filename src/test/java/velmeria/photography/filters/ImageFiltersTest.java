/*
 * Robolectric tests of ImageFilters on small hand-built bitmaps. picture builds a one-row bitmap
 * from given colours and pixels reads any bitmap back row by row. The first test checks rules
 * shared by every filter: size and per-pixel alpha are kept, some opaque pixel changes, and the
 * source is left untouched. The others trace single pixels through clamping and colour rules.
 */
package velmeria.photography.filters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

@RunWith(RobolectricTestRunner.class)
public class ImageFiltersTest {

    private final ImageFilters filters = new ImageFilters();

    private static Bitmap picture(int... colors) {
        Bitmap bitmap = Bitmap.createBitmap(colors.length, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(colors, 0, colors.length, 0, 0, colors.length, 1);
        return bitmap;
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    @Test
    public void everyFilterKeepsSizeAndAlphaChangesColoursAndLeavesTheSource() {
        Bitmap source = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        int[] colors = new int[12];
        for (int i = 0; i < colors.length; i++)
            colors[i] = Color.argb(i == 0 ? 0 : 255, 40 + 15 * i, 200 - 12 * i, 90 + 5 * i);
        source.setPixels(colors, 0, 4, 0, 0, 4, 3);
        int[] before = pixels(source);
        List<UnaryOperator<Bitmap>> all = Arrays.asList(b -> filters.adjustBrightness(b, 30),
                b -> filters.applyTint(b, 200), b -> filters.applyHue(b, 90),
                b -> filters.applyToneShift(b, 10, 1.5, 0.6, 0.12), b -> filters.applyGrayLevel(b, 70),
                b -> filters.scaleChannels(b, 1.8, 1.8, 1.8), b -> filters.applyIntensity(b, 10),
                b -> filters.applyColorWash(b, Color.CYAN), filters::applyVintage, filters::applyColorBalance,
                filters::applyColorOverlay, filters::applyGradient, filters::applyShade, filters::applyGreen,
                filters::applyPink, filters::applyGray, filters::applyGreenTint, filters::applyFade);
        for (UnaryOperator<Bitmap> filter : all) {
            Bitmap result = filter.apply(source);
            assertEquals(4, result.getWidth());
            assertEquals(3, result.getHeight());
            int[] after = pixels(result);
            for (int i = 0; i < after.length; i++)
                assertEquals(Color.alpha(before[i]), Color.alpha(after[i]));
            // Only pixels 1 to 11 are compared, so a filter may leave the transparent pixel as it
            // is, but at least one opaque pixel must change.
            assertFalse(Arrays.equals(Arrays.copyOfRange(before, 1, 12), Arrays.copyOfRange(after, 1, 12)));
            assertArrayEquals(before, pixels(source));
        }
    }

    @Test
    public void channelsAreClampedToTheirRange() {
        Bitmap source = picture(Color.rgb(200, 10, 250));
        // Plus 100 gives 300, 110 and 350, clamped to 255, 110, 255; minus 100 gives 100, -90 and
        // 150, with -90 clamped to 0.
        assertEquals(Color.rgb(255, 110, 255), filters.adjustBrightness(source, 100).getPixel(0, 0));
        assertEquals(Color.rgb(100, 0, 150), filters.adjustBrightness(source, -100).getPixel(0, 0));
        assertEquals(Color.rgb(200, 10, 250), filters.adjustBrightness(source, 0).getPixel(0, 0));
        // Doubling gives 400, 20 and 500, clamped to 255, 20, 255.
        assertEquals(Color.rgb(255, 20, 255), filters.scaleChannels(source, 2, 2, 2).getPixel(0, 0));
        assertEquals(Color.rgb(255, 0, 255), filters.applyIntensity(source, 100).getPixel(0, 0));
    }

    @Test
    public void coloursFollowTheirRules() {
        assertEquals(Color.GREEN, filters.applyHue(picture(Color.RED), 120).getPixel(0, 0));
        // A turn of -360 degrees must bring red back to itself.
        assertEquals(Color.RED, filters.applyHue(picture(Color.RED), -360).getPixel(0, 0));
        int tinted = filters.applyTint(picture(Color.rgb(128, 128, 128)), 240).getPixel(0, 0);
        // Tint 240 on mid gray leaves blue at 128 and keeps red equal to green.
        assertEquals(128, Color.blue(tinted));
        assertEquals(Color.red(tinted), Color.green(tinted));
        assertEquals(Color.rgb(128, 128, 128), filters.applyGray(picture(Color.rgb(128, 128, 128))).getPixel(0, 0));
        // With two pixels, each channel's lower value must go to 0 and its higher to 255, giving
        // black and white.
        Bitmap balanced = filters.applyColorBalance(picture(Color.rgb(50, 60, 70), Color.rgb(150, 160, 170)));
        assertEquals(Color.BLACK, balanced.getPixel(0, 0));
        assertEquals(Color.WHITE, balanced.getPixel(1, 0));
    }
}
