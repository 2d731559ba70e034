// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): charts drawn plainly on a Canvas.
// Written from its callers; called members only.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

/**
 * Slices in proportion to the entries' values, clockwise from the rotation angle, in the set's colours; a hole in the
 * middle (a percent of the radius) makes it a ring. Values and entry labels are written on the slices.
 */
public class PieChart extends PieRadarChartBase<PieData> {
    private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTransparentCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mEntryLabelsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCenterTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mDrawHole = true;
    private float mHoleRadiusPercent = 50f;
    private float mTransparentCircleRadiusPercent = 55f;
    private boolean mUsePercentValues = false;
    private boolean mDrawEntryLabels = true;
    private CharSequence mCenterText = "";
    private boolean mDrawCenterText = true;
    private float mMaxAngle = 360f;

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHolePaint.setColor(Color.WHITE);
        mTransparentCirclePaint.setColor(Color.WHITE);
        mTransparentCirclePaint.setAlpha(105);
        mEntryLabelsPaint.setColor(Color.WHITE);
        mEntryLabelsPaint.setTextAlign(Paint.Align.CENTER);
        mEntryLabelsPaint.setTextSize(Utils.convertDpToPixel(13f));
        mCenterTextPaint.setColor(Color.BLACK);
        mCenterTextPaint.setTextAlign(Paint.Align.CENTER);
        mCenterTextPaint.setTextSize(Utils.convertDpToPixel(12f));
        mValuePaint.setColor(Color.WHITE);
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    public boolean isDrawHoleEnabled() {
        return mDrawHole;
    }

    public void setHoleColor(int color) {
        mHolePaint.setColor(color);
    }

    /** In percent of the radius. */
    public void setHoleRadius(float percent) {
        mHoleRadiusPercent = percent;
    }

    public float getHoleRadius() {
        return mHoleRadiusPercent;
    }

    /** A paler ring just outside the hole, in percent of the radius; 0 hides it. */
    public void setTransparentCircleRadius(float percent) {
        mTransparentCircleRadiusPercent = percent;
    }

    public float getTransparentCircleRadius() {
        return mTransparentCircleRadiusPercent;
    }

    public void setTransparentCircleColor(int color) {
        int alpha = mTransparentCirclePaint.getAlpha();
        mTransparentCirclePaint.setColor(color);
        mTransparentCirclePaint.setAlpha(alpha);
    }

    /** Values are written as their percent of the whole. */
    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    public boolean isUsePercentValuesEnabled() {
        return mUsePercentValues;
    }

    public void setDrawEntryLabels(boolean enabled) {
        mDrawEntryLabels = enabled;
    }

    public void setEntryLabelColor(int color) {
        mEntryLabelsPaint.setColor(color);
    }

    /** In dp. */
    public void setEntryLabelTextSize(float size) {
        mEntryLabelsPaint.setTextSize(Utils.convertDpToPixel(size));
    }

    public void setEntryLabelTypeface(Typeface typeface) {
        mEntryLabelsPaint.setTypeface(typeface);
    }

    public void setCenterText(CharSequence text) {
        mCenterText = text == null ? "" : text;
    }

    public CharSequence getCenterText() {
        return mCenterText;
    }

    public void setDrawCenterText(boolean enabled) {
        mDrawCenterText = enabled;
    }

    public void setCenterTextColor(int color) {
        mCenterTextPaint.setColor(color);
    }

    /** In dp. */
    public void setCenterTextSize(float size) {
        mCenterTextPaint.setTextSize(Utils.convertDpToPixel(size));
    }

    public void setCenterTextTypeface(Typeface typeface) {
        mCenterTextPaint.setTypeface(typeface);
    }

    /** How much of the circle the whole takes, 90 to 360 degrees. */
    public void setMaxAngle(float maxAngle) {
        mMaxAngle = Math.max(90f, Math.min(360f, maxAngle));
    }

    @Override
    protected void drawChart(Canvas canvas) {
        // No base margin or room for the legend is kept round the pie here, while the library's
        // pie reserves both, the margin sized from the legend's text.
        calculateOffsets();
        IPieDataSet set = mData.getDataSet();
        float total = mData.getYValueSum();
        MPPointF center = getCenterOffsets();
        float radius = getRadius();
        if (radius <= 0f) return;
        RectF oval = new RectF(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
        float angle = getRotationAngle();
        float[] middles = new float[set.getEntryCount()];
        for (int i = 0; i < set.getEntryCount(); i++) {
            float value = Math.abs(set.getEntryForIndex(i).getY());
            float sweep = total == 0f ? 0f : value / total * mMaxAngle;
            middles[i] = angle + sweep / 2f;
            if (sweep > 0f && set.isVisible()) {
                mSlicePaint.setColor(set.getColor(i));
                float space = sweep > set.getSliceSpace() ? set.getSliceSpace() / 2f : 0f;
                canvas.drawArc(oval, angle + space, sweep - 2 * space, true, mSlicePaint);
            }
            angle += sweep;
        }
        if (mDrawHole) {
            if (mTransparentCircleRadiusPercent > mHoleRadiusPercent) {
                canvas.drawCircle(center.x, center.y, radius * mTransparentCircleRadiusPercent / 100f, mTransparentCirclePaint);
            }
            if (mHoleRadiusPercent > 0f) canvas.drawCircle(center.x, center.y, radius * mHoleRadiusPercent / 100f, mHolePaint);
        }
        drawSliceTexts(canvas, set, total, center, radius, middles);
        if (mDrawCenterText && mCenterText.length() > 0) {
            // The centre text is split on newlines and drawn as plain strings, so spans in a
            // styled CharSequence are lost and long lines are not wrapped, while the library lays
            // it out with a StaticLayout inside the hole.
            String[] lines = mCenterText.toString().split("\n");
            float lineHeight = Utils.calcTextHeight(mCenterTextPaint, "Q");
            float y = center.y - lineHeight * (lines.length - 1) / 2f + lineHeight / 3f;
            for (String line : lines) {
                canvas.drawText(line, center.x, y, mCenterTextPaint);
                y += lineHeight;
            }
        }
    }

    /** Each slice's value and label, halfway across the ring (or at 70% of the radius with no hole). */
    private void drawSliceTexts(Canvas canvas, IPieDataSet set, float total, MPPointF center, float radius, float[] middles) {
        boolean values = set.isDrawValuesEnabled();
        if (!values && !mDrawEntryLabels) return;
        float inner = mDrawHole ? radius * mHoleRadiusPercent / 100f : 0f;
        // With no hole, text sits at 70% of the radius, while the library puts it at 64%, the
        // radius less 3.6 tenths of it; with a hole, both use the middle of the ring, so radius
        // 100 and a 50% hole give 75.
        float textRadius = mDrawHole && inner > 0f ? (radius + inner) / 2f : radius * 0.7f;
        float lineHeight = Utils.calcTextHeight(mEntryLabelsPaint, "Q");
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry e = set.getEntryForIndex(i);
            if (e.getY() == 0f) continue;
            double rad = Math.toRadians(middles[i]);
            float x = center.x + (float) (textRadius * Math.cos(rad));
            float y = center.y + (float) (textRadius * Math.sin(rad));
            float shown = mUsePercentValues && total != 0f ? e.getY() / total * 100f : e.getY();
            boolean label = mDrawEntryLabels && e.getLabel() != null;
            // Values and labels are always written inside the slices, because the set's
            // outside-slice value position and its connecting lines are never read here.
            if (values) {
                drawValue(canvas, set.getValueFormatter().getPieLabel(shown, e), x, label ? y : y + lineHeight / 3f,
                        set.getValueTextColor(i), set);
            }
            if (label) canvas.drawText(e.getLabel(), x, values ? y + lineHeight : y + lineHeight / 3f, mEntryLabelsPaint);
        }
    }
}
