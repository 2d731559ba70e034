package com.torverex.fantamaster;

import android.content.ContentValues;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Season stats of a team's players from the vote sources a team or league uses, keyed by player
 * name: the first source of the list, and the second one when there is one.
 */
final class PlayerSourceFilter {

    private PlayerSourceFilter() {}

    static Map<String, ContentValues> filterFirstSource(List<ContentValues> players, List<String> sources) {
        return statsFrom(players, sources, 0);
    }

    /**
     * Empty when the list names a single source.
     */
    static Map<String, ContentValues> filterSecondSource(List<ContentValues> players, List<String> sources) {
        return statsFrom(players, sources, 1);
    }

    private static Map<String, ContentValues> statsFrom(List<ContentValues> players, List<String> sources, int index) {
        if (sources.size() <= index || sources.get(index).trim().isEmpty())
            return new HashMap<>();
        return TeamRepository.getPlayerStats(players, sources.get(index).trim(), false);
    }
}
