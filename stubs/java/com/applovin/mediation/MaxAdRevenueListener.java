// Stand-in for AppLovin MAX (com.applovin:applovin-sdk, not served): an ad network. Called members only.
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
