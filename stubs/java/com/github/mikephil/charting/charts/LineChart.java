// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): charts drawn plainly on a Canvas.
// Written from its callers; called members only.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

/** Each set as a line through its entries, with circles on the points and, where asked, the area under it filled. */
public class LineChart extends BarLineChartBase<LineData> {
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineData getLineData() {
        return mData;
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (ILineDataSet set : mData.getDataSets()) {
            if (!set.isVisible() || set.getEntryCount() == 0) continue;
            Transformer trans = transformerFor(set);
            Path line = linePath(set, trans);
            if (set.isDrawFilledEnabled()) {
                YAxis axis = getAxis(set.getAxisDependency());
                // The fill always closes on y 0, held inside the axis range, and the set's fill
                // formatter and fill drawable are never read, while in the library the set's fill
                // formatter picks where the fill ends.
                float base = trans.pixelForY(Math.max(axis.mAxisMinimum, Math.min(axis.mAxisMaximum, 0f)));
                Path fill = new Path(line);
                fill.lineTo(trans.pixelForX(set.getEntryForIndex(set.getEntryCount() - 1).getX()), base);
                fill.lineTo(trans.pixelForX(set.getEntryForIndex(0).getX()), base);
                fill.close();
                mLinePaint.setStyle(Paint.Style.FILL);
                mLinePaint.setColor(set.getFillColor());
                mLinePaint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, mLinePaint);
            }
            mLinePaint.setStyle(Paint.Style.STROKE);
            mLinePaint.setStrokeWidth(set.getLineWidth());
            mLinePaint.setColor(set.getColor());
            canvas.drawPath(line, mLinePaint);
            if (!set.isDrawCirclesEnabled()) continue;
            mLinePaint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = trans.pixelForX(e.getX());
                float y = trans.pixelForY(e.getY());
                mLinePaint.setColor(set.getCircleColor(i));
                canvas.drawCircle(x, y, set.getCircleRadius(), mLinePaint);
                if (set.isDrawCircleHoleEnabled() && set.getCircleHoleRadius() < set.getCircleRadius()) {
                    // A hole colour of ColorTemplate.COLOR_NONE draws nothing visible here, so the
                    // circle stays solid, while the library leaves such a hole see-through.
                    mLinePaint.setColor(set.getCircleHoleColor());
                    canvas.drawCircle(x, y, set.getCircleHoleRadius(), mLinePaint);
                }
            }
        }
    }

    /** Straight from point to point, in steps, or in curves whose roundness is the set's cubic intensity. */
    private Path linePath(ILineDataSet set, Transformer trans) {
        Path path = new Path();
        float prevX = 0f;
        float prevY = 0f;
        float prevPrevX = 0f;
        float prevPrevY = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            float x = trans.pixelForX(e.getX());
            float y = trans.pixelForY(e.getY());
            if (i == 0) {
                path.moveTo(x, y);
            } else if (set.getMode() == LineDataSet.Mode.STEPPED) {
                path.lineTo(x, prevY);
                path.lineTo(x, y);
            } else if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER || set.getMode() == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                Entry next = set.getEntryForIndex(Math.min(i + 1, set.getEntryCount() - 1));
                float nextX = trans.pixelForX(next.getX());
                float nextY = trans.pixelForY(next.getY());
                float k = set.getCubicIntensity();
                if (set.getMode() == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                    float mid = (prevX + x) / 2f;
                    path.cubicTo(mid, prevY, mid, y, x, y);
                } else {
                    float from = i == 1 ? prevX : prevPrevX;
                    float fromY = i == 1 ? prevY : prevPrevY;
                    path.cubicTo(prevX + (x - from) * k, prevY + (y - fromY) * k,
                            x - (nextX - prevX) * k, y - (nextY - prevY) * k, x, y);
                }
            } else {
                path.lineTo(x, y);
            }
            prevPrevX = prevX;
            prevPrevY = prevY;
            prevX = x;
            prevY = y;
        }
        return path;
    }

    /** Above each point in view. */
    @Override
    protected void drawValues(Canvas canvas) {
        for (ILineDataSet set : mData.getDataSets()) {
            if (!set.isVisible() || !set.isDrawValuesEnabled()) continue;
            Transformer trans = transformerFor(set);
            // Values sit the circle radius plus 3.5 dp above the point; the library lifts them by
            // 1.75 times the circle radius, halved when circles are off.
            float offset = (set.isDrawCirclesEnabled() ? set.getCircleRadius() : 0f) + Utils.convertDpToPixel(3.5f);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = trans.pixelForX(e.getX());
                // Only x is checked against the view port, and values are written however many
                // entries there are; the library also skips values outside the port vertically and
                // writes none once the entries exceed the chart's max visible count.
                if (!mViewPortHandler.isInBoundsX(x)) continue;
                drawValue(canvas, set.getValueFormatter().getPointLabel(e), x, trans.pixelForY(e.getY()) - offset,
                        set.getValueTextColor(i), set);
            }
        }
    }
}
