package com.applovin.mediation.adapters

import android.app.Activity
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import tv.melsadex.sdk.AdOpportunityTrackerView
import tv.melsadex.sdk.AdRatio
import tv.melsadex.sdk.InReadAdViewListener
import tv.melsadex.sdk.MelsadexMediationSettings
import tv.melsadex.sdk.MelsadexSDK
import tv.melsadex.sdk.mediation.MelsadexAdapterListener
import tv.melsadex.sdk.renderer.InReadAdView
import tv.melsadex.sdk.utils.logger.MelsadexLog

/**
 * One instance serves a single load and forwards Melsadex in-read callbacks to the MAX listener
 * stored by loadAd, which is set before any ad request is made.
 */
class MelsadexBannerAdapter : InReadAdViewListener {
    private lateinit var maxAdapterListener: MaxAdViewAdapterListener
    private var adView: InReadAdView? = null
    private var melsadexListener: MelsadexAdapterListener? = null

    /**
     * Resizing waits for the first global layout pass, when the view has layout params from its
     * parent. The ratio argument is not read here.
     */
    private fun resizeInReadAdViewWhenAttach(view: InReadAdView, ratio: AdRatio) {
        view.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removing the listener first makes this run once; otherwise every later
                    // layout pass would reset the params.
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

        val mediationSettings = responseParameters.localExtraParameters["melsadexSettings"]
        // Any parse failure (empty, non-numeric or beyond Int range) reports -5209 and returns
        // before any Melsadex call.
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
        // Without settings, defaults are used, so the ad opportunity and slot resize features stay
        // off.
        val placementSettings: MelsadexMediationSettings = if (mediationSettings != null) {
            MelsadexMediationSettings.fromJsonDecoded(mediationSettings.toString())
        } else {
            MelsadexLog.w(
                "AppLovin_MelsadexBannerAdapter",
                "No Settings were found, using default. Some settings will be not enabled (adOpportunity, slot resize...)",
            )
            MelsadexMediationSettings()
        }
        MelsadexContextAdapter.addMediationExtras(placementSettings)
        // A null listener means ratio updates and tracker views are silently dropped.
        melsadexListener = MelsadexContextAdapter.getListener(placementSettings.adRequestSettings.listenerKey)
        MelsadexSDK.createInReadPlacement(activity, pid, placementSettings.adPlacementSettings)
            .requestAd(placementSettings.adRequestSettings, this)
    }

    override fun adOpportunityTrackerView(trackerView: AdOpportunityTrackerView) {
        melsadexListener?.adOpportunityTrackerView(trackerView)
    }

    override fun onAdClicked() {
        maxAdapterListener.onAdViewAdClicked()
    }

    override fun onAdCollapsedFromFullscreen() {
        maxAdapterListener.onAdViewAdCollapsed()
    }

    /**
     * The Melsadex error code is discarded; only its description reaches MAX under -5205.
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
        melsadexListener?.onRatioUpdated(adRatio)
    }

    override fun onFailToReceiveAd(failReason: String) {
        maxAdapterListener.onAdViewAdLoadFailed(
            MaxAdapterError(-5201, failReason),
        )
    }

    override fun onAdReceived(ad: InReadAdView, adRatio: AdRatio) {
        // MAX receives the view before the layout listener is added. The resize then applies on
        // the layout pass after MAX places it in its container.
        maxAdapterListener.onAdViewAdLoaded(ad)
        adView = ad
        resizeInReadAdViewWhenAttach(ad, adRatio)
        melsadexListener?.onRatioUpdated(adRatio)
    }

    companion object
}
