// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3, not served): a video ad service. No ad ever
// fills: every request ends in an ad error. Called members only.
package com.google.ads.interactivemedia.v3.api.player;

/** The app's player that an ad would play in: the service reads its progress and volume. */
public interface VideoAdPlayer {
    VideoProgressUpdate getAdProgress();

    int getVolume();
}
