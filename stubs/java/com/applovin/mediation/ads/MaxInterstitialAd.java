// Stand-in for AppLovin MAX (com.applovin:applovin-sdk, not served): an ad network. No ad ever fills and nothing is
// rewarded. Called members only.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;

/** A full-screen ad: a load ends in the listener's onAdLoadFailed (no fill); never ready, never shown. */
public class MaxInterstitialAd {
    private final String adUnitId;
    private MaxAdListener listener;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setLocalExtraParameter(String key, Object value) {
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
    }

    /** The load fails with no fill, on the main thread, after the call returns. */
    public void loadAd() {
        final MaxAdListener target = listener;
        if (target == null) return;
        new Handler(Looper.getMainLooper()).post(() -> target.onAdLoadFailed(adUnitId, MaxRewardedAd.noFill()));
    }

    public boolean isReady() {
        return false;
    }

    public void showAd() {
    }
}
