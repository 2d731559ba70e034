/*
 * Defines three statistics sources, each with three separate strings: a label returned by
 * toString, a short code and a display name. fromLabel maps text back to a constant by comparing
 * it case-insensitively with the labels only.
 */
package com.torverex.fantamaster.newstats;

import java.util.ArrayList;
import java.util.List;

enum StatsSource {
    fm("Corriere"),
    journalists("Fantagazzetta"),
    milan("Gazzetta");

    private final String label;

    /**
     * Null text throws and lands in the catch, so it returns null like any unmatched text. Display
     * names and short codes are not accepted unless they happen to equal a label.
     */
    public static StatsSource fromLabel(String text) {
        try {
            if (text.equalsIgnoreCase(fm.toString())) {
                return fm;
            } else if (text.equalsIgnoreCase(journalists.toString())) {
                return journalists;
            } else if (text.equalsIgnoreCase(milan.toString())) {
                return milan;
            } else {
                return null;
            }
        } catch (Exception ignored) {}
        return null;
    }

    StatsSource(String value) {
        label = value;
    }

    public static List<StatsSource> listAll() {
        List<StatsSource> allSources = new ArrayList<>();
        allSources.add(fm);
        allSources.add(journalists);
        allSources.add(milan);
        return allSources;
    }

    @Override
    public String toString() {
        return this.label;
    }

    /**
     * Short codes are independent of the labels, so renaming a label does not change them.
     */
    public String getShortCode() {
        if (this == fm) {
            return "FM";
        } else if(this == journalists) {
            return "RED";
        } else if(this == milan) {
            return "GAZ";
        } else {
            return "";
        }
    }

    public String getDisplayName() {
        if (this == fm) {
            return "FantaMaster";
        } else if(this == journalists) {
            return "Redazionali";
        } else if(this == milan) {
            return "Gazzetta";
        } else {
            return "";
        }
    }
}
