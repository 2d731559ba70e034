/*
 * Defines three news sources, each with a label returned by toString and a separate display name
 * chosen by identity in getDisplayName, so the two can differ: fm prints "Corriere" but displays
 * "FantaMaster". getAll builds a new list in declaration order on each call.
 */
package com.torverex.fantamaster.newstats;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

enum NewsSource {
    fm("Corriere"),
    journalists("Fantagazzetta"),
    milan("Gazzetta");

    private final String label;

    NewsSource(String label) {
        this.label = label;
    }

    public static List<NewsSource> getAll() {
        List<NewsSource> list = new ArrayList<>();
        list.add(fm);
        list.add(journalists);
        list.add(milan);
        return list;
    }

    public String getDisplayName() {
        if (this == NewsSource.fm) {
            return "FantaMaster";
        } else if (this == NewsSource.journalists) {
            return "Redazionali";
        } else if (this == NewsSource.milan) {
            return "Gazzetta";
        }
        // Unreachable for the three constants, since each branch above matches one of them.
        return "";
    }

    @NonNull
    @Override
    public String toString() {
        return label;
    }
}
