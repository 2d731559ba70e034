package tv.teads.sdk.android.infeed

import tv.teads.sdk.android.AdFailedReason

/**
 * Interface definition for a callback to be invoked when an ad placement event occurs.
 */
interface AdPlacementListener {
    /**
     * Called when the placement has loaded an ad.
     */
    fun onAdLoaded(nativeAd: NativeAd)

    /**
     * Called when the placement has failed to load an ad.
     */
    fun onAdFailed(reason: AdFailedReason)

    /**
     * Called when an ad has been clicked.
     */
    fun onAdClicked()

    /**
     * Called when an ad impression fires.
     */
    fun onAdImpression()
}
