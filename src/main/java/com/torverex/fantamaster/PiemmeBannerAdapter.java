package com.torverex.fantamaster;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

/**
 * Custom mediation banner that loads through Ad Manager. It acts as its own AdListener and
 * forwards each event to the mediation listener.
 */
public class PiemmeBannerAdapter extends AdListener implements CustomEventBanner {
    private CustomEventBannerListener listener;
    private AdManagerAdView adView;

    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest, Bundle bundle) {
        Log.i("Ads", "Request Piemme Banner Ad");
        // requestBannerAd must run before any callback, because listener is null until it is set
        // here.
        this.listener = listener;
        adView = new AdManagerAdView(context);
        // Medium rectangle is matched by value and passed through. An exact 300x600 request
        // gets a new 300x600 size. Anything else falls back to smart banner. adSize must not be
        // null.
        if(adSize.equals(AdSize.MEDIUM_RECTANGLE)) {
            adView.setAdSizes(adSize);
        } else if(adSize.getWidth() == 300 && adSize.getHeight() == 600) {
            adView.setAdSizes(new AdSize(300, 600));
        } else {
            adView.setAdSizes(AdSize.SMART_BANNER);
        }
        // The mediation parameter serverParameter is used directly as the ad unit id.
        adView.setAdUnitId(serverParameter);
        adView.setAdListener(this);
        // No targeting from mediationAdRequest or bundle is carried into this request.
        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onAdClicked() {
        Log.i("Ads", "Piemme banner ad clicked");
        listener.onAdClicked();
    }

    @Override
    public void onAdClosed() {
        Log.i("Ads", "Piemme banner ad closed");
        listener.onAdClosed();
    }

    @Override
    public void onAdFailedToLoad(@NonNull LoadAdError error) {
        Log.i("Ads", "Piemme banner ad failed to load");
        // The cause is passed on when present, otherwise the load error itself, so the listener
        // always receives an AdError.
        listener.onAdFailedToLoad(error.getCause() != null ? error.getCause() : error);
    }

    @Override
    public void onAdImpression() {

    }

    @Override
    public void onAdLoaded() {
        Log.i("Ads", "Piemme banner ad loaded");
        listener.onAdLoaded(adView);
    }

    @Override
    public void onAdOpened() {
        Log.i("Ads", "Piemme banner ad opened");
        listener.onAdOpened();
    }
}
