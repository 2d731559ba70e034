// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): charts drawn plainly on a Canvas.
// Written from its callers; called members only.
package com.github.mikephil.charting.data;

import android.graphics.Typeface;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The data sets a chart draws, and the smallest and largest of their values. */
public abstract class ChartData<T extends IDataSet<? extends Entry>> {
    protected List<T> mDataSets;
    protected float mYMax = -Float.MAX_VALUE;
    protected float mYMin = Float.MAX_VALUE;
    protected float mXMax = -Float.MAX_VALUE;
    protected float mXMin = Float.MAX_VALUE;

    public ChartData() {
        mDataSets = new ArrayList<>();
    }

    @SafeVarargs
    public ChartData(T... dataSets) {
        mDataSets = new ArrayList<>(Arrays.asList(dataSets));
        notifyDataChanged();
    }

    public ChartData(List<T> dataSets) {
        mDataSets = dataSets;
        notifyDataChanged();
    }

    /** Works the ranges out again after the entries changed. */
    public void notifyDataChanged() {
        calcMinMax();
    }

    protected void calcMinMax() {
        mYMax = -Float.MAX_VALUE;
        mYMin = Float.MAX_VALUE;
        mXMax = -Float.MAX_VALUE;
        mXMin = Float.MAX_VALUE;
        for (T set : mDataSets) {
            set.calcMinMax();
            if (set.getEntryCount() == 0) continue;
            mYMax = Math.max(mYMax, set.getYMax());
            mYMin = Math.min(mYMin, set.getYMin());
            mXMax = Math.max(mXMax, set.getXMax());
            mXMin = Math.min(mXMin, set.getXMin());
        }
    }

    public float getYMin() {
        return mYMin;
    }

    public float getYMax() {
        return mYMax;
    }

    /** Of the sets drawn against one y axis; the whole data's when none is. */
    public float getYMin(YAxis.AxisDependency axis) {
        float min = Float.MAX_VALUE;
        for (T set : mDataSets) {
            if (set.getAxisDependency() == axis && set.getEntryCount() > 0) min = Math.min(min, set.getYMin());
        }
        return min == Float.MAX_VALUE ? mYMin : min;
    }

    public float getYMax(YAxis.AxisDependency axis) {
        float max = -Float.MAX_VALUE;
        for (T set : mDataSets) {
            if (set.getAxisDependency() == axis && set.getEntryCount() > 0) max = Math.max(max, set.getYMax());
        }
        return max == -Float.MAX_VALUE ? mYMax : max;
    }

    public float getXMin() {
        return mXMin;
    }

    public float getXMax() {
        return mXMax;
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    public T getDataSetByIndex(int index) {
        return index < 0 || index >= mDataSets.size() ? null : mDataSets.get(index);
    }

    /**
     * Unlike the library, which returns at once for a null set, this stub adds a null to the list,
     * and the notifyDataChanged call below then fails when calcMinMax calls calcMinMax on that
     * null set.
     */
    public void addDataSet(T set) {
        mDataSets.add(set);
        notifyDataChanged();
    }

    public int getEntryCount() {
        int count = 0;
        for (T set : mDataSets) count += set.getEntryCount();
        return count;
    }

    /** The set with the most entries. */
    public T getMaxEntryCountSet() {
        T max = null;
        for (T set : mDataSets) if (max == null || set.getEntryCount() > max.getEntryCount()) max = set;
        return max;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        for (T set : mDataSets) set.setValueFormatter(formatter);
    }

    public void setValueTextColor(int color) {
        for (T set : mDataSets) set.setValueTextColor(color);
    }

    /** In dp. */
    public void setValueTextSize(float size) {
        for (T set : mDataSets) set.setValueTextSize(size);
    }

    public void setValueTypeface(Typeface typeface) {
        for (T set : mDataSets) set.setValueTypeface(typeface);
    }

    public void setDrawValues(boolean enabled) {
        for (T set : mDataSets) set.setDrawValues(enabled);
    }
}
