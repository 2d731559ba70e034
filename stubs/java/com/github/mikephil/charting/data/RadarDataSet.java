// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): charts drawn plainly on a Canvas.
// Written from its callers; called members only.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

import java.util.List;

/** A closed line through the spokes, filled or not. */
public class RadarDataSet extends LineRadarDataSet<RadarEntry> implements IRadarDataSet {
    public RadarDataSet(List<RadarEntry> entries, String label) {
        super(entries, label);
    }
}
