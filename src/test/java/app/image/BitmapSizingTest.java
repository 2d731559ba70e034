/*
 * Checks BitmapSizing's arithmetic for decoding images at a reduced size. It covers the sample
 * size for fit-inside and crop scaling, with and without the last flag, and its floor of one. It
 * also covers how the sample size grows to keep the image under a texture size limit, the scale
 * factor, and how a target size fills a zero dimension from a fallback.
 */
package app.image;

import static org.junit.Assert.assertEquals;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapSizingTest {
    private static final ImageSize PHOTO = new ImageSize(4000, 3000);
    private static final ImageSize SQUARE = new ImageSize(500, 500);

    @Test
    public void sampleSizeFitsInsideOrCropsAndIsNeverBelowOne() {
        // The plain ratios are 4000/500 = 8 and 3000/500 = 6; fit-inside takes the larger and crop
        // the smaller.
        assertEquals(8, BitmapSizing.calculateSampleSize(PHOTO, SQUARE, ViewScaleType.FIT_INSIDE, false));
        assertEquals(6, BitmapSizing.calculateSampleSize(PHOTO, SQUARE, ViewScaleType.CROP, false));
        // With the flag set the results, 4 and 2, are powers of two at or below the plain ratios.
        assertEquals(4, BitmapSizing.calculateSampleSize(PHOTO, SQUARE, ViewScaleType.FIT_INSIDE, true));
        assertEquals(2, BitmapSizing.calculateSampleSize(PHOTO, new ImageSize(1000, 500), ViewScaleType.CROP, true));
        // A source smaller than the target would need a ratio below one, which is clamped to 1.
        assertEquals(1, BitmapSizing.calculateSampleSize(SQUARE, PHOTO, ViewScaleType.CROP, false));
    }

    @Test
    public void sampleSizeGrowsUntilTheImageFitsTheTextureLimit() {
        // With no GL limit reported the limit is the 2048 floor.
        ImageSize wide = new ImageSize(10000, 100);
        // Against a 2048 limit, 10000/4 = 2500 is still too wide and 10000/5 = 2000 fits, so 5.
        assertEquals(5, BitmapSizing.calculateMaxSampleSize(wide));
        // The target alone would give 10000/5000 = 2, but the texture limit raises it to 5; with
        // the flag set the first fitting power of two is 8, since 4 still leaves 2500.
        assertEquals(5, BitmapSizing.calculateSampleSize(wide, new ImageSize(5000, 100), ViewScaleType.FIT_INSIDE, false));
        assertEquals(8, BitmapSizing.calculateSampleSize(wide, new ImageSize(5000, 100), ViewScaleType.FIT_INSIDE, true));
    }

    @Test
    public void scaleAndTargetSizeRules() {
        // 500/4000 = 0.125 for fit-inside; with these arguments the smaller source gets 1, not an
        // enlargement.
        assertEquals(0.125f, BitmapSizing.calculateScale(PHOTO, SQUARE, ViewScaleType.FIT_INSIDE, false), 0f);
        assertEquals(1f, BitmapSizing.calculateScale(SQUARE, PHOTO, ViewScaleType.FIT_INSIDE, false), 0f);
        // The view reports width 0 and height 300: the zero width is taken from the fallback's 800
        // while the known height is kept.
        ImageSize target = BitmapSizing.resolveTargetSize(
                new NonViewAware(new ImageSize(0, 300), ViewScaleType.CROP), new ImageSize(800, 600));
        assertEquals(800, target.getWidth());
        assertEquals(300, target.getHeight());
    }
}
