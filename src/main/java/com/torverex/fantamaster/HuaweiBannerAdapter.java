/*
 * Serves Google Mobile Ads custom-event banners through Huawei Ads. requestBannerAd stores the
 * Google listener, checks the app's ad gating, builds a BannerView sized from the request, writes
 * consent into the global HwAds request options, and starts loading. The class is itself the
 * Huawei AdListener, so each Huawei callback is forwarded to the stored Google listener, which
 * must be set before any callback arrives. The lifecycle hooks do nothing.
 */
package com.torverex.fantamaster;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.BannerAdSize;
import com.huawei.hms.ads.HwAds;
import com.huawei.hms.ads.RequestOptions;
import com.huawei.hms.ads.banner.BannerView;
import com.ogury.cm.OguryChoiceManager;

public class HuaweiBannerAdapter extends AdListener implements CustomEventBanner {

    private BannerView bannerView;
    private CustomEventBannerListener listener;

    @Override
    public void requestBannerAd(final Context context, final CustomEventBannerListener customEventBannerListener, final String adId, AdSize adSize, MediationAdRequest mediationAdRequest, Bundle bundle) {
        this.listener = customEventBannerListener;

        try {
            // When ads are off or the service is unavailable, no-fill is reported at once and no
            // view is created.
            if(!MyApplication.adsEnabled() || !MyApplication.isAdServiceAvailable(MyApplication.appContext)) {
                listener.onAdFailedToLoad(new AdError(AdRequest.ERROR_CODE_NO_FILL, "No ad available", "com.google.android.gms.ads"));
            }
            else {
                bannerView = new BannerView(context);
                bannerView.setAdId(adId);

                // Compared by width and height. Only MEDIUM_RECTANGLE maps to 300x250, and every other
                // requested size gets the smart banner.
                if(adSize != null && adSize.getWidth() == AdSize.MEDIUM_RECTANGLE.getWidth()
                        && adSize.getHeight() == AdSize.MEDIUM_RECTANGLE.getHeight())
                    bannerView.setBannerAdSize(BannerAdSize.BANNER_SIZE_300_250);
                else bannerView.setBannerAdSize(BannerAdSize.BANNER_SIZE_SMART);

                bannerView.setAdListener(this);

                // Reads the IAB TCF v2 consent string from the Ogury choice manager. The options
                // are rebuilt from the current global ones.
                String iab = OguryChoiceManager.TcfV2.getIabString();
                RequestOptions requestOptions = HwAds.getRequestOptions();
                RequestOptions newRequestOptions;

                // personalized ads only when a consent string is available
                if(iab != null && !iab.isEmpty()) {
                    newRequestOptions = requestOptions.toBuilder()
                            .setConsent(iab)
                            .setNonPersonalizedAd(Integer.valueOf(0))
                            .build();
                }
                else {
                    newRequestOptions = requestOptions.toBuilder()
                            .setNonPersonalizedAd(Integer.valueOf(1))
                            .build();
                }

                // The options are global to HwAds, so they also apply to later Huawei requests,
                // including interstitials.
                HwAds.setRequestOptions(newRequestOptions);

                AdParam adParam = new AdParam.Builder().build();
                bannerView.loadAd(adParam);
            }
        } catch (Exception ex) {
            listener.onAdFailedToLoad(new AdError(AdRequest.ERROR_CODE_INTERNAL_ERROR, "Internal Error", "com.google.android.gms.ads"));
        }
    }

    /**
     * Empty: the banner is not paused, resumed or destroyed from these hooks.
     */
    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onAdLoaded() {
        Log.i("Ads", "Huawei banner ad loaded");
        // Hands the loaded BannerView to the mediation layer as the ad view.
        listener.onAdLoaded(bannerView);
    }

    @Override
    public void onAdFailed(int errorCode) {
        Log.e("Ads", "Huawei banner ad failed to load: " + errorCode);
        // The Huawei error code is only logged; every failure is reported to Google as no-fill.
        listener.onAdFailedToLoad(new AdError(AdRequest.ERROR_CODE_NO_FILL, "No ad available", "com.google.android.gms.ads"));
    }

    @Override
    public void onAdClicked() {
        listener.onAdClicked();
    }

    @Override
    public void onAdOpened() {
        listener.onAdOpened();
    }


    @Override
    public void onAdLeave() {
        // Huawei's leave event maps to Google's left-application callback.
        listener.onAdLeftApplication();
    }

    @Override
    public void onAdClosed() {
        listener.onAdClosed();
    }
}
