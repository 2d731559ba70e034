/*
 * Lists three rating sources, each with a label returned by toString and a separate display name
 * picked in getDisplayName; the two strings differ for two of the three constants.
 */
package com.torverex.fantamaster;

import java.util.ArrayList;
import java.util.List;

enum RatingSource {
    fm("Corriere"),
    journalists("Fantagazzetta"),
    milan("Gazzetta");

    private final String label;

    RatingSource(String label) {
        this.label = label;
    }

    /**
     * Builds a new list in declaration order on each call.
     */
    public static List<RatingSource> listAll() {
        List<RatingSource> sources = new ArrayList<>();
        sources.add(fm);
        sources.add(journalists);
        sources.add(milan);

        return sources;
    }

    public String getDisplayName() {
        return this == fm ? "FantaMaster" :
                this == journalists ? "Redazionali": 
                this == milan ? "Gazzetta": "";
    }

    @Override
    public String toString() {
        return label;
    }
}
