/*
 * Lists the stat columns, each paired with display text that toString returns. listAll returns
 * every constant in declaration order, starting with the name column, as a new mutable list on
 * each call.
 */
package com.torverex.fantamaster.newstats;

import java.util.ArrayList;
import java.util.List;

enum StatColumn {
    name("Nome"),
    fm("Fantamedia"),
    avg("Media"),
    caps("Presenze"),
    cleansheet("Clean Sheet"),
    goals("Gol Fatti"),
    gotgoals("Gol Subiti"),
    assists("Assist"),
    yc("Ammonizioni"),
    rc("Espulsioni"),
    penalties("Rigori Segnati"),
    spenalties("Rigori Parati"),
    mpenalties("Rigori Sbagliati");

    private final String label;

    StatColumn(String value) {
        label = value;
    }

    /**
     * The list order mirrors the enum declaration, so adding a constant means adding it here too
     * or it will not appear in the list.
     */
    public static List<StatColumn> listAll() {
        List<StatColumn> allColumns = new ArrayList<>();
        allColumns.add(name);
        allColumns.add(fm);
        allColumns.add(avg);
        allColumns.add(caps);
        allColumns.add(cleansheet);
        allColumns.add(goals);
        allColumns.add(gotgoals);
        allColumns.add(assists);
        allColumns.add(yc);
        allColumns.add(rc);
        allColumns.add(penalties);
        allColumns.add(spenalties);
        allColumns.add(mpenalties);
        return allColumns;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
