/*
 * Serves banner ads from the mngads SDK through AdMob's custom banner event. requestBannerAd
 * creates a fresh MNGAdsFactory for the placement, registers this object for banner and click
 * events, picks the banner size and starts the load. The factory's callbacks then report the
 * loaded view, a failure or a click to the stored AdMob listener.
 */
package com.torverex.fantamaster;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.mngads.MNGAdsFactory;
import com.mngads.listener.MNGBannerListener;
import com.mngads.listener.MNGClickListener;
import com.mngads.util.MNGAdSize;
import com.mngads.util.MNGFrame;

public class MadvertiseBannerAdapter implements CustomEventBanner, MNGBannerListener, MNGClickListener {
    private CustomEventBannerListener listener;
    private MNGAdsFactory adsFactory;
    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest, Bundle customEventExtra) {
        Log.i("Madvertise", "Request Banner Ad");
        // The callbacks below use this listener without a null check, so they rely on
        // requestBannerAd having run first.
        this.listener = listener;
        // A new factory is built on every request, so placement and listeners are set again each
        // time before loading.
        adsFactory = new MNGAdsFactory(context);
        adsFactory.setPlacementId(serverParameter);
        adsFactory.setBannerListener(this);
        adsFactory.setClickListener(this);
        // AdSize is compared by value, so any size equal to MEDIUM_RECTANGLE matches.
        // Every other size gets a dynamic banner.
        MNGFrame mngAdSize = MNGAdSize.MNG_DYNAMIC_BANNER;
        if (AdSize.MEDIUM_RECTANGLE.equals(adSize)) {
            mngAdSize = MNGAdSize.MNG_MEDIUM_RECTANGLE;
        }
        // A factory that reports itself busy makes the request fail at once with an internal error
        // instead of starting another load.
        if (!adsFactory.isBusy()) {
            adsFactory.loadBanner(mngAdSize);
        } else {
            this.listener.onAdFailedToLoad(new AdError(AdRequest.ERROR_CODE_INTERNAL_ERROR,"Internal Error", "com.google.android.gms.ads"));
        }

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void bannerDidLoad(View v, int viewBackgroundColor) {
        Log.i("Madvertise", "Received banner");
        // The background colour supplied by the SDK is ignored; only the view goes to AdMob.
        listener.onAdLoaded(v);
    }

    @Override
    public void bannerDidFail(Exception ex) {
        Log.e("Madvertise", "Failed to load banner");
        // Every failure, whatever the exception, reaches AdMob as no fill, without the exception's
        // details.
        listener.onAdFailedToLoad(new AdError(AdRequest.ERROR_CODE_NO_FILL,"No ad available", "com.google.android.gms.ads"));
    }

    @Override
    public void bannerResize(MNGFrame destFrame) {

    }

    @Override
    public void onAdClicked() {
        Log.i("Madvertise", "Clicked on banner");
        // Clicks arrive through the separate click listener registered in requestBannerAd.
        listener.onAdClicked();
    }
}
