/*
 * Mediation adapter that loads an Ad Manager interstitial on request and shows it later, turning
 * SDK callbacks into calls on the mediation listener. requestInterstitialAd must come first: it
 * stores the context and listener and starts the load, and the load callback keeps the loaded ad.
 * showInterstitial then uses that stored ad and context. It attaches a full-screen callback that
 * reports open, close and show failures back to the same listener.
 */
package com.torverex.fantamaster;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

public class PiemmeInterstitialAdapter extends AdListener implements CustomEventInterstitial {
    /**
     * Stays null until a load succeeds, and showInterstitial does nothing while it is null.
     */
    private AdManagerInterstitialAd interstitialAd;
    private CustomEventInterstitialListener listener;
    /**
     * Kept from the request because the ad is later shown on this same context, which must be an
     * Activity.
     */
    private Context context;

    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener listener, String serverParameter, MediationAdRequest mediationAdRequest, Bundle bundle) {
        Log.i("Ads", "Request Piemme Interstitial Ad");
        this.context = context;
        this.listener = listener;
        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
        // The serverParameter from the mediation setup is passed as the ad unit id. The result
        // arrives asynchronously in the callback below.
        AdManagerInterstitialAd.load(context, serverParameter, adRequest, new AdManagerInterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError error) {
                Log.i("Ads", "Piemme interstitial ad failed to load");
                // Use the cause if present, otherwise the load error itself.
                PiemmeInterstitialAdapter.this.listener.onAdFailedToLoad(error.getCause() != null ? error.getCause() : error);
            }

            @Override
            public void onAdLoaded(@NonNull AdManagerInterstitialAd ad) {
                Log.i("Ads", "Piemme interstitial ad loaded");
                // The ad is stored before the listener is notified, so a showInterstitial call
                // made in response already finds it.
                interstitialAd = ad;
                PiemmeInterstitialAdapter.this.listener.onAdLoaded();
            }
        });
    }

    @Override
    public void showInterstitial() {
        InterstitialAd ad = interstitialAd;
        // Returns without any listener callback when no ad has loaded yet or the stored context is
        // not an Activity, because show needs an Activity.
        if (ad == null || context == null || !(context instanceof Activity)) {
            return;
        }
        // The callback is attached on every show, so events go to the listener held at that
        // moment.
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                Log.i("Ads", "Piemme interstitial ad closed");
                listener.onAdClosed();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) {
                Log.i("Ads", "Piemme interstitial ad failed to show");
                // A failure to show is passed to the listener's load-failure callback, together
                // with the show error.
                listener.onAdFailedToLoad(error);
            }

            @Override
            public void onAdImpression() {

            }

            @Override
            public void onAdShowedFullScreenContent() {
                Log.i("Ads", "Piemme interstitial ad opened");
                listener.onAdOpened();
            }
        });
        interstitialAd.show((Activity) context);
    }

    /**
     * Lifecycle hooks from the interface, left empty here.
     */
    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }
}
