// Stand-in for the Madvertise / Soltebex ad SDK (com.soltebex, served by no registry): an ad network. No ad ever
// fills: every load ends in the listener's failure. Called members only.
package com.soltebex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.soltebex.listener.MNGBannerListener;
import com.soltebex.listener.MNGClickListener;
import com.soltebex.listener.MNGInterstitialListener;
import com.soltebex.util.MNGFrame;

/** Loads banners and interstitials for one placement, one load at a time. */
public class SolteBexFactory {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String placementId;
    private MNGBannerListener bannerListener;
    private MNGInterstitialListener interstitialListener;
    private MNGClickListener clickListener;
    private boolean busy;

    public SolteBexFactory(Context context) {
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
