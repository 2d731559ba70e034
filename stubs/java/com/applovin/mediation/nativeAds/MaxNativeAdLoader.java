// Stand-in for AppLovin MAX (com.applovin:applovin-sdk, not served): an ad network. No ad ever fills and nothing is
// rewarded. Called members only.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

/** Loads native ads for one ad unit: each load ends in the listener's onNativeAdLoadFailed (no fill). */
public class MaxNativeAdLoader {
    /** The network's code for "no ad to give". */
    public static final int NO_FILL = 204;
    private final String adUnitId;
    private MaxNativeAdListener listener;

    public MaxNativeAdLoader(String adUnitId, Context context) {
        this.adUnitId = adUnitId;
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        this.listener = listener;
    }

    public void setLocalExtraParameter(String key, Object value) {
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
    }

    /** The load fails with no fill, on the main thread, after the call returns; the view stays empty. */
    public void loadAd(MaxNativeAdView adView) {
        final MaxNativeAdListener target = listener;
        if (target == null) return;
        new Handler(Looper.getMainLooper()).post(() -> target.onNativeAdLoadFailed(adUnitId, new MaxError() {
            @Override
            public int getCode() {
                return NO_FILL;
            }

            @Override
            public String getMessage() {
                return "No Fill";
            }
        }));
    }

    /** Nothing was loaded, so there is nothing to free. */
    public void destroy(MaxAd ad) {
    }

    public void destroy() {
    }
}
