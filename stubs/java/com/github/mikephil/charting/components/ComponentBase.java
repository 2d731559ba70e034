// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): charts drawn plainly on a Canvas.
// Written from its callers; called members only.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

import com.github.mikephil.charting.utils.Utils;

/** What every part of a chart has: whether it shows, its text's look and its distance from what it labels. */
public abstract class ComponentBase {
    protected boolean mEnabled = true;
    protected float mXOffset = Utils.convertDpToPixel(5f);
    protected float mYOffset = Utils.convertDpToPixel(5f);
    protected Typeface mTypeface;
    protected float mTextSize = Utils.convertDpToPixel(10f);
    protected int mTextColor = Color.BLACK;

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public float getXOffset() {
        return mXOffset;
    }

    public void setXOffset(float dp) {
        mXOffset = Utils.convertDpToPixel(dp);
    }

    public float getYOffset() {
        return mYOffset;
    }

    public void setYOffset(float dp) {
        mYOffset = Utils.convertDpToPixel(dp);
    }

    public Typeface getTypeface() {
        return mTypeface;
    }

    public void setTypeface(Typeface typeface) {
        mTypeface = typeface;
    }

    /** In dp, kept between 6 and 24. */
    public void setTextSize(float size) {
        mTextSize = Utils.convertDpToPixel(Math.max(6f, Math.min(24f, size)));
    }

    /** In pixels. */
    public float getTextSize() {
        return mTextSize;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }
}
