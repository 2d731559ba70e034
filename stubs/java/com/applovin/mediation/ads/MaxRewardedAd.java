// Stand-in for AppLovin MAX (com.applovin:applovin-sdk, not served): an ad network. No ad ever fills and nothing is
// rewarded. Called members only.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd {
    /** The network's code for "no ad to give". */
    public static final int NO_FILL = 204;
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();
    private final String adUnitId;
    private MaxRewardedAdListener listener;

    private MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** One instance per ad unit. */
    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        MaxRewardedAd ad = instances.get(adUnitId);
        if (ad == null) instances.put(adUnitId, ad = new MaxRewardedAd(adUnitId));
        return ad;
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    public void setLocalExtraParameter(String key, Object value) {
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
    }

    /** The load fails with no fill, on the main thread, after the call returns. */
    public void loadAd() {
        final MaxRewardedAdListener target = listener;
        if (target == null) return;
        new Handler(Looper.getMainLooper()).post(() -> target.onAdLoadFailed(adUnitId, noFill()));
    }

    /** The network's answer when it has no ad to give. */
    static MaxError noFill() {
        return new MaxError() {
            @Override
            public int getCode() {
                return NO_FILL;
            }

            @Override
            public String getMessage() {
                return "No Fill";
            }
        };
    }

    /** Never loaded, so never ready. */
    public boolean isReady() {
        return false;
    }

    public void showAd() {
    }
}
