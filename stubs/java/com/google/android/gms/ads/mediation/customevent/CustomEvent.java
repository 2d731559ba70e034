// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served): an ad network. No ad ever
// fills and nothing is rewarded. Called members only.
package com.google.android.gms.ads.mediation.customevent;

/** A custom event the mediation layer loads by class name; it follows the host activity. */
public interface CustomEvent {
    void onDestroy();

    void onPause();

    void onResume();
}
