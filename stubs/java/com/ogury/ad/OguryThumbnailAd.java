// Stand-in for the Ogury ads SDK (co.ogury, not served): an ad network. No ad ever fills: every load ends in an ad
// error. Called members only.
package com.ogury.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** A small floating video ad over the app. */
public class OguryThumbnailAd {
    private final String adUnitId;
    private OguryThumbnailAdListener listener;

    public OguryThumbnailAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setListener(OguryThumbnailAdListener listener) {
        this.listener = listener;
    }

    /** Like the network with no ad to give: the listener hears of an error on the main thread, after the call returns. */
    public void load(int maxWidthDp, int maxHeightDp) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdError(this, new OguryAdError(2008, "No ad to show for " + adUnitId));
        });
    }

    public boolean isLoaded() {
        return false;
    }

    /** Shows nothing: no ad is ever loaded. */
    public void show(Activity activity, OguryThumbnailGravity gravity, int xMarginDp, int yMarginDp) {
    }
}
