// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): charts drawn plainly on a Canvas.
// Written from its callers; called members only.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/** Bar sets, and the width of a bar in x units. */
public class BarData extends ChartData<IBarDataSet> {
    private float mBarWidth = 0.85f;

    public BarData(IBarDataSet... dataSets) {
        super(dataSets);
    }

    public BarData(List<IBarDataSet> dataSets) {
        super(dataSets);
    }

    public void setBarWidth(float width) {
        mBarWidth = width;
    }

    public float getBarWidth() {
        return mBarWidth;
    }

    /** One group: a bar and a space for each set, and the space between groups. */
    public float getGroupWidth(float groupSpace, float barSpace) {
        return mDataSets.size() * (mBarWidth + barSpace) + groupSpace;
    }

    /**
     * Puts the sets' bars side by side: the i-th entry of every set forms group i, which starts at fromX + i group
     * widths; in it half the group space, then for each set half a bar space, the bar, half a bar space.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        if (mDataSets.size() <= 1) return;
        IBarDataSet largest = getMaxEntryCountSet();
        float groupWidth = getGroupWidth(groupSpace, barSpace);
        for (int i = 0; i < largest.getEntryCount(); i++) {
            float x = fromX + i * groupWidth + groupSpace / 2f;
            for (IBarDataSet set : mDataSets) {
                x += barSpace / 2f + mBarWidth / 2f;
                if (i < set.getEntryCount()) set.getEntryForIndex(i).setX(x);
                x += mBarWidth / 2f + barSpace / 2f;
            }
        }
        notifyDataChanged();
    }
}
