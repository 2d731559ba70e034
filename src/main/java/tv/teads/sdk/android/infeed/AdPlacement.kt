package tv.teads.sdk.android.infeed

import android.content.Context
import tv.teads.sdk.android.infeed.core.PlacementCore
import tv.teads.sdk.android.remoteConfig.ConfigManager
import tv.teads.sdk.android.reporter.TeadsCrashReporter

/**
 * A placement for an InFeed ad unit.
 *
 * @property adContext Context used to set up the placement.
 * @property placementUid The unique ID of the placement.
 * @param adListener The listener which will be notified of ad related events.
 */
class AdPlacement(private val adContext: Context, private val placementUid: Int, adListener: AdPlacementListener) {

    /**
     * The core receives the application context rather than adContext itself.
     */
    private val placementCore: PlacementCore = PlacementCore(adContext.applicationContext, placementUid, adListener)

    init {
        // The remote config fetch starts when the placement is constructed, before any loadAd
        // call.
        val configUrl = "https://cdn.adsdk.example/media/sdk/1.0.3/remote_config_v4.json"
        ConfigManager.getInstance().fetchConfig(adContext, configUrl)
    }

    /**
     * Trigger an ad load with the given ad request.
     */
    fun loadAd(adRequest: AdRequest) {
        // Runs on every loadAd, using that request's crashReporterEnabled setting.
        TeadsCrashReporter.initialize(adContext, placementUid, adRequest.adSettings.crashReporterEnabled)
        placementCore.requestAd(adRequest)
    }
}
