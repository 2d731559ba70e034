/*
 * Serves interstitial ads from the mngads SDK through AdMob's custom interstitial event.
 * requestInterstitialAd creates a MNGAdsFactory for the placement, registers this object for
 * interstitial and click events and starts the load. AdMob later calls showInterstitial, and the
 * factory's callbacks report load, failure, dismissal and clicks to the stored listener.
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
import com.mngads.MNGAdsFactory;
import com.mngads.listener.MNGClickListener;
import com.mngads.listener.MNGInterstitialListener;

public class MadvertiseInterstitialAdapter implements CustomEventInterstitial, MNGInterstitialListener, MNGClickListener {
    /**
     * Used by the callbacks without a null check, so they rely on requestInterstitialAd having run
     * first.
     */
    private CustomEventInterstitialListener listener;
    /**
     * Created per request; showInterstitial dereferences it, so it also needs
     * requestInterstitialAd to have run first.
     */
    private MNGAdsFactory adsFactory;

    @Override
    public void onDestroy() {

    }

    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener listener, String serverParameter, MediationAdRequest mediationAdRequest, Bundle customEventExtra) {
        Log.i("Madvertise", "Request Interstitial Ad");
        this.listener = listener;
        adsFactory = new MNGAdsFactory(context);
        adsFactory.setPlacementId(serverParameter);
        adsFactory.setInterstitialListener(this);
        adsFactory.setClickListener(this);
        // If the factory is already busy, the request fails at once with an internal error.
        if (!adsFactory.isBusy()) {
            adsFactory.loadInterstitial(false);
        } else {
            this.listener.onAdFailedToLoad(new AdError(AdRequest.ERROR_CODE_INTERNAL_ERROR,"Internal Error", "com.google.android.gms.ads"));
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void showInterstitial() {
        // When the interstitial is not ready, the failure goes out through onAdFailedToLoad with
        // an internal error code.
        if (adsFactory.isInterstitialReady()) {
            adsFactory.displayInterstitial();
        } else {
            listener.onAdFailedToLoad(new AdError(AdRequest.ERROR_CODE_INTERNAL_ERROR,"Internal Error", "com.google.android.gms.ads"));
        }
    }

    @Override
    public void interstitialDidLoad() {
        Log.i("Madvertise", "Received interstitial");
        listener.onAdLoaded();
    }

    @Override
    public void interstitialDisappear() {
        Log.i("Madvertise", "Interstitial did disappear");
        // The interstitial disappearing is what tells AdMob the ad was closed.
        listener.onAdClosed();
    }

    @Override
    public void interstitialDidFail(Exception e) {
        Log.e("Madvertise", "Failed to load interstitial");
        // Any load failure is reported to AdMob as no fill, without the exception's details.
        listener.onAdFailedToLoad(new AdError(AdRequest.ERROR_CODE_NO_FILL,"No ad available", "com.google.android.gms.ads"));
    }

    @Override
    public void onAdClicked() {
        Log.i("Madvertise", "Clicked on interstitial");
        listener.onAdClicked();
    }
}
