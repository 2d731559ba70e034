/*
 * Defines a catch-all plus four role choices. Each holds a one-letter code that toString returns,
 * along with long and short uppercase labels for display. listAll gives them in declaration order.
 */
package com.torverex.fantamaster.newstats;

import java.util.ArrayList;
import java.util.List;

enum RoleFilter {
    all("T"),
    goalkeeper("P"),
    defender("D"),
    midfielder("C"),
    striker("A");

    private final String code;

    RoleFilter(String value) {
        code = value;
    }

    /**
     * Returns a new mutable list on each call, so callers can reorder or trim it without affecting
     * one another.
     */
    public static List<RoleFilter> listAll() {
        List<RoleFilter> allRoles = new ArrayList<>();
        allRoles.add(all);
        allRoles.add(goalkeeper);
        allRoles.add(defender);
        allRoles.add(midfielder);
        allRoles.add(striker);
        return allRoles;
    }

    @Override
    public String toString() {
        return this.code;
    }

    /**
     * Full uppercase plural name for headers; the short form is in getShortLabel.
     */
    public String getLongLabel() {
        if (this == all) {
            return "TUTTI I RUOLI";
        } else if(this == goalkeeper) {
            return "PORTIERI";
        } else if(this == defender) {
            return "DIFENSORI";
        } else if(this == midfielder) {
            return "CENTROCAMPISTI";
        } else if(this == striker) {
            return "ATTACCANTI";
        } else {
            return "";
        }
    }

    /**
     * Abbreviated counterpart of getLongLabel, with one branch per constant in the same order.
     */
    public String getShortLabel() {
        if (this == all) {
            return "TUTTI";
        } else if(this == goalkeeper) {
            return "POR";
        } else if(this == defender) {
            return "DIF";
        } else if(this == midfielder) {
            return "CEN";
        } else if(this == striker) {
            return "ATT";
        } else {
            return "";
        }
    }
}
