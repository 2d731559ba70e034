// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): charts drawn plainly on a Canvas.
// Written from its callers; called members only.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;
import com.github.mikephil.charting.renderer.YAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

/**
 * One spoke per entry index, evenly round the centre from the rotation angle; a web of spokes and rings at the y
 * axis's label values; each set a closed line at its values' distances (y axis minimum at the centre, maximum at the
 * rim); the x axis's labels, by index, outside the rim.
 */
public class RadarChart extends PieRadarChartBase<RadarData> {
    private final YAxis mYAxis = new YAxis(YAxis.AxisDependency.LEFT);
    private final XAxis mXAxis = new XAxis();
    private final YAxisRenderer mYAxisRenderer = new YAxisRenderer(mViewPortHandler, mYAxis, new Transformer(mViewPortHandler));
    private final Paint mWebPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDataPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mWebLineWidth = Utils.convertDpToPixel(2.5f);
    private float mInnerWebLineWidth = Utils.convertDpToPixel(1.5f);
    private int mWebColor = Color.rgb(122, 122, 122);
    private int mWebColorInner = Color.rgb(122, 122, 122);
    private int mWebAlpha = 150;
    private boolean mDrawWeb = true;

    public RadarChart(Context context) {
        this(context, null);
    }

    public RadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWebPaint.setStyle(Paint.Style.STROKE);
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
    }

    public YAxis getYAxis() {
        return mYAxis;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    /** The spokes' width, in dp. */
    public void setWebLineWidth(float width) {
        mWebLineWidth = Utils.convertDpToPixel(width);
    }

    /** The rings' width, in dp. */
    public void setWebLineWidthInner(float width) {
        mInnerWebLineWidth = Utils.convertDpToPixel(width);
    }

    public void setWebColor(int color) {
        mWebColor = color;
    }

    public void setWebColorInner(int color) {
        mWebColorInner = color;
    }

    /** 0 to 255. */
    public void setWebAlpha(int alpha) {
        mWebAlpha = alpha;
    }

    public void setDrawWeb(boolean enabled) {
        mDrawWeb = enabled;
    }

    /** Degrees between two spokes. */
    public float getSliceAngle() {
        // With no data or no entries this gives 360 degrees, whereas MPAndroidChart divides 360 by
        // the largest set's entry count directly.
        IRadarDataSet largest = mData == null ? null : mData.getMaxEntryCountSet();
        return 360f / Math.max(1, largest == null ? 1 : largest.getEntryCount());
    }

    @Override
    protected float getRequiredBaseOffset() {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled()) return Utils.convertDpToPixel(10f);
        setupLabelPaint();
        float widest = 0f;
        int count = mData.getMaxEntryCountSet() == null ? 0 : mData.getMaxEntryCountSet().getEntryCount();
        for (int i = 0; i < count; i++) {
            widest = Math.max(widest, mLabelPaint.measureText(mXAxis.getValueFormatter().getAxisLabel(i, mXAxis)));
        }
        return Math.max(widest, Utils.calcTextHeight(mLabelPaint, "Q")) + mXAxis.getYOffset();
    }

    private void setupLabelPaint() {
        mLabelPaint.setTypeface(mXAxis.getTypeface());
        mLabelPaint.setTextSize(mXAxis.getTextSize());
        mLabelPaint.setColor(mXAxis.getTextColor());
    }

    private float[] point(MPPointF center, float distance, float angle) {
        double rad = Math.toRadians(angle);
        return new float[]{center.x + (float) (distance * Math.cos(rad)), center.y + (float) (distance * Math.sin(rad))};
    }

    /**
     * Draws the web, each visible set's shape and values, and the x axis labels on its own. Unlike
     * MPAndroidChart's radar chart, it never draws the y axis's labels or the y axis's limit
     * lines, whatever those are set to.
     */
    @Override
    protected void drawChart(Canvas canvas) {
        mYAxis.calculate(mData.getYMin(), mData.getYMax());
        mYAxisRenderer.computeAxis(mYAxis.mAxisMinimum, mYAxis.mAxisMaximum, false);
        calculateOffsets();
        MPPointF center = getCenterOffsets();
        float radius = getRadius();
        IRadarDataSet largest = mData.getMaxEntryCountSet();
        int count = largest == null ? 0 : largest.getEntryCount();
        if (radius <= 0f || count == 0) return;
        float slice = getSliceAngle();
        float start = getRotationAngle();
        float factor = mYAxis.mAxisRange == 0f ? 0f : radius / mYAxis.mAxisRange;
        if (mDrawWeb) {
            mWebPaint.setStrokeWidth(mWebLineWidth);
            mWebPaint.setColor(mWebColor);
            mWebPaint.setAlpha(mWebAlpha);
            for (int i = 0; i < count; i++) {
                float[] p = point(center, radius, start + slice * i);
                canvas.drawLine(center.x, center.y, p[0], p[1], mWebPaint);
            }
            mWebPaint.setStrokeWidth(mInnerWebLineWidth);
            mWebPaint.setColor(mWebColorInner);
            mWebPaint.setAlpha(mWebAlpha);
            for (int j = 0; j < mYAxis.mEntryCount; j++) {
                float distance = (mYAxis.mEntries[j] - mYAxis.mAxisMinimum) * factor;
                if (distance <= 0f) continue;
                Path ring = new Path();
                for (int i = 0; i < count; i++) {
                    float[] p = point(center, distance, start + slice * i);
                    if (i == 0) ring.moveTo(p[0], p[1]);
                    else ring.lineTo(p[0], p[1]);
                }
                ring.close();
                canvas.drawPath(ring, mWebPaint);
            }
        }
        for (IRadarDataSet set : mData.getDataSets()) {
            if (!set.isVisible() || set.getEntryCount() == 0) continue;
            Path shape = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                RadarEntry e = set.getEntryForIndex(i);
                float[] p = point(center, Math.max(0f, (e.getY() - mYAxis.mAxisMinimum) * factor), start + slice * i);
                if (i == 0) shape.moveTo(p[0], p[1]);
                else shape.lineTo(p[0], p[1]);
            }
            shape.close();
            if (set.isDrawFilledEnabled()) {
                mDataPaint.setStyle(Paint.Style.FILL);
                mDataPaint.setColor(set.getFillColor());
                mDataPaint.setAlpha(set.getFillAlpha());
                canvas.drawPath(shape, mDataPaint);
            }
            mDataPaint.setStyle(Paint.Style.STROKE);
            mDataPaint.setStrokeWidth(set.getLineWidth());
            mDataPaint.setColor(set.getColor());
            canvas.drawPath(shape, mDataPaint);
            if (!set.isDrawValuesEnabled()) continue;
            for (int i = 0; i < set.getEntryCount(); i++) {
                RadarEntry e = set.getEntryForIndex(i);
                float[] p = point(center, Math.max(0f, (e.getY() - mYAxis.mAxisMinimum) * factor), start + slice * i);
                drawValue(canvas, set.getValueFormatter().getRadarLabel(e), p[0], p[1] - Utils.convertDpToPixel(5f),
                        set.getValueTextColor(i), set);
            }
        }
        if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {
            setupLabelPaint();
            float lineHeight = Utils.calcTextHeight(mLabelPaint, "Q");
            for (int i = 0; i < count; i++) {
                String label = mXAxis.getValueFormatter().getAxisLabel(i, mXAxis);
                float width = mLabelPaint.measureText(label);
                double rad = Math.toRadians(start + slice * i);
                float distance = radius + mXAxis.getYOffset() + Math.abs((float) Math.cos(rad)) * width / 2f
                        + Math.abs((float) Math.sin(rad)) * lineHeight / 2f;
                float[] p = point(center, distance, start + slice * i);
                canvas.drawText(label, p[0], p[1] + lineHeight / 3f, mLabelPaint);
            }
        }
    }
}
