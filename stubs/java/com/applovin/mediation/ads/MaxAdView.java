// Stand-in for AppLovin MAX (com.applovin:applovin-sdk, not served): an ad network. No ad ever fills and nothing is
// rewarded. Called members only.
package com.applovin.mediation.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;

/** A banner or MREC slot: it stays empty, as with no ad to give (the app sets no listener on it). */
public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private final MaxAdFormat adFormat;

    public MaxAdView(String adUnitId, Context context) {
        this(adUnitId, MaxAdFormat.BANNER, context);
    }

    public MaxAdView(String adUnitId, MaxAdFormat adFormat, Context context) {
        super(context);
        this.adUnitId = adUnitId;
        this.adFormat = adFormat;
    }

    public void setExtraParameter(String key, String value) {
    }

    public void setLocalExtraParameter(String key, Object value) {
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
    }

    /** No fill: the slot stays empty and no revenue is paid. */
    public void loadAd() {
    }

    public void startAutoRefresh() {
    }

    public void stopAutoRefresh() {
    }

    public void destroy() {
    }

    @Override
    public String toString() {
        return "MaxAdView " + adFormat.getLabel() + " " + adUnitId;
    }
}
