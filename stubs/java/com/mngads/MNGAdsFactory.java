// Stand-in for the Madvertise ad SDK, MNG Ads (com.mngads, served by no registry): an ad network. No ad ever
// fills: every load ends in the listener's failure. Called members only.
package com.mngads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mngads.listener.MNGBannerListener;
import com.mngads.listener.MNGClickListener;
import com.mngads.listener.MNGInterstitialListener;
import com.mngads.util.MNGFrame;

/** Loads banners and interstitials for one placement, one load at a time. */
public class MNGAdsFactory {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String placementId;
    private MNGBannerListener bannerListener;
    private MNGInterstitialListener interstitialListener;
    private MNGClickListener clickListener;
    private boolean busy;

    public MNGAdsFactory(Context context) {
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setBannerListener(MNGBannerListener listener) {
        this.bannerListener = listener;
    }

    public void setInterstitialListener(MNGInterstitialListener listener) {
        this.interstitialListener = listener;
    }

    public void setClickListener(MNGClickListener listener) {
        this.clickListener = listener;
    }

    public boolean isBusy() {
        return busy;
    }

    /** Like the network with no ad to give: the failure comes on the main thread, after the call returns. */
    public void loadBanner(MNGFrame frame) {
        busy = true;
        handler.post(() -> {
            busy = false;
            if (bannerListener != null) bannerListener.bannerDidFail(new Exception("No ad for placement " + placementId));
        });
    }

    public void loadInterstitial(boolean autoDisplay) {
        busy = true;
        handler.post(() -> {
            busy = false;
            if (interstitialListener != null) interstitialListener.interstitialDidFail(new Exception("No ad for placement " + placementId));
        });
    }

    public boolean isInterstitialReady() {
        return false;
    }

    /** Shows nothing: no interstitial is ever ready. */
    public boolean displayInterstitial() {
        return false;
    }
}
