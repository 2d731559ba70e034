// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): charts drawn plainly on a Canvas.
// Written from its callers; called members only.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

/** A closed line through the spokes, filled or not. */
public class RadarDataSet extends DataSet<RadarEntry> implements IRadarDataSet {
    private float mLineWidth = Utils.convertDpToPixel(2.5f);
    private boolean mDrawFilled = false;
    private int mFillColor = Color.rgb(140, 234, 255);
    private int mFillAlpha = 85;

    public RadarDataSet(List<RadarEntry> entries, String label) {
        super(entries, label);
    }

    /** In dp, kept between 0.2 and 10. */
    public void setLineWidth(float width) {
        mLineWidth = Utils.convertDpToPixel(Math.max(0.2f, Math.min(10f, width)));
    }

    @Override
    public float getLineWidth() {
        return mLineWidth;
    }

    public void setDrawFilled(boolean enabled) {
        mDrawFilled = enabled;
    }

    @Override
    public boolean isDrawFilledEnabled() {
        return mDrawFilled;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    @Override
    public int getFillColor() {
        return mFillColor;
    }

    /** 0 to 255. */
    public void setFillAlpha(int alpha) {
        mFillAlpha = alpha;
    }

    @Override
    public int getFillAlpha() {
        return mFillAlpha;
    }
}
