/*
 * Lists the age-range filter choices, pairing each constant's stored string, returned by toString,
 * with an Italian label from getLabel; listValues returns them in declaration order, with the
 * empty-valued all first.
 */
package com.torverex.fantamaster.publicLeagues;

import java.util.ArrayList;
import java.util.List;

enum AgeRange {

    all(""),
    first("2"),
    second("8"),
    third("10"),
    fourth("12"),
    fifth("20"),
    sixth("40");

    private final String value;

    AgeRange(final String value) {
        this.value = value;
    }

    /**
     * Returns the stored value rather than the constant name, so all yields an empty string.
     */
    public String toString() {
        return this.value;
    }

    public static List<AgeRange> listValues()
    {
        List<AgeRange> values = new ArrayList<>();
        values.add(all);
        values.add(first);
        values.add(second);
        values.add(third);
        values.add(fourth);
        values.add(fifth);
        values.add(sixth);

        return values;
    }

    public String getLabel()
    {
        if (this == all)
            return "Qualsiasi";
        else if(this == first)
            return "< 8";
        else if(this == second)
            return "8";
        else if(this == third)
            return "9 - 10";
        else if(this == fourth)
            return "11 - 12";
        else if(this == fifth)
            return "<= 20";
        else if(this == sixth)
            return "> 20";

        // Fallback after the chain, although each of the seven constants is matched above.
        return "";
    }
}
