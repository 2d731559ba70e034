/*
 * Serves as the Teads adapter that MAX calls: it reports initialization at once and hands each
 * banner or native load to a new TeadsBannerAdapter or TeadsNativeAdapter. Its companion holds the
 * two helpers the banner adapter calls during loadAd: addMediationExtras stamps mediation tags
 * into the settings before the request, and getListener finds the app-side listener by key. No
 * adapter instance is stored here, which is why onDestroy has nothing to release.
 */
package com.applovin.mediation.adapters

import android.app.Activity
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdViewAdapter
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapters.nativead.TeadsNativeAdapter
import com.applovin.sdk.AppLovinSdk
import java.util.AbstractMap
import tv.teads.sdk.TeadsMediationSettings
import tv.teads.sdk.mediation.TeadsAdapterListener
import tv.teads.sdk.mediation.TeadsHelper
import tv.teads.sdk.utils.logger.TeadsLog

class TeadsContextAdapter(sdk: AppLovinSdk) : MediationAdapterBase(sdk), MaxAdViewAdapter {

    override fun initialize(
        parameters: MaxAdapterInitializationParameters,
        activity: Activity,
        completionListener: MaxAdapter.OnCompletionListener,
    ) {
        // Reports success at once; no SDK setup is done here.
        completionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, "")
    }

    override fun loadAdViewAd(
        responseParameters: MaxAdapterResponseParameters,
        adFormat: MaxAdFormat,
        activity: Activity,
        adapterListener: MaxAdViewAdapterListener,
    ) {
        // A fresh banner adapter per request keeps each load's callbacks tied to its own listener.
        val adapter = TeadsBannerAdapter()
        adapter.loadAd(responseParameters, adFormat, activity, adapterListener)
    }

    override fun loadNativeAd(
        responseParameters: MaxAdapterResponseParameters,
        activity: Activity,
        adapterListener: MaxNativeAdAdapterListener,
    ) {
        // Same per-request pattern as the banner path, so each native load's callbacks stay tied
        // to its own listener.
        val adapter = TeadsNativeAdapter()
        adapter.loadAd(responseParameters, activity, adapterListener)
    }

    /**
     * The same string is written as the mediationVersion extra in addMediationExtras.
     */
    override fun getAdapterVersion(): String {
        return "11.5.1"
    }

    override fun onDestroy() {
        // Do nothing
    }

    override fun getSdkVersion(): String {
        return "5.1.9"
    }

    companion object {
        const val TAG = "TeadsAdapter"

        /**
         * Writes into the extras maps in place, so the same settings object later passed to
         * createInReadPlacement and requestAd carries them. hasSubscribedToAdResizing is "0" only
         * for listenerKey -1 and "1" for any other key, e.g. key 3 gives "1".
         */
        internal fun addMediationExtras(mediationSettings: TeadsMediationSettings) {
            (mediationSettings.adRequestSettings.extras as AbstractMap<String, String>)["hasSubscribedToAdResizing"] =
                if (mediationSettings.adRequestSettings.listenerKey == -1) "0" else "1"
            (mediationSettings.adPlacementSettings.extras as AbstractMap<String, String>)["mediation"] =
                "applovin"
            (mediationSettings.adPlacementSettings.extras as AbstractMap<String, String>)["mediationVersion"] =
                "11.5.1"
        }

        /**
         * The key comes from adRequestSettings.listenerKey, the same value addMediationExtras
         * reads to decide hasSubscribedToAdResizing.
         */
        internal fun getListener(listenerKey: Int): TeadsAdapterListener? =
            try {
                // Any failure, including a null TeadsHelper.INSTANCE, yields null, so ads still
                // load without ratio or tracker callbacks.
                TeadsHelper.INSTANCE!!.getListener(listenerKey)
            } catch (e: Exception) {
                TeadsLog.w(TAG, "No helper were implemented")
                null
            }
    }
}
