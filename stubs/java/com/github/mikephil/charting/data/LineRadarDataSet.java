// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): charts drawn plainly on a Canvas.
// Written from its callers; called members only.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.utils.Utils;

import java.util.List;

/** What line and radar data sets share: the line's width and the fill under it. */
public abstract class LineRadarDataSet<T extends Entry> extends DataSet<T> {
    private float mLineWidth = Utils.convertDpToPixel(2.5f);
    private boolean mDrawFilled = false;
    private int mFillColor = Color.rgb(140, 234, 255);
    private int mFillAlpha = 85;

    public LineRadarDataSet(List<T> entries, String label) {
        super(entries, label);
    }

    /** In dp, kept between 0.2 and 10. */
    public void setLineWidth(float width) {
        mLineWidth = Utils.convertDpToPixel(Math.max(0.2f, Math.min(10f, width)));
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setDrawFilled(boolean enabled) {
        mDrawFilled = enabled;
    }

    public boolean isDrawFilledEnabled() {
        return mDrawFilled;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    public int getFillColor() {
        return mFillColor;
    }

    /** 0 to 255. */
    public void setFillAlpha(int alpha) {
        mFillAlpha = alpha;
    }

    public int getFillAlpha() {
        return mFillAlpha;
    }
}
