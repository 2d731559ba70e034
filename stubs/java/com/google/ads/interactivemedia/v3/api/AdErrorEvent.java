// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3, not served): a video ad service. No ad ever
// fills: every request ends in an ad error. Called members only.
package com.google.ads.interactivemedia.v3.api;

public class AdErrorEvent {
    private final AdError error;

    public AdErrorEvent(AdError error) {
        this.error = error;
    }

    public AdError getError() {
        return error;
    }

    public interface AdErrorListener {
        void onAdError(AdErrorEvent adErrorEvent);
    }
}
