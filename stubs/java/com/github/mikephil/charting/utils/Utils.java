// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): charts drawn plainly on a Canvas.
// Written from its callers; called members only.
package com.github.mikephil.charting.utils;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;

/** Text measuring and drawing, and dp to pixels. */
public final class Utils {
    private Utils() {
    }

    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static int calcTextWidth(Paint paint, String text) {
        return (int) paint.measureText(text == null ? "" : text);
    }

    /** The height of the text's line: from the font's ascent to its descent. */
    public static int calcTextHeight(Paint paint, String text) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        return (int) Math.ceil(metrics.descent - metrics.ascent);
    }

    public static FSize calcTextSize(Paint paint, String text) {
        return new FSize(calcTextWidth(paint, text), calcTextHeight(paint, text));
    }

    /** The bounding box of a width x height rectangle turned by the angle. */
    public static FSize getSizeOfRotatedRectangleByDegrees(float width, float height, float degrees) {
        double radians = Math.toRadians(degrees);
        double cos = Math.abs(Math.cos(radians));
        double sin = Math.abs(Math.sin(radians));
        return new FSize((float) (width * cos + height * sin), (float) (width * sin + height * cos));
    }

    /**
     * Draws the text at (x, y), the anchor saying which point of the text's box lies there (0.5, 0: the middle of
     * its top edge), turned around that point by the angle.
     */
    public static void drawXAxisValue(Canvas canvas, String text, float x, float y, Paint paint, MPPointF anchor,
                                      float angleDegrees) {
        Paint.Align align = paint.getTextAlign();
        paint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float width = paint.measureText(text);
        float height = metrics.descent - metrics.ascent;
        float left = -anchor.x * width;
        float baseline = -anchor.y * height - metrics.ascent;
        if (angleDegrees == 0f) {
            canvas.drawText(text, x + left, y + baseline, paint);
        } else {
            canvas.save();
            canvas.translate(x, y);
            canvas.rotate(angleDegrees);
            canvas.drawText(text, left, baseline, paint);
            canvas.restore();
        }
        paint.setTextAlign(align);
    }
}
