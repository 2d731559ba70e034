// Stand-in for AppLovin MAX (com.applovin:applovin-sdk, not served): an ad network. Called members only.
package com.applovin.mediation;

public final class MaxAdFormat {
    private final String label;

    private MaxAdFormat(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
