/*
 * Enumerates the three kinds of ballottaggio. Each constant pairs a display label, returned by
 * toString, with a lowercase API string from apiNames, looked up by its position in constant
 * order. The static is* checks compare raw server strings against those API names, ignoring case.
 */
package com.torverex.fantamaster.ballottaggi;

public enum BallottaggioType {
    asta ("Asta", 0),
    formazione ("Dubbio formazione", 0),
    scambi ("Scambio", 0);

    /**
     * Kept in the same order as the constants: index 0 is asta, 1 is formazione and 2 is scambi,
     * so toApiName and the is* checks depend on that order.
     */
    private static final String[] apiNames = {"transfers", "lineup", "exchange"};

    private String label;
    private int code;

    private BallottaggioType(String label, int code) {
        this.label = label;
        this.code = code;
    }

    public static boolean isTransfers(String rawType) {
        if (rawType == null || rawType.isEmpty()) return false;
        return rawType.equalsIgnoreCase(apiNames[0]);
    }

    public static boolean isLineup(String rawType) {
        if (rawType == null || rawType.isEmpty()) return false;
        return rawType.equalsIgnoreCase(apiNames[1]);
    }

    public static boolean isExchange(String rawType) {
        if (rawType == null || rawType.isEmpty()) return false;
        return rawType.equalsIgnoreCase(apiNames[2]);
    }

    public static boolean isKnownType(String rawType) {
        if (rawType == null || rawType.isEmpty()) return false;

        for (int i=0; i<apiNames.length; i++) {
            if (apiNames[i].equalsIgnoreCase(rawType)) return true;
        }

        return false;
    }

    public String toApiName() {
        if (this == asta) return apiNames[0];
        if (this == formazione) return apiNames[1];
        if (this == scambi) return apiNames[2];
        return "";
    }

    @Override
    public String toString() {
        return this.label;
    }
}
