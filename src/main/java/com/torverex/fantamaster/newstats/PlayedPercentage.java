/*
 * Defines minimum played-share thresholds as whole percentages (0, 25, 50 and 75), each with a
 * display label. getValue gives the number and getLabel gives the text.
 */
package com.torverex.fantamaster.newstats;

import java.util.ArrayList;
import java.util.List;

enum PlayedPercentage {
    all(0),
    twentyfive(25),
    fifty(50),
    seventyfive(75);

    private final int value;

    PlayedPercentage(int v) {
        value = v;
    }

    public static List<PlayedPercentage> listAll() {
        List<PlayedPercentage> percentages = new ArrayList<>();
        percentages.add(all);
        percentages.add(twentyfive);
        percentages.add(fifty);
        percentages.add(seventyfive);
        return percentages;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Zero gets an any-value label; the others read as at least N percent, so fifty gives >= 50%.
     */
    public String getLabel() {
        if (this == all) {
            return "Qualsiasi";
        } else if(this == twentyfive) {
            return ">= 25%";
        } else if(this == fifty) {
            return ">= 50%";
        } else if(this == seventyfive) {
            return ">= 75%";
        } else {
            return "";
        }
    }
}
