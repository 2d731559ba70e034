/*
 * Defines the two period choices, each carrying display text that toString returns, so the
 * constants can be shown directly in lists.
 */
package com.torverex.fantamaster.newstats;

import java.util.ArrayList;
import java.util.List;

enum PeriodFilter {
    season("Stagione"),
    last5("Ultime 5");

    private final String label;

    PeriodFilter(String value) {
        label = value;
    }

    public static List<PeriodFilter> listAll() {
        List<PeriodFilter> allPeriods = new ArrayList<>();
        allPeriods.add(season);
        allPeriods.add(last5);
        return allPeriods;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
