/*
 * Draws a vertical dashed divider down the horizontal centre of the view. The paint is built once
 * in the constructor from colour and dimension resources, and onDraw only draws the line with it.
 */
package com.torverex.fantamaster;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.util.AttributeSet;
import android.view.View;

public class DashedLine extends View {

    private Paint linePaint;

    public DashedLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        Resources resources = getResources();
        linePaint = new Paint();
        linePaint.setColor(resources.getColor(R.color.bluegrey));

        int dashThickness = resources.getDimensionPixelSize(R.dimen.divider_size_vert);
        int dashWidth = resources.getDimensionPixelSize(R.dimen.divider_size_width);
        int pathSpacing = resources.getDimensionPixelSize(R.dimen.divider_gap_vert);

        linePaint.setStyle(Paint.Style.FILL);
        Path dashPath = new Path();
        // Each dash is a filled rectangle dashWidth wide and dashThickness tall. The effect
        // repeats it every pathSpacing pixels along the line, starting at phase 0. ROTATE turns
        // each stamp to follow the line's direction.
        dashPath.addRect(0, 0, dashWidth, dashThickness, Path.Direction.CW);

        linePaint.setPathEffect(new PathDashPathEffect(dashPath, pathSpacing, 0.0f,
                PathDashPathEffect.Style.ROTATE));

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawLine(getWidth() / 2, 0, getWidth() / 2, getHeight(), linePaint);
    }

}
