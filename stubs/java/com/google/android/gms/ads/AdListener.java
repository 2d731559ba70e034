// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served): an ad network. No ad ever
// fills and nothing is rewarded. Called members only.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdClicked() {
    }

    public void onAdImpression() {
    }
}
