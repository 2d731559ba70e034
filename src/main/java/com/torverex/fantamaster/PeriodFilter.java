/*
 * Two period filter choices, each displayed through toString as its Italian label; allPeriods
 * returns both in a new list, season first.
 */
package com.torverex.fantamaster;

import java.util.ArrayList;
import java.util.List;

enum PeriodFilter {
    season("Stagione"),
    last5("Ultime 5");

    private final String label;

    private PeriodFilter(String label) {
        this.label = label;
    }

    public static List<PeriodFilter> allPeriods() {
        List<PeriodFilter> periods = new ArrayList<>();
        periods.add(PeriodFilter.season);
        periods.add(PeriodFilter.last5);
        return periods;
    }

    @Override
    public String toString() {
        return label;
    }
}
