/*
 * Lists the market-mode filter choices; each constant carries a lowercase string returned by
 * toString and an Italian label from getLabel, and listValues returns all four with the
 * empty-valued all first.
 */
package com.torverex.fantamaster.publicLeagues;

import java.util.ArrayList;
import java.util.List;

enum MarketMode {

    all(""),
    asta("asta"),
    busta("busta"),
    libero("libero");

    private final String value;

    MarketMode(final String value) {
        this.value = value;
    }

    /**
     * Returns the stored value, so all yields an empty string.
     */
    public String toString() {
        return this.value;
    }

    public static List<MarketMode> listValues()
    {
        List<MarketMode> values = new ArrayList<>();
        values.add(all);
        values.add(asta);
        values.add(busta);
        values.add(libero);

        return values;
    }

    public String getLabel()
    {
        if (this == all)
            return "Qualsiasi";
        else if(this == asta)
            return "Asta";
        else if(this == busta)
            return "Busta chiusa";
        else if(this == libero)
            return "Libero";

        return "";
    }
}
