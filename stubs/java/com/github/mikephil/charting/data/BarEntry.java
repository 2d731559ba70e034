// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): charts drawn plainly on a Canvas.
// Written from its callers; called members only.
package com.github.mikephil.charting.data;

/** A bar: x is its middle, y its height from zero. */
public class BarEntry extends Entry {
    public BarEntry(float x, float y) {
        super(x, y);
    }

    public BarEntry(float x, float y, Object data) {
        super(x, y, data);
    }
}
