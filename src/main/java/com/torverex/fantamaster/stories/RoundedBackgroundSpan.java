package com.torverex.fantamaster.stories;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.LineBackgroundSpan;

/**
 * Draws a rounded box of one colour behind each line of the text it covers, padded left and right
 * by padding, with corners of the given radius. Lines are taken as centred in their layout (as the
 * story overlays are, and as a wrap_content label is).
 */
public class RoundedBackgroundSpan implements LineBackgroundSpan {
    private int backgroundColor;
    private final float padding;
    private final float radius;
    private final RectF rect = new RectF();

    public RoundedBackgroundSpan(int backgroundColor, float padding, float radius) {
        this.backgroundColor = backgroundColor;
        this.padding = padding;
        this.radius = radius;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setColor(int color) {
        this.backgroundColor = color;
    }

    @Override
    public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline, int bottom,
                               CharSequence text, int start, int end, int lineNumber) {
        int last = end;
        while (last > start && Character.isWhitespace(text.charAt(last - 1))) last--;
        if (last <= start) return;
        float width = paint.measureText(text, start, last);
        float x = left + (right - left - width) / 2f;
        int color = paint.getColor();
        Paint.Style style = paint.getStyle();
        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        rect.set(x - padding, top, x + width + padding, bottom);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(color);
        paint.setStyle(style);
    }
}
