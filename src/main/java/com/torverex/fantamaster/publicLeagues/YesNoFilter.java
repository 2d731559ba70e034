/*
 * Three-way yes/no filter whose toString gives "1", "0", or an empty string for all, and whose
 * getLabel gives the Italian label; listValues returns all, yes, no in that order.
 */
package com.torverex.fantamaster.publicLeagues;

import java.util.ArrayList;
import java.util.List;

enum YesNoFilter {

    all(""),
    yes("1"),
    no("0");

    private final String value;

    YesNoFilter(final String value) {
        this.value = value;
    }

    public String toString() {
        return this.value;
    }

    public static List<YesNoFilter> listValues()
    {
        List<YesNoFilter> values = new ArrayList<>();
        values.add(all);
        values.add(yes);
        values.add(no);

        return values;
    }

    public String getLabel()
    {
        if (this == all)
            return "Qualsiasi";
        else if(this == yes)
            return "Si";
        else if(this == no)
            return "No";

        return "";
    }
}
