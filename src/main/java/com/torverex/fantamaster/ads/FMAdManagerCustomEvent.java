/*
 * A Google Mobile Ads mediation adapter that loads banner, interstitial and rewarded ads through
 * Ad Manager, using an ad unit id taken from the server parameters under the key "parameter". The
 * outer Adapter reports initialization success at once and gives a fixed version parsed from a
 * string. Each load call creates a new inner ad object for that format. That object stores the
 * mediation load callback and calls onSuccess when the Ad Manager ad arrives. It keeps the event
 * callback returned by onSuccess to forward clicks, impressions, opens and closes. A full-screen
 * ad can only be shown after its load has succeeded.
 */
package com.torverex.fantamaster.ads;

import android.app.Activity;
import android.content.Context;
import android.os.BaseBundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.VersionInfo;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.List;

public class FMAdManagerCustomEvent extends Adapter {
    /**
     * Each field holds only the most recent ad object of its format; a new load call for that
     * format overwrites the reference.
     */
    private FMCustomBannerAd customBannerAd;
    private FMCustomInterstitialAd customInterstitialAd;
    private FMCustomRewardedAd customRewardedAd;

    /**
     * Splits the fixed version string on dots and strips a GMS or HMS suffix from the third part,
     * so "10.0.7GMS" becomes {10, 0, 7}. If there are fewer than three parts or any part fails to
     * parse, the result is {1, 0, 0}.
     */
    private int[] getVersionComponents() {
        try {
            String selfVersion = "10.0.7GMS";
            String[] components = selfVersion.split("\\.");

            if (components.length >= 3) {
                // Both suffixes are three characters long, which is why exactly three characters
                // are cut from the end.
                if (components[2].endsWith("GMS") || components[2].endsWith("HMS"))
                    components[2] = components[2].substring(0, components[2].length() - 3);

                return new int[]{Integer.parseInt(components[0]), Integer.parseInt(components[1]), Integer.parseInt(components[2])};
            }
        } catch (Exception exc) {
        }

        // Reached when the string has fewer than three dot-separated parts or when parseInt throws
        // and the exception is swallowed.
        return new int[]{1, 0, 0};
    }

    @Override
    public void initialize(Context context, InitializationCompleteCallback initializationCompleteCallback, List<MediationConfiguration> list) {
        // No setup is done for any of the given configurations; success is reported right away, so
        // the mediation layer may request ads immediately.
        initializationCompleteCallback.onInitializationSucceeded();
    }

    @Override
    public VersionInfo getVersionInfo() {
        int[] selfVersionComponents = getVersionComponents();
        return new VersionInfo(selfVersionComponents[0], selfVersionComponents[1], selfVersionComponents[2]);
    }

    @Override
    public VersionInfo getSDKVersionInfo() {
        // Reports the same numbers as getVersionInfo, not a version read from the Ads SDK itself.
        int[] selfVersionComponents = getVersionComponents();
        return new VersionInfo(selfVersionComponents[0], selfVersionComponents[1], selfVersionComponents[2]);
    }

    @Override
    public void loadBannerAd(MediationBannerAdConfiguration adConfiguration, MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> callback) {
        // A new banner object for each request, so the listener state of an earlier banner is not
        // reused.
        customBannerAd = new FMCustomBannerAd();
        customBannerAd.loadBannerAd(adConfiguration, callback);
    }

    @Override
    public void loadInterstitialAd(MediationInterstitialAdConfiguration adConfiguration, MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> callback) {
        customInterstitialAd = new FMCustomInterstitialAd();
        customInterstitialAd.loadInterstitialAd(adConfiguration, callback);
    }

    @Override
    public void loadRewardedAd(MediationRewardedAdConfiguration adConfiguration, MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> callback) {
        customRewardedAd = new FMCustomRewardedAd();
        customRewardedAd.loadRewardedAd(adConfiguration, callback);
    }

    /**
     * Registers itself as the AdListener of its own AdManagerAdView, so view events come back to
     * this object. bannerLoadCallback is set when a load starts. bannerAdCallback is set only
     * after a successful load, so click, impression, open and close events that arrive earlier are
     * dropped.
     */
    private class FMCustomBannerAd extends AdListener implements MediationBannerAd {
        private AdManagerAdView bannerAd;
        private MediationBannerAdCallback bannerAdCallback;
        private MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> bannerLoadCallback;

        private void loadAd(Context context, String adUnitId, AdSize adSize) {
            bannerAd = new AdManagerAdView(context);
            // A 300x250 medium rectangle request keeps its size. A 300x600 request gets a new
            // 300x600 size. Any other size, for example 320x50, becomes SMART_BANNER.
            if (adSize.getWidth() == AdSize.MEDIUM_RECTANGLE.getWidth() && adSize.getHeight() == AdSize.MEDIUM_RECTANGLE.getHeight()) {
                bannerAd.setAdSizes(adSize);
            } else {
                if (adSize.getWidth() == 300 && adSize.getHeight() == 600)
                    bannerAd.setAdSizes(new AdSize(300, 600));
                else
                    bannerAd.setAdSizes(AdSize.SMART_BANNER);
            }
            bannerAd.setAdUnitId(adUnitId);
            // The listener must be attached before loadAd; otherwise onAdLoaded or
            // onAdFailedToLoad could fire with nothing to receive them.
            bannerAd.setAdListener(this);

            AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
            bannerAd.loadAd(adRequest);
        }

        @NonNull
        @Override
        public View getView() {
            // Returns the view created in loadAd; before a load has started this field is null.
            return bannerAd;
        }

        public void loadBannerAd(MediationBannerAdConfiguration adConfiguration, MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> callback) {
            // Clears state from any earlier load so that an old event callback cannot receive
            // events for the new banner.
            bannerAd = null;
            bannerAdCallback = null;
            bannerLoadCallback = callback;
            BaseBundle serverParams = adConfiguration.getServerParameters();
            // A null or empty bundle, or a missing key, fails with code 11 "no ad unit". A key
            // whose value is an empty string or null reaches the second check through the ""
            // default and fails with "empty ad unit". Both failures are reported synchronously,
            // before any network request.
            if (serverParams != null && !serverParams.isEmpty() && serverParams.containsKey("parameter")) {
                String adUnit = serverParams.getString("parameter", "");
                if (!adUnit.isEmpty()) {
                    loadAd(adConfiguration.getContext(), adUnit, adConfiguration.getAdSize());
                } else {
                    bannerLoadCallback.onFailure(new AdError(11, "empty ad unit", "undefined"));
                }
            } else {
                bannerLoadCallback.onFailure(new AdError(11, "no ad unit", "undefined"));
            }
        }

        @Override
        public void onAdClicked() {
            if (bannerAdCallback != null)
                bannerAdCallback.reportAdClicked();
        }

        @Override
        public void onAdClosed() {
            if (bannerAdCallback != null) {
                bannerAdCallback.onAdClosed();
            }
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            if (bannerLoadCallback != null) {
                // The LoadAdError from Ad Manager is not passed on; the mediation layer always
                // sees code 0 "failed to show".
                AdError adError = new AdError(0, "failed to show", "undefined");
                bannerLoadCallback.onFailure(adError);
            }
        }

        @Override
        public void onAdImpression() {
            if (bannerAdCallback != null)
                bannerAdCallback.reportAdImpression();
        }

        @Override
        public void onAdLoaded() {
            if (bannerLoadCallback != null) {
                // Stores the event callback that onSuccess returns; every later forwarding method
                // depends on it being non-null.
                bannerAdCallback = bannerLoadCallback.onSuccess(this);
            }
        }

        @Override
        public void onAdOpened() {
            if (bannerAdCallback != null) {
                bannerAdCallback.onAdOpened();
            }
        }
    }

    /**
     * Extends FullScreenContentCallback so that it can register itself on the loaded
     * InterstitialAd and receive its show-time events.
     */
    private class FMCustomInterstitialAd extends FullScreenContentCallback implements MediationInterstitialAd {
        private InterstitialAd interstitialAd;
        private MediationInterstitialAdCallback interstitialAdCallback;
        private MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> interstitialLoadCallback;

        private void loadAd(Context context, String adUnitId) {
            AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
            // The anonymous load callback writes into this object's fields, so its results apply
            // only to the object that started this load.
            InterstitialAd.load(context, adUnitId, adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd ad) {
                    if (interstitialLoadCallback != null) {
                        interstitialAd = ad;
                        // The full-screen callback is registered before onSuccess, so events from
                        // a show that starts right after success are not missed.
                        interstitialAd.setFullScreenContentCallback(FMCustomInterstitialAd.this);
                        interstitialAdCallback = interstitialLoadCallback.onSuccess(FMCustomInterstitialAd.this);
                    }
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                    if (interstitialLoadCallback != null) {
                        // Forwards the LoadAdError's cause when one exists; otherwise it reports
                        // code 3 "no fill".
                        interstitialLoadCallback.onFailure(adError.getCause() != null ? adError.getCause() : new AdError(3, "no fill", "undefined"));
                    }
                }
            });
        }

        public void loadInterstitialAd(MediationInterstitialAdConfiguration adConfiguration, MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> callback) {
            // Resets the loaded ad and the event callback so that showAd cannot display an ad left
            // over from an earlier request.
            interstitialAd = null;
            interstitialAdCallback = null;
            interstitialLoadCallback = callback;
            BaseBundle serverParams = adConfiguration.getServerParameters();
            if (serverParams != null && !serverParams.isEmpty() && serverParams.containsKey("parameter")) {
                String adUnit = serverParams.getString("parameter", "");
                if (!adUnit.isEmpty()) {
                    loadAd(adConfiguration.getContext(), adUnit);
                } else {
                    interstitialLoadCallback.onFailure(new AdError(11, "empty ad unit", "undefined"));
                }
            } else {
                interstitialLoadCallback.onFailure(new AdError(11, "no ad unit", "undefined"));
            }
        }

        @Override
        public void showAd(Context context) {
            // Showing needs both a loaded ad and an Activity context. Otherwise "invalid context"
            // is reported through the event callback. If the load never succeeded, that callback
            // is null and nothing is reported.
            if (interstitialAd != null && context instanceof Activity) {
                interstitialAd.show((Activity) context);
            } else {
                if (interstitialAdCallback != null) {
                    AdError adError = new AdError(0, "invalid context", "undefined");
                    interstitialAdCallback.onAdFailedToShow(adError);
                }
            }
        }

        @Override
        public void onAdClicked() {
            if (interstitialAdCallback != null)
                interstitialAdCallback.reportAdClicked();
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            if (interstitialAdCallback != null) {
                interstitialAdCallback.onAdClosed();
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            if (interstitialAdCallback != null) {
                // The incoming error is replaced, so the mediation layer gets code 0 "failed to
                // show" instead of the SDK's own code and message.
                adError = new AdError(0, "failed to show", "undefined");
                interstitialAdCallback.onAdFailedToShow(adError);
            }
        }

        @Override
        public void onAdImpression() {
            if (interstitialAdCallback != null)
                interstitialAdCallback.reportAdImpression();
        }

        @Override
        public void onAdShowedFullScreenContent() {
            if (interstitialAdCallback != null) {
                interstitialAdCallback.onAdOpened();
            }
        }
    }

    /**
     * Works like the interstitial object, and also forwards earned rewards and video start and
     * completion events to the rewarded event callback.
     */
    private class FMCustomRewardedAd extends FullScreenContentCallback implements MediationRewardedAd {
        private RewardedAd rewardedAd;
        private MediationRewardedAdCallback rewardedAdCallback;
        private MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> rewardedLoadCallback;

        private void loadAd(Context context, String adUnitId) {
            AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
            RewardedAd.load(context, adUnitId, adRequest, new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull RewardedAd ad) {
                    if (rewardedLoadCallback != null) {
                        rewardedAd = ad;
                        rewardedAd.setFullScreenContentCallback(FMCustomRewardedAd.this);
                        rewardedAdCallback = rewardedLoadCallback.onSuccess(FMCustomRewardedAd.this);
                    }
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                    if (rewardedLoadCallback != null) {
                        // Same failure mapping as the interstitial: the cause if present,
                        // otherwise code 3 "no fill".
                        rewardedLoadCallback.onFailure(adError.getCause() != null ? adError.getCause() : new AdError(3, "no fill", "undefined"));
                    }
                }
            });
        }

        public void loadRewardedAd(MediationRewardedAdConfiguration adConfiguration, MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> callback) {
            rewardedAd = null;
            rewardedAdCallback = null;
            rewardedLoadCallback = callback;
            BaseBundle serverParams = adConfiguration.getServerParameters();
            // The ad unit is validated in the same way as for banners and interstitials, with the
            // same code 11 errors for a missing or empty value.
            if (serverParams != null && !serverParams.isEmpty() && serverParams.containsKey("parameter")) {
                String adUnit = serverParams.getString("parameter", "");
                if (!adUnit.isEmpty()) {
                    loadAd(adConfiguration.getContext(), adUnit);
                } else {
                    rewardedLoadCallback.onFailure(new AdError(11, "empty ad unit", "undefined"));
                }
            } else {
                rewardedLoadCallback.onFailure(new AdError(11, "no ad unit", "undefined"));
            }
        }

        @Override
        public void showAd(Context context) {
            if (rewardedAd != null && context instanceof Activity) {
                // The reward listener passes the SDK's RewardItem through unchanged, but only
                // after the load has produced an event callback.
                rewardedAd.show((Activity) context, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                        if (rewardedAdCallback != null) {
                            rewardedAdCallback.onUserEarnedReward(rewardItem);
                        }
                    }
                });
            } else {
                if (rewardedAdCallback != null) {
                    AdError error = new AdError(0, "invalid context", "undefined");
                    rewardedAdCallback.onAdFailedToShow(error);
                }
            }
        }

        @Override
        public void onAdClicked() {
            if (rewardedAdCallback != null)
                rewardedAdCallback.reportAdClicked();
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            if (rewardedAdCallback != null) {
                // Dismissal is reported as video completion followed by close, in that order. No
                // other method reports completion.
                rewardedAdCallback.onVideoComplete();
                rewardedAdCallback.onAdClosed();
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            if (rewardedAdCallback != null) {
                adError = new AdError(0, "failed to show", "undefined");
                rewardedAdCallback.onAdFailedToShow(adError);
            }
        }

        @Override
        public void onAdImpression() {
            if (rewardedAdCallback != null)
                rewardedAdCallback.reportAdImpression();
        }

        @Override
        public void onAdShowedFullScreenContent() {
            if (rewardedAdCallback != null) {
                // Opening is reported before video start, so the mediation layer sees the ad as
                // open by the time the video begins.
                rewardedAdCallback.onAdOpened();
                rewardedAdCallback.onVideoStart();
            }
        }
    }
}
