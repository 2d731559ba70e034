/*
 * Computes decode sample sizes and scale factors for the image loader, bounded by the GPU's
 * maximum texture size. A static initializer queries GL_MAX_TEXTURE_SIZE once, and both
 * calculateSampleSize and calculateMaxSampleSize use that limit. resolveTargetSize takes the size
 * to aim for from a view, falling back to a default per axis.
 */
package app.image;

import android.opengl.GLES10;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public final class BitmapSizing {
    /**
     * A square size set in the static block, at least 2048 on each side.
     */
    private static ImageSize maxTextureSize;

    static {
        final int[] maxTextureSizeArray = new int[1];
        // If the query writes nothing, the array stays 0 and the 2048 floor applies.
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSizeArray, 0);
        int maxTextureSize = Math.max(maxTextureSizeArray[0], 2048);
        BitmapSizing.maxTextureSize = new ImageSize(maxTextureSize, maxTextureSize);
    }

    /**
     * Computes the sample size for decoding an image of the given size into the target size.<br />
     * <br />
     * The result is never below 1 and keeps the decoded image within the maximum texture size.
     */
    public static int calculateSampleSize(ImageSize imageSize, ImageSize targetSize, ViewScaleType scaleType, boolean powerOf2Scale) {
        int width = imageSize.getWidth();
        int height = imageSize.getHeight();
        int targetWidth = targetSize.getWidth();
        int targetHeight = targetSize.getHeight();

        int scale = 1;
        switch (scaleType) {
            case FIT_INSIDE:
                if (powerOf2Scale) {
                    final int halfWidth = width / 2;
                    final int halfHeight = height / 2;
                    // FIT_INSIDE doubles the scale until both halves fit: 4000x3000 into 500x500
                    // has halves 2000x1500, the scale goes 1, 2, 4, and 4 is returned.
                    while ((halfWidth / scale) > targetWidth || (halfHeight / scale) > targetHeight) {
                        scale *= 2;
                    }
                } else {
                    // Integer division truncates, so 4000x3000 into 500x500 gives max(8, 6) = 8.
                    scale = Math.max(width / targetWidth, height / targetHeight); // max == FIT_INSIDE
                }
                break;
            case CROP:
                if (powerOf2Scale) {
                    final int halfWidth = width / 2;
                    final int halfHeight = height / 2;
                    // CROP stops once either half fits, so the decoded image still covers the
                    // target on both axes; 4000x3000 into 500x500 stops at 4 because 2000/4 is no
                    // longer above 500.
                    while ((halfWidth / scale) > targetWidth && (halfHeight / scale) > targetHeight) {
                        scale *= 2;
                    }
                } else {
                    // min keeps the smaller ratio so the image still covers the target: 4000x3000
                    // into 500x500 gives min(8, 6) = 6.
                    scale = Math.min(width / targetWidth, height / targetHeight); // min == CROP
                }
                break;
        }
        // A target larger than the image makes the divisions 0, and the floor of 1 means no
        // downsampling.
        if (scale < 1) {
            scale = 1;
        }
        // The texture limit can raise the scale further but never lower it.
        scale = fitSampleSize(width, height, scale, powerOf2Scale);
        return scale;
    }

    /**
     * Computes the ratio of the fitted target width to the image width, or 1 when no scaling applies.
     */
    public static float calculateScale(ImageSize imageSize, ImageSize targetSize, ViewScaleType scaleType, boolean powerOf2Scale) {
        int width = imageSize.getWidth();
        int height = imageSize.getHeight();
        int targetWidth = targetSize.getWidth();
        int targetHeight = targetSize.getHeight();

        float scaleX = (float) width / targetWidth;
        float scaleY = (float) height / targetHeight;

        // Picks the axis that limits the fit and derives the other target side from it, keeping
        // the aspect ratio. For FIT_INSIDE, 4000x3000 into 500x500 gives scaleX 8 and scaleY 6, so
        // targetHeight becomes 375 and the result is 500/4000 = 0.125.
        if (scaleType == ViewScaleType.FIT_INSIDE && scaleX >= scaleY || (scaleType == ViewScaleType.CROP && scaleX < scaleY)) {
            targetHeight = (int) (height / scaleX);
        } else {
            targetWidth = (int) (width / scaleY);
        }
        float scale = 1;
        // In power-of-two mode any change of size counts, including enlargement; otherwise only a
        // shrink on both axes counts, so small images keep 1.
        if (powerOf2Scale && (targetWidth != width && targetHeight != height)
                || (!powerOf2Scale && targetWidth < width && targetHeight < height)) {
            scale = (float) targetWidth / width;
        }
        return scale;
    }

    public static int calculateMaxSampleSize(ImageSize image) {
        int width = image.getWidth();
        int height = image.getHeight();

        final int maxWidth = maxTextureSize.getWidth();
        final int maxHeight = maxTextureSize.getHeight();

        // Takes the ceiling on each axis: 5000x3000 with a 4096 limit gives max(2, 1) = 2.
        int scale = Math.max((int) Math.ceil((float) width / maxWidth), (int) Math.ceil((float) height / maxHeight));
        return scale;
    }

    /**
     * Computes sample size for downscaling image size to fit devices max texture size.
     */
    private static int fitSampleSize(int imageWidth, int imageHeight, int scale, boolean powerOf2Scale) {
        final int maxWidth = maxTextureSize.getWidth();
        final int maxHeight = maxTextureSize.getHeight();
        // Grows the scale by doubling or by one until the decoded size fits the limit on both
        // axes.
        while ((imageWidth / scale) > maxWidth || (imageHeight / scale) > maxHeight) {
            if (powerOf2Scale) {
                scale *= 2;
            } else {
                scale += 1;
            }
        }
        return scale;
    }

    public static ImageSize resolveTargetSize(ImageAware sizeSource, ImageSize defaultSize) {
        int targetWidth = sizeSource.getWidth();
        // A non-positive view size falls back to the default, one axis at a time.
        if (targetWidth <= 0) {
            targetWidth = defaultSize.getWidth();
        }
        int targetHeight = sizeSource.getHeight();
        if (targetHeight <= 0) {
            targetHeight = defaultSize.getHeight();
        }
        return new ImageSize(targetWidth, targetHeight);
    }
}
