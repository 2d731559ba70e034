// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served): an ad network. No ad ever
// fills and nothing is rewarded. Called members only.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
