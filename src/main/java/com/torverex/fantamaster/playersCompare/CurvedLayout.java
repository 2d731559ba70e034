/*
 * Clips a RelativeLayout's children to a shape that is rectangular at the top and pointed at the
 * bottom. The side edges stop 29dp above the bottom, and two lines meet at the middle of the
 * bottom edge. The outline is rebuilt from the current width and height on every draw, so it
 * follows size changes.
 */
package com.torverex.fantamaster.playersCompare;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.torverex.fantamaster.DimensionUtils;

public class CurvedLayout extends RelativeLayout {

    private Path outline;
    private int outlineColor = 0xffff0000;

    public CurvedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    private void init(AttributeSet attrs, int defStyle) {
        setWillNotDraw(false);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        RectF rect = new RectF();
        rect.bottom = getHeight();
        rect.right = getWidth();
        rect.left = 0;
        rect.top = 0;
        outline = new Path();
        outline.moveTo(0, 0);
        outline.lineTo(getWidth(), 0);
        // Both side edges end 29dp above the bottom. That gap is the height of the point.
        outline.lineTo(getWidth(), getHeight() - DimensionUtils.dpToPx(29));
        outline.lineTo(getWidth()/2, getHeight());
        outline.lineTo(0, getHeight() - DimensionUtils.dpToPx(29));
        outline.lineTo(0, 0);
        // Clipping before super.dispatchDraw hides every part of the children that falls outside
        // the pointed shape.
        canvas.clipPath(outline);
        super.dispatchDraw(canvas);
    }
}
