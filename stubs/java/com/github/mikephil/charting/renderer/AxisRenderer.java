// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): charts drawn plainly on a Canvas.
// Written from its callers; called members only.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Works out where an axis's labels go, and draws its labels, line, grid lines and limit lines. */
public abstract class AxisRenderer extends Renderer {
    protected AxisBase mAxis;
    protected Transformer mTrans;
    protected Paint mGridPaint;
    protected Paint mAxisLabelPaint;
    protected Paint mAxisLinePaint;
    protected Paint mLimitLinePaint;

    public AxisRenderer(ViewPortHandler viewPortHandler, Transformer trans, AxisBase axis) {
        super(viewPortHandler);
        mTrans = trans;
        mAxis = axis;
        mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGridPaint = new Paint();
        mGridPaint.setColor(Color.GRAY);
        mGridPaint.setStrokeWidth(1f);
        mGridPaint.setStyle(Paint.Style.STROKE);
        mGridPaint.setAlpha(90);
        mAxisLinePaint = new Paint();
        mAxisLinePaint.setColor(Color.BLACK);
        mAxisLinePaint.setStrokeWidth(1f);
        mAxisLinePaint.setStyle(Paint.Style.STROKE);
        mLimitLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLimitLinePaint.setStyle(Paint.Style.STROKE);
    }

    /** The limit line's stroke: its colour, width and dashes. */
    protected void setupLimitLinePaint(LimitLine line) {
        mLimitLinePaint.setColor(line.getLineColor());
        mLimitLinePaint.setStrokeWidth(line.getLineWidth());
        mLimitLinePaint.setPathEffect(line.getDashPathEffect());
    }

    /** The limit line's label text: its colour, typeface and size. */
    protected static Paint limitLabelPaint(LimitLine line) {
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(line.getTextColor());
        text.setTypeface(line.getTypeface());
        text.setTextSize(line.getTextSize());
        return text;
    }

    public Paint getPaintAxisLabels() {
        return mAxisLabelPaint;
    }

    public Transformer getTransformer() {
        return mTrans;
    }

    /** Works out the labels for the values shown, min to max. */
    public void computeAxis(float min, float max, boolean inverted) {
        computeAxisValues(Math.min(min, max), Math.max(min, max));
    }

    /**
     * Forced: exactly the label count, evenly from min to max. Otherwise about that many, a round step apart (1, 2
     * or 5 times a power of ten, at least the granularity where it is on), on the multiples of the step.
     */
    protected void computeAxisValues(float min, float max) {
        int labelCount = mAxis.getLabelCount();
        double range = Math.abs(max - min);
        if (labelCount == 0 || range <= 0 || Double.isInfinite(range)) {
            mAxis.mEntries = new float[]{};
            mAxis.mCenteredEntries = new float[]{};
            mAxis.mEntryCount = 0;
            return;
        }
        double interval = roundStep(range / labelCount);
        if (mAxis.isGranularityEnabled() && interval < mAxis.getGranularity()) interval = mAxis.getGranularity();
        boolean centered = mAxis.isCenterAxisLabelsEnabled();
        float[] entries;
        if (mAxis.isForceLabelsEnabled()) {
            interval = range / (labelCount - 1);
            entries = new float[labelCount];
            for (int i = 0; i < labelCount; i++) entries[i] = (float) (min + i * interval);
        } else {
            double first = Math.ceil(min / interval) * interval;
            if (centered) first -= interval;
            double last = Math.floor(max / interval) * interval;
            int count = Math.max(0, (int) Math.round((last - first) / interval) + 1);
            entries = new float[count];
            for (int i = 0; i < count; i++) {
                double value = first + i * interval;
                entries[i] = value == 0.0 ? 0f : (float) value;
            }
        }
        mAxis.mEntries = entries;
        mAxis.mEntryCount = entries.length;
        mAxis.mDecimals = interval < 1 ? (int) Math.ceil(-Math.log10(interval)) : 0;
        mAxis.mCenteredEntries = new float[entries.length];
        if (centered) {
            for (int i = 0; i < entries.length; i++) mAxis.mCenteredEntries[i] = entries[i] + (float) interval / 2f;
        }
    }

    private static double roundStep(double raw) {
        if (raw <= 0 || Double.isNaN(raw) || Double.isInfinite(raw)) return 1;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double digit = raw / magnitude;
        if (digit > 5) return 10 * magnitude;
        if (digit > 2) return 5 * magnitude;
        if (digit > 1) return 2 * magnitude;
        return magnitude;
    }

    public abstract void renderAxisLabels(Canvas c);

    public abstract void renderGridLines(Canvas c);

    public abstract void renderAxisLine(Canvas c);

    public abstract void renderLimitLines(Canvas c);

    protected void setupLabelPaint() {
        mAxisLabelPaint.setTypeface(mAxis.getTypeface());
        mAxisLabelPaint.setTextSize(mAxis.getTextSize());
        mAxisLabelPaint.setColor(mAxis.getTextColor());
    }

    protected static float dp(float dp) {
        return Utils.convertDpToPixel(dp);
    }
}
