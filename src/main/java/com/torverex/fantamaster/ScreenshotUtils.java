package com.torverex.fantamaster;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public abstract class ScreenshotUtils {
    /**
     * Draws the view as it is laid out into a new bitmap of its size; null when it has no size or
     * the bitmap can't be made.
     */
    public static Bitmap captureView(View view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) return null;
        try {
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            return bitmap;
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }
}
