// Stand-in for AppLovin MAX (com.applovin:applovin-sdk, not served): an ad network. Called members only.
package com.applovin.mediation;

public final class MaxErrorCode {
    public static final int UNSPECIFIED = -1;
}
