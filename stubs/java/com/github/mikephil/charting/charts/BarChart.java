// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): charts drawn plainly on a Canvas.
// Written from its callers; called members only.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

/** Bars from zero (or the axis's end nearest it) to each entry's y, a bar width wide, in the set's colours. */
public class BarChart extends BarLineChartBase<BarData> {
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mShadowPaint = new Paint();
    private boolean mDrawBarShadow = false;
    private boolean mDrawValueAboveBar = true;
    private boolean mFitBars = false;

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mShadowPaint.setColor(Color.rgb(215, 215, 215));
    }

    public BarData getBarData() {
        return mData;
    }

    /** A grey bar the full height behind each bar. */
    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    /** Leaves half a bar of room at both ends of the x axis, so the outer bars show whole. */
    public void setFitBars(boolean enabled) {
        mFitBars = enabled;
    }

    /** Groups the sets' bars side by side from fromX (BarData.groupBars) and redraws. */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        if (mData == null) throw new RuntimeException("You need to set data for the chart before grouping bars.");
        mData.groupBars(fromX, groupSpace, barSpace);
        notifyDataSetChanged();
    }

    @Override
    protected void calcMinMax() {
        super.calcMinMax();
        if (mFitBars) mXAxis.calculate(mData.getXMin() - mData.getBarWidth() / 2f, mData.getXMax() + mData.getBarWidth() / 2f);
    }

    @Override
    protected void drawData(Canvas canvas) {
        float half = mData.getBarWidth() / 2f;
        for (IBarDataSet set : mData.getDataSets()) {
            if (!set.isVisible()) continue;
            Transformer trans = transformerFor(set);
            YAxis axis = getAxis(set.getAxisDependency());
            float base = Math.max(axis.mAxisMinimum, Math.min(axis.mAxisMaximum, 0f));
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float left = trans.pixelForX(e.getX() - half);
                float right = trans.pixelForX(e.getX() + half);
                if (right < mViewPortHandler.contentLeft() || left > mViewPortHandler.contentRight()) continue;
                if (mDrawBarShadow) {
                    canvas.drawRect(left, mViewPortHandler.contentTop(), right, mViewPortHandler.contentBottom(), mShadowPaint);
                }
                float top = trans.pixelForY(e.getY());
                float bottom = trans.pixelForY(base);
                mBarPaint.setColor(set.getColor(i));
                canvas.drawRect(left, Math.min(top, bottom), right, Math.max(top, bottom), mBarPaint);
            }
        }
    }

    /** Above (or just inside) the top of each bar in view. */
    @Override
    protected void drawValues(Canvas canvas) {
        float offset = Utils.convertDpToPixel(4.5f);
        for (IBarDataSet set : mData.getDataSets()) {
            if (!set.isVisible() || !set.isDrawValuesEnabled()) continue;
            Transformer trans = transformerFor(set);
            float textHeight = Utils.calcTextHeight(mValuePaint, "8");
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float x = trans.pixelForX(e.getX());
                if (!mViewPortHandler.isInBoundsX(x)) continue;
                float y = trans.pixelForY(e.getY());
                boolean up = e.getY() >= 0;
                float valueY = mDrawValueAboveBar ? (up ? y - offset : y + offset + textHeight)
                        : (up ? y + offset + textHeight : y - offset);
                drawValue(canvas, set.getValueFormatter().getBarLabel(e), x, valueY, set.getValueTextColor(i), set);
            }
        }
    }
}
