// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served): an ad network. No ad ever
// fills and nothing is rewarded. Called members only.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdImpression() {
    }
}
