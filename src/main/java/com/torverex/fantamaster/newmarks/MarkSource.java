/*
 * Fixed set of three mark sources, each with a label that toString returns and a separate display
 * text from getDisplayName. The pickers show the display text but store and compare the label.
 */
package com.torverex.fantamaster.newmarks;

import java.util.ArrayList;
import java.util.List;

enum MarkSource {

    fm("Corriere"),
    journalists("Fantagazzetta"),
    milan("Gazzetta");

    private final String label;

    MarkSource(String label) {
        this.label = label;
    }

    /**
     * Builds a new mutable list in declaration order on each call.
     */
    public static List<MarkSource> getAll() {
        List<MarkSource> sources = new ArrayList<>();
        sources.add(fm);
        sources.add(journalists);
        sources.add(milan);
        return sources;
    }

    public String getDisplayName() {
        if (this == fm)
            return "FantaMaster";
        else if (this == journalists)
            return "Redazionali";
        else if (this == milan)
        return "Gazzetta";
        else
            return "";
    }

    @Override
    public String toString() {
        return this.label;
    }
};
