// Stand-in for Amazon Publisher Services (com.amazon.android:aps-sdk, not served): an ad bidding service. No bid
// ever comes back. Called members only.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

public class DTBAdRequest {
    private final DTBAdNetworkInfo networkInfo;
    private List<DTBAdSize> sizes;

    public DTBAdRequest(DTBAdNetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = Arrays.asList(sizes);
    }

    /** No bid: the request fails, on the main thread, after the call returns. */
    public void loadAd(DTBAdCallback callback) {
        final String message = "No bid for " + sizes + " on " + networkInfo;
        new Handler(Looper.getMainLooper()).post(() -> callback.onFailure(new AdError(message)));
    }
}
