/*
 * Serves Google Mobile Ads custom-event interstitials through Huawei Ads. requestInterstitialAd
 * stores the Google listener, applies the same ad gating and consent handling as the banner, and
 * starts loading a Huawei InterstitialAd. The mediation layer later calls showInterstitial. Huawei
 * callbacks arrive on this object as the AdListener and are forwarded to the stored listener, so
 * requestInterstitialAd must run first.
 */
package com.torverex.fantamaster;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.HwAds;
import com.huawei.hms.ads.InterstitialAd;
import com.huawei.hms.ads.RequestOptions;
import com.ogury.cm.OguryChoiceManager;

public class HuaweiInterstitialAdapter extends AdListener implements CustomEventInterstitial {

    private InterstitialAd interstitialAd;
    private CustomEventInterstitialListener listener;

    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener customEventInterstitialListener, String adId, MediationAdRequest mediationAdRequest, Bundle bundle) {
        this.listener = customEventInterstitialListener;

        try {
            // When ads are off or the service is unavailable, no-fill is reported and
            // interstitialAd stays unset.
            if(!MyApplication.adsEnabled() || !MyApplication.isAdServiceAvailable(MyApplication.appContext)) {
                listener.onAdFailedToLoad(new AdError(AdRequest.ERROR_CODE_NO_FILL, "No ad available", "com.google.android.gms.ads"));
            }
            else {
                interstitialAd = new InterstitialAd(context);
                interstitialAd.setAdId(adId);

                interstitialAd.setAdListener(this);

                // Uses the Ogury TCF v2 string, as the banner adapter does. The rebuilt options
                // replace the global HwAds options for all later Huawei requests.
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

                HwAds.setRequestOptions(newRequestOptions);

                AdParam adParam = new AdParam.Builder().build();
                interstitialAd.loadAd(adParam);
            }
        } catch (Exception ex) {
            listener.onAdFailedToLoad(new AdError(AdRequest.ERROR_CODE_INTERNAL_ERROR, "Internal Error", "com.google.android.gms.ads"));
        }
    }

    /**
     * Shows only a loaded ad; otherwise failure is reported through onAdFailedToLoad. If the
     * request was skipped, interstitialAd is null, and the resulting exception is caught and
     * reported the same way.
     */
    @Override
    public void showInterstitial() {
        try {
            if(interstitialAd.isLoaded()) interstitialAd.show();
            else listener.onAdFailedToLoad(new AdError(AdRequest.ERROR_CODE_INTERNAL_ERROR, "Internal Error", "com.google.android.gms.ads"));
        } catch(Exception ex) {
            listener.onAdFailedToLoad(new AdError(AdRequest.ERROR_CODE_INTERNAL_ERROR, "Internal Error", "com.google.android.gms.ads"));
        }
    }

    /**
     * Empty: the ad object is not paused, resumed or released from these hooks.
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
        Log.i("Ads", "Huawei interstitial ad loaded");
        listener.onAdLoaded();
    }

    @Override
    public void onAdFailed(int errorCode) {
        Log.e("Ads", "Huawei interstitial ad failed to load: " + errorCode);
        // Every Huawei error code is logged and then mapped to no-fill.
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
