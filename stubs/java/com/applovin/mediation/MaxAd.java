// Stand-in for AppLovin MAX (com.applovin:applovin-sdk, not served): an ad network. Called members only.
package com.applovin.mediation;

public interface MaxAd {
    String getNetworkName();

    String getAdUnitId();

    MaxAdFormat getFormat();

    double getRevenue();
}
