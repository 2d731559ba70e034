/*
 * Defines ascending and descending sort choices. toString returns each one's display text, and
 * listAll returns both in that order as a new list.
 */
package com.torverex.fantamaster.newstats;

import java.util.ArrayList;
import java.util.List;

enum SortOrder {
    asc("Crescente"),
    desc("Decrescente");

    private final String label;

    SortOrder(String value) {
        label = value;
    }

    public static List<SortOrder> listAll() {
        List<SortOrder> allOrders = new ArrayList<>();
        allOrders.add(asc);
        allOrders.add(desc);
        return allOrders;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
