/*
 * Lists the vote-source filter choices, pairing each constant with the string returned by toString
 * and an Italian label from getLabel; listValues returns them in declaration order.
 */
package com.torverex.fantamaster.publicLeagues;

import java.util.ArrayList;
import java.util.List;

enum SourceType {

    /**
     * Names differ from values (fm is corriere, journalists is fantagazzetta); the labels match
     * the text buildRows in LeagueDetailSheet substitutes for those tokens.
     */
    all(""),
    fm("corriere"),
    journalists("fantagazzetta"),
    social("social"),
    milan("gazzetta");

    private final String value;

    SourceType(final String value) {
        this.value = value;
    }

    public String toString() {
        return this.value;
    }

    public static List<SourceType> listValues()
    {
        List<SourceType> values = new ArrayList<>();
        values.add(all);
        values.add(fm);
        values.add(journalists);
        values.add(social);
        values.add(milan);

        return values;
    }

    public String getLabel()
    {
        if (this == all)
            return "Qualsiasi";
        else if(this == fm)
            return "Voto Statistico";
        else if(this == journalists)
            return "Redazionali";
        else if(this == social)
            return "Community";
        else if(this == milan)
            return "Gazzetta";

        return "";
    }
}
