// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): charts drawn plainly on a Canvas.
// Written from its callers; called members only.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** A y axis of a bar or line chart: labels beside the content, horizontal grid lines, its line and limit lines. */
public class YAxisRenderer extends AxisRenderer {
    protected YAxis mYAxis;

    public YAxisRenderer(ViewPortHandler viewPortHandler, YAxis yAxis, Transformer trans) {
        super(viewPortHandler, trans, yAxis);
        mYAxis = yAxis;
    }

    @Override
    public void renderAxisLabels(Canvas c) {
        if (!mYAxis.isEnabled() || !mYAxis.isDrawLabelsEnabled()) return;
        setupLabelPaint();
        boolean left = mYAxis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        mAxisLabelPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        // Labels always sit just outside the content here, whatever the axis's label position,
        // unlike MPAndroidChart, which can also draw them inside the chart.
        float x = left ? mViewPortHandler.offsetLeft() - mYAxis.getXOffset()
                : mViewPortHandler.contentRight() + mYAxis.getXOffset();
        // MPAndroidChart adds the axis's y offset to this shift; this stub leaves it out.
        float half = Utils.calcTextHeight(mAxisLabelPaint, "A") / 2.5f;
        for (int i = 0; i < mYAxis.mEntryCount; i++) {
            float y = mTrans.pixelForY(mYAxis.mEntries[i]);
            c.drawText(mYAxis.getFormattedLabel(i), x, y + half, mAxisLabelPaint);
        }
    }

    @Override
    public void renderGridLines(Canvas c) {
        if (!mYAxis.isEnabled()) return;
        if (mYAxis.isDrawGridLinesEnabled()) {
            mGridPaint.setColor(mYAxis.getGridColor());
            mGridPaint.setStrokeWidth(mYAxis.getGridLineWidth());
            for (int i = 0; i < mYAxis.mEntryCount; i++) {
                float y = mTrans.pixelForY(mYAxis.mEntries[i]);
                c.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mGridPaint);
            }
        }
        if (mYAxis.isDrawZeroLineEnabled()) {
            float y = mTrans.pixelForY(0f);
            // This stub draws the zero line with the axis line's paint, color and width, not with
            // the zero line's own color and width as MPAndroidChart does.
            c.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mAxisLinePaint);
        }
    }

    @Override
    public void renderAxisLine(Canvas c) {
        if (!mYAxis.isEnabled() || !mYAxis.isDrawAxisLineEnabled()) return;
        mAxisLinePaint.setColor(mYAxis.getAxisLineColor());
        mAxisLinePaint.setStrokeWidth(mYAxis.getAxisLineWidth());
        float x = mYAxis.getAxisDependency() == YAxis.AxisDependency.LEFT ? mViewPortHandler.contentLeft()
                : mViewPortHandler.contentRight();
        c.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mAxisLinePaint);
    }

    /** Horizontal lines at the axis's limits, with their labels. */
    @Override
    public void renderLimitLines(Canvas c) {
        for (LimitLine line : mYAxis.getLimitLines()) {
            if (!line.isEnabled()) continue;
            float y = mTrans.pixelForY(line.getLimit());
            setupLimitLinePaint(line);
            Path path = new Path();
            path.moveTo(mViewPortHandler.contentLeft(), y);
            path.lineTo(mViewPortHandler.contentRight(), y);
            c.drawPath(path, mLimitLinePaint);
            String label = line.getLabel();
            if (label == null || label.isEmpty()) continue;
            Paint text = limitLabelPaint(line);
            boolean right = line.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_TOP
                    || line.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_BOTTOM;
            boolean top = line.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_TOP
                    || line.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_TOP;
            text.setTextAlign(right ? Paint.Align.RIGHT : Paint.Align.LEFT);
            float x = right ? mViewPortHandler.contentRight() - line.getXOffset()
                    : mViewPortHandler.contentLeft() + line.getXOffset();
            float offset = line.getLineWidth() + line.getYOffset();
            c.drawText(label, x, top ? y - offset : y + offset + Utils.calcTextHeight(text, label), text);
        }
    }
}
