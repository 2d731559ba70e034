/*
 * Wraps a Teads NativeAd as a MAX native ad. When MAX prepares its view, each Teads asset is bound
 * to the matching MAX view, the container is registered with Teads, and after the first layout the
 * view tree's lifecycle is handed to the ad.
 */
package com.applovin.mediation.adapters.nativead

import android.view.ViewTreeObserver
import androidx.lifecycle.findViewTreeLifecycleOwner
import com.applovin.mediation.nativeAds.MaxNativeAd
import com.applovin.mediation.nativeAds.MaxNativeAdView
import tv.teads.sdk.NativeAd
import tv.teads.sdk.renderer.bind

class TeadsMaxNativeAd(private val nativeAd: NativeAd, builder: MaxNativeAd.Builder) :
    MaxNativeAd(builder) {

    override fun prepareViewForInteraction(maxNativeAdView: MaxNativeAdView) {
        maxNativeAdView.titleTextView.bind(nativeAd.title)
        maxNativeAdView.bodyTextView?.bind(nativeAd.body)
        maxNativeAdView.iconImageView?.bind(nativeAd.icon)
        maxNativeAdView.advertiserTextView?.bind(nativeAd.advertiser)
        maxNativeAdView.callToActionButton?.bind(nativeAd.callToAction)

        // The main image takes precedence; the video component is bound only when the image is
        // null.
        mediaView?.bind(nativeAd.mainImage ?: nativeAd.videoComponent)

        nativeAd.registerContainerView(maxNativeAdView)
        maxNativeAdView.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Looked up after the first layout; a null lifecycle is passed on as it is.
                    maxNativeAdView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    nativeAd.registerLifecycle(maxNativeAdView.findViewTreeLifecycleOwner()?.lifecycle)
                }
            },
        )
        super.setNativeAdView(maxNativeAdView)
    }
}
