// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3, not served): a video ad service. No ad ever
// fills: every request ends in an ad error. Called members only.
package com.google.ads.interactivemedia.v3.api;

public interface AdEvent {
    AdEventType getType();

    enum AdEventType { LOADED, STARTED, AD_PROGRESS, CONTENT_PAUSE_REQUESTED, CONTENT_RESUME_REQUESTED, COMPLETED, ALL_ADS_COMPLETED }

    interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }
}
