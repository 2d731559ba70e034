/*
 * Bridges a Teads inRead placement into an AppLovin MAX ad-view adapter. loadAd reads the
 * placement id and optional Teads settings from MAX's response parameters, registers the settings'
 * extras, looks up a Teads listener by key, and requests an ad with this object as the callback.
 * Teads callbacks are then forwarded: clicks, expand and collapse, impression and failures go to
 * the MAX listener, while ratio updates and the opportunity tracker go to the optional Teads
 * listener. loadAd must run before any callback, because every MAX-bound callback reads
 * maxAdapterListener.
 */
package com.applovin.mediation.adapters

import android.app.Activity
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import tv.teads.sdk.AdOpportunityTrackerView
import tv.teads.sdk.AdRatio
import tv.teads.sdk.InReadAdViewListener
import tv.teads.sdk.TeadsMediationSettings
import tv.teads.sdk.TeadsSDK
import tv.teads.sdk.mediation.TeadsAdapterListener
import tv.teads.sdk.renderer.InReadAdView
import tv.teads.sdk.utils.logger.TeadsLog

class TeadsBannerAdapter : InReadAdViewListener {
    /**
     * Set at the start of loadAd; a callback reaching this lateinit field before that would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var maxAdapterListener: MaxAdViewAdapterListener
    private var adView: InReadAdView? = null
    /**
     * May be null, and then the ?. calls drop ratio and tracker events.
     */
    private var teadsListener: TeadsAdapterListener? = null

    private fun resizeInReadAdViewWhenAttach(view: InReadAdView, ratio: AdRatio) {
        view.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removed on the first layout pass, so the params are forced once, after the
                    // view is laid out in its container.
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // Force the affected layout params to MATCH_PARENT and WRAP_CONTENT,
                    // to allow the ad view to fill its container's width while being as tall as its content.
                    val layoutParams = view.layoutParams
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    view.layoutParams = layoutParams
                }
            },
        )
    }

    fun loadAd(
        responseParameters: MaxAdapterResponseParameters,
        adFormat: MaxAdFormat,
        activity: Activity,
        adapterListener: MaxAdViewAdapterListener,
    ) {
        maxAdapterListener = adapterListener

        val mediationSettings = responseParameters.localExtraParameters["teadsSettings"]
        // Any exception ends the load with error -5209 and no ad request: a null id, or text that
        // is not an Int such as "12a".
        val pid: Int = try {
            responseParameters.thirdPartyAdPlacementId.toInt()
        } catch (e: Exception) {
            adapterListener.onAdViewAdLoadFailed(
                MaxAdapterError(
                    -5209,
                    "PID is null or malformed. aborted.",
                ),
            )
            return
        }
        // The "teadsSettings" extra is decoded from its toString() as JSON; without it, defaults
        // are used.
        val placementSettings: TeadsMediationSettings = if (mediationSettings != null) {
            TeadsMediationSettings.fromJsonDecoded(mediationSettings.toString())
        } else {
            TeadsLog.w(
                "AppLovin_TeadsBannerAdapter",
                "No Settings were found, using default. Some settings will be not enabled (adOpportunity, slot resize...)",
            )
            TeadsMediationSettings()
        }
        // Extras are added and the listener is fetched before requestAd, so callbacks from the
        // request already see teadsListener.
        TeadsContextAdapter.addMediationExtras(placementSettings)
        teadsListener = TeadsContextAdapter.getListener(placementSettings.adRequestSettings.listenerKey)
        TeadsSDK.createInReadPlacement(activity, pid, placementSettings.adPlacementSettings)
            .requestAd(placementSettings.adRequestSettings, this)
    }

    override fun adOpportunityTrackerView(trackerView: AdOpportunityTrackerView) {
        teadsListener?.adOpportunityTrackerView(trackerView)
    }

    override fun onAdClicked() {
        maxAdapterListener.onAdViewAdClicked()
    }

    override fun onAdCollapsedFromFullscreen() {
        maxAdapterListener.onAdViewAdCollapsed()
    }

    /**
     * The Teads error code is not passed on; every error here becomes -5205 with only the
     * description.
     */
    override fun onAdError(error: Int, description: String) {
        maxAdapterListener.onAdViewAdLoadFailed(
            MaxAdapterError(-5205, description),
        )
    }

    override fun onAdExpandedToFullscreen() {
        maxAdapterListener.onAdViewAdExpanded()
    }

    override fun onAdImpression() {
        maxAdapterListener.onAdViewAdDisplayed()
    }

    override fun onAdRatioUpdate(adRatio: AdRatio) {
        teadsListener?.onRatioUpdated(adRatio)
    }

    override fun onFailToReceiveAd(failReason: String) {
        maxAdapterListener.onAdViewAdLoadFailed(
            MaxAdapterError(-5201, failReason),
        )
    }

    /**
     * MAX receives the view first; the resize listener then waits for its layout, and the first
     * ratio is passed on at once.
     */
    override fun onAdReceived(ad: InReadAdView, adRatio: AdRatio) {
        maxAdapterListener.onAdViewAdLoaded(ad)
        adView = ad
        resizeInReadAdViewWhenAttach(ad, adRatio)
        teadsListener?.onRatioUpdated(adRatio)
    }

    companion object
}
