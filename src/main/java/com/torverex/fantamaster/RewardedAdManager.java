/*
 * Runs one rewarded-video flow at a time for an app feature. loadAndShow records the caller's
 * activity, feature name and callbacks in shared fields, then loads an ad from AppLovin MAX (after
 * an Amazon bid request) when MyApplication enables it, or from AdMob otherwise; each SDK's load
 * callback calls showAd unless the feature is LeagueHighlights. Both SDKs' display callbacks
 * dismiss the loading dialog, forward events to VideoListener and record the close time in default
 * preferences, and on reward they either unlock the feature through FeatureAccess or only report
 * completion. Every callback reads the fields set by the latest loadAndShow, so starting a new
 * flow before the previous one ends sends the old ad's events to the new caller.
 */
package com.torverex.fantamaster;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxErrorCode;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Arrays;
import java.util.List;

import toast.ToastUtils;

/**
 * Implements MaxRewardedAdListener itself, so events from the MAX path land on the listener
 * methods below; the AdMob path uses anonymous callbacks that repeat the same steps.
 */
public class RewardedAdManager implements MaxRewardedAdListener {

    /**
     * Created on the first getInstance call and kept in this static field afterwards, so every
     * caller shares one set of flow fields.
     */
    private static RewardedAdManager instance;
    /**
     * Only one of the two ad fields is filled per flow: loadAndShow clears both, then the chosen
     * SDK path fills one, and showAd picks between them with the same isAdsEnabled check.
     */
    private RewardedAd rewardedAd;
    private MaxRewardedAd maxRewardedAd;
    /**
     * Cast to Activity throughout; the isDestroyed checks skip UI work and callbacks once the
     * screen is gone, while a null context passes those checks.
     */
    private Context context;
    private Dialog loadingDialog;
    private RewardCallback rewardCallback;
    private VideoListener videoListener;
    /**
     * Drives three decisions: LeagueHighlights suppresses the dialog, the auto-show and the error
     * toast; six listed names get a FeatureAccess unlock on reward; SimulatedLive and Lineup
     * unlock with 15 instead of 60.
     */
    private String feature;

    private RewardedAdManager() {}

    public static RewardedAdManager getInstance() {
        if (instance == null) instance = new RewardedAdManager();
        return instance;
    }

    private boolean isAdsEnabled() {
        return MyApplication.isApplovinEnabled();
    }

    /**
     * Chooses the code table by the same AppLovin flag that picks the load path, so a code is only
     * judged correctly while that flag still has the value it had when the error arose. Under MAX
     * only -1000, -1001 and -1009 count; under AdMob only the network error constant does.
     */
    public static boolean isNetworkError(int code) {
        if (MyApplication.isApplovinEnabled()) {
            // Max error codes
            if (code == -1000) return true;
            if (code == -1001) return true;
            if (code == -1009) return true;
            return false;
        } else {
            // AdMob error codes
            if (code == AdRequest.ERROR_CODE_NETWORK_ERROR) return true;
            return false;
        }
    }

    /**
     * Embeds the numeric error code in the message and shows nothing once the activity is
     * destroyed.
     */
    private void showErrorToast(int code) {
        if (context != null && !((Activity) context).isDestroyed()) {
            ToastUtils.error(context, "Si e' verificato un errore ("+code+"). Riprovare piu' tardi.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Used when the MAX load call itself throws: it dismisses the dialog and reports
     * MaxErrorCode.UNSPECIFIED, because no SDK error code exists in that case.
     */
    private void reportLoadFailure() {
        if (context != null && ((Activity) context).isDestroyed()) return;
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (rewardCallback != null) {
            rewardCallback.onError(MaxErrorCode.UNSPECIFIED);
        }
        if (videoListener != null) {
            videoListener.onFailed();
        }
    }

    /**
     * The unlock value is 15 for SimulatedLive or Lineup, matched case-insensitively, and 60 for
     * any other feature; for example, Guida gets 60. The toast text differs only for Lineup.
     * onComplete runs after the unlock, so the callback sees the feature already unlocked.
     */
    private void grantReward() {
        FeatureAccess.getInstance()
                .unlock(feature, feature.equalsIgnoreCase("SimulatedLive") || feature.equalsIgnoreCase("Lineup") ? 15 : 60);
        if (context != null && !((Activity) context).isDestroyed()) {
            if (feature.equalsIgnoreCase("Lineup")) {
                ToastUtils.success(context, "Congratulazioni! Hai sbloccato le Funzionalit\u00e0 Premium", Toast.LENGTH_LONG).show();
            } else {
                ToastUtils.success(context, "Congratulazioni! Hai sbloccato il tuo contenuto!", Toast.LENGTH_LONG).show();
            }
        }
        if (rewardCallback != null) {
            rewardCallback.onComplete();
        }
    }

    /**
     * Returns false, firing no callback, when no ad is loaded, the MAX ad is not ready, or the
     * context is not a live Activity; the load callbacks ignore this result.
     */
    public boolean showAd() {
        if (isAdsEnabled()) {
            if (maxRewardedAd == null || !maxRewardedAd.isReady() || context == null || !(context instanceof Activity) || ((Activity) context).isDestroyed()) {
                return false;
            }
            // Events from here arrive on this object's MAX listener methods below.
            maxRewardedAd.showAd();
            return true;
        }
        // On the AdMob path, rewardedAd is set only by the load callback, so it stays null until a
        // load succeeds.
        if (rewardedAd == null || context == null || !(context instanceof Activity) || ((Activity) context).isDestroyed()) {
            return false;
        }
        // Installed before show so the display events are already in place; the three handlers
        // repeat what onAdDisplayed, onAdHidden and onAdDisplayFailed do on the MAX path.
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                Log.d("Rewarded", "On ad opened");
                if (context != null && ((Activity) context).isDestroyed()) return;
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (videoListener != null) {
                    videoListener.onShown();
                }
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                Log.d("Rewarded", "On ad closed");
                // Stores epoch milliseconds under lastShownRewardedVideo in the app-wide default
                // preferences on every close, whether or not a reward was earned.
                PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().putLong("lastShownRewardedVideo", System.currentTimeMillis()).apply();
                if (videoListener != null) {
                    videoListener.onHidden();
                }
            }

            // Ad events received when the ad has failed to show full screen content.
            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Log.e("Rewarded", "On ad failed to show: "+adError.getMessage());
                if (context != null && ((Activity) context).isDestroyed()) return;
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (rewardCallback != null) {
                    rewardCallback.onError(adError.getCode());
                }
                if (videoListener != null) {
                    videoListener.onFailed();
                }
            }

            @Override
            public void onAdImpression() {
            }
        });
        // The anonymous listener carries its own copy of grantReward, reading the same manager
        // fields.
        rewardedAd.show((Activity) context, new OnUserEarnedRewardListener() {
            private void grantRewardNow() {
                FeatureAccess.getInstance()
                        .unlock(feature, feature.equalsIgnoreCase("SimulatedLive") || feature.equalsIgnoreCase("Lineup") ? 15 : 60);
                if (context != null && !((Activity) context).isDestroyed()) {
                    if (feature.equalsIgnoreCase("Lineup")) {
                        ToastUtils.success(context, "Congratulazioni! Hai sbloccato le Funzionalit\u00e0 Premium", Toast.LENGTH_LONG).show();
                    } else {
                        ToastUtils.success(context, "Congratulazioni! Hai sbloccato il tuo contenuto!", Toast.LENGTH_LONG).show();
                    }
                }
                if (rewardCallback != null) {
                    rewardCallback.onComplete();
                }
            }
            @Override
            public void onUserEarnedReward(RewardItem item) {
                Log.i("Rewarded", "On ad rewarded");
                // contains is case-sensitive while the unlock value uses equalsIgnoreCase: feature
                // "lineup" is not in this list, so it only gets onComplete and no unlock.
                List<String> features = Arrays.asList("Guida", "Statistiche", "LiveFantascore", "AstaLive", "SimulatedLive", "Lineup");
                if (features.contains(feature)) {
                    // Posted to the main looper so the FeatureAccess unlock, the toast and the
                    // callback run on the UI thread whatever thread the SDK used.
                    new Handler(Looper.getMainLooper()).post(this::grantRewardNow);
                } else {
                    if (rewardCallback != null) {
                        rewardCallback.onComplete();
                    }
                }
            }
        });
        return true;
    }

    /**
     * Shows the ad straight away unless the feature is LeagueHighlights, where the caller learns
     * of the load through onLoaded and calls showAd itself; showAd runs before onLoaded.
     */
    @Override
    public void onAdLoaded(MaxAd ad) {
        Log.i("Rewarded", "On ad loaded");

        if (!feature.equalsIgnoreCase("LeagueHighlights")) {
            showAd();
        }
        if (videoListener != null) {
            videoListener.onLoaded();
        }
    }

    /**
     * Returns early when the activity is destroyed; otherwise it dismisses the dialog, posts an
     * error toast unless the feature is LeagueHighlights, and passes the MAX code to both
     * callbacks.
     */
    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        Log.e("Rewarded", "On ad failed to load: "+error.getCode()+" "+error.getMessage());
        if (context != null && ((Activity) context).isDestroyed()) return;
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (!feature.equalsIgnoreCase("LeagueHighlights")) {
            int code = error.getCode();
            // The code is copied into a local so the posted lambda can capture it; the toast
            // appears after this method returns.
            new Handler(Looper.getMainLooper()).post(() -> showErrorToast(code));
        }
        if (rewardCallback != null) {
            rewardCallback.onError(error.getCode());
        }
        if (videoListener != null) {
            videoListener.onFailed();
        }
    }

    /**
     * The loading dialog is dismissed only once the ad is on screen, so it covers the whole load.
     */
    @Override
    public void onAdDisplayed(MaxAd ad) {
        Log.d("Rewarded", "On ad opened");
        if (context != null && ((Activity) context).isDestroyed()) return;
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (videoListener != null) {
            videoListener.onShown();
        }
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        Log.d("Rewarded", "On ad closed");
        // Same record as the AdMob close handler, so the timestamp is kept whichever SDK served
        // the ad.
        PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().putLong("lastShownRewardedVideo", System.currentTimeMillis()).apply();
        if (videoListener != null) {
            videoListener.onHidden();
        }
    }

    /**
     * Reports a display failure like a load failure, minus the toast, so callers receive onError
     * and onFailed.
     */
    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        Log.e("Rewarded", "On ad failed to show: "+error.getMessage());
        if (context != null && ((Activity) context).isDestroyed()) return;
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (rewardCallback != null) {
            rewardCallback.onError(error.getCode());
        }
        if (videoListener != null) {
            videoListener.onFailed();
        }
    }

    /**
     * Same filtering as the AdMob reward listener; features outside the six names only get
     * onComplete.
     */
    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        Log.i("Rewarded", "On ad rewarded");
        List<String> features = Arrays.asList("Guida", "Statistiche", "LiveFantascore", "AstaLive", "SimulatedLive", "Lineup");
        if (features.contains(feature)) {
            new Handler(Looper.getMainLooper()).post(this::grantReward);
        } else {
            if (rewardCallback != null) {
                rewardCallback.onComplete();
            }
        }
    }

    /**
     * Clicks need no handling.
     */
    @Override
    public void onAdClicked(MaxAd ad) {

    }

    /**
     * Loads a rewarded video for a feature and shows it.
     * @param context the activity showing the ad
     * @param feature the app feature
     */
    public void showRewardedVideo(Context context, String feature) {
        // Passes no callbacks, so the only visible results are the toasts and the FeatureAccess
        // unlock.
        loadAndShow(context, feature, null, null);
    }

    /**
     * Loads a rewarded video for a feature and shows it.
     * @param context the activity showing the ad
     * @param feature the app feature
     */
    public void showRewardedVideo(Context context, String feature, RewardCallback rewardCallback) {
        // Passes a reward callback but no video listener.
        loadAndShow(context, feature, rewardCallback, null);
    }

    /**
     * Loads a rewarded video for a feature; unless the feature is "LeagueHighlights"
     * a loading dialog is shown and the ad is shown as soon as it is loaded.
     * @param context the activity showing the ad
     * @param feature the app feature
     */
    public void loadAndShow(Context context, String feature, RewardCallback rewardCallback, VideoListener videoListener) {
        // Each call replaces the previous context, feature and callbacks. feature must be
        // non-null, because equalsIgnoreCase is called on it right away.
        Log.i("Rewarded", "Show rewarded video");
        this.context = context;
        this.feature = feature;
        this.rewardCallback = rewardCallback;
        this.videoListener = videoListener;

        if (!feature.equalsIgnoreCase("LeagueHighlights")) {
            loadingDialog = ProgressDialogs
                    .show(context, "CARICAMENTO", "Caricamento in corso", true, false);
        }
        // Cleared so showAd cannot show an ad left from an earlier flow before the new load
        // finishes.
        rewardedAd = null;
        maxRewardedAd = null;

        if (isAdsEnabled()) {
            // MAX needs a live Activity; otherwise no load starts on this path.
            if (this.context != null && this.context instanceof Activity && !((Activity) this.context).isDestroyed()) {
                // Load Applovin rewarded ad
                maxRewardedAd = MaxRewardedAd.getInstance("YOUR_APPLOVIN_AD_UNIT_ID", (Activity) this.context);
                maxRewardedAd.setListener(this);

                // The Amazon bid request runs first, and MAX loads whether it succeeds or fails,
                // receiving the response or the error as a local extra parameter.
                DTBAdRequest dtbAdRequest = new DTBAdRequest(MyApplication.getAmazonNetworkInfo());
                // Asks for a 320 by 480 video slot.
                dtbAdRequest.setSizes(new DTBAdSize.DTBVideo(
                        320,
                        480,
                        "YOUR_AMAZON_SLOT_UUID"));
                dtbAdRequest.loadAd(new DTBAdCallback() {
                    @Override
                    public void onFailure(com.amazon.device.ads.AdError adError) {
                        // Any exception here ends the request: no MAX load follows and the
                        // failure is reported to the callbacks.
                        try {
                            Log.e("AdError", "Oops interstitial ad load has failed: " + adError.getMessage());
                            // The error goes under amazon_ad_error, while the success path below
                            // uses amazon_ad_response.
                            maxRewardedAd.setLocalExtraParameter("amazon_ad_error", adError);
                            // The revenue listener is attached before each MAX load.
                            maxRewardedAd.setRevenueListener(AnalyticsHelper.revenueListener);
                            maxRewardedAd.loadAd();
                        } catch (Exception e) {
                            Log.e("Rewarded", "Load failed", e);
                            reportLoadFailure();
                        }
                    }

                    @Override
                    public void onSuccess(DTBAdResponse dtbAdResponse) {
                        try {
                            Log.d("AppLovinAd", "success");
                            maxRewardedAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                            maxRewardedAd.setRevenueListener(AnalyticsHelper.revenueListener);
                            maxRewardedAd.loadAd();
                        } catch (Exception e) {
                            Log.e("Rewarded", "Load failed", e);
                            reportLoadFailure();
                        }
                    }
                });
            }
        } else {
            // Load ADMOB rewarded ad
            AdRequest adRequest = new AdRequest.Builder().build();

            // AdMob results come back through this callback; rewardedAd stays null until
            // onAdLoaded stores the ad.
            RewardedAd.load(this.context, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                    adRequest, new RewardedAdLoadCallback() {
                        // Reads the manager's context at call time, not at load time, so the
                        // activity of the latest loadAndShow gets the toast.
                        private void showErrorToast(int code) {
                            Context current = RewardedAdManager.this.context;
                            if (current != null && !((Activity) current).isDestroyed()) {
                                ToastUtils.error(current, "Si e' verificato un errore ("+code+"). Riprovare piu' tardi.", Toast.LENGTH_LONG).show();
                            }
                        }
                        @Override
                        public void onAdLoaded(RewardedAd ad) {
                            Log.i("Rewarded", "On ad loaded");
                            // Stored before showAd runs, because showAd reads this field.
                            rewardedAd = ad;
                            if (!RewardedAdManager.this.feature.equalsIgnoreCase("LeagueHighlights")) {
                                showAd();
                            }
                            if (RewardedAdManager.this.videoListener != null) {
                                RewardedAdManager.this.videoListener.onLoaded();
                            }
                        }
                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                            Log.e("Rewarded", "On ad failed to load: "+adError.getCode()+" "+adError.getMessage());
                            // Same early return, dismissal, toast and reporting as the MAX
                            // onAdLoadFailed, but with AdMob's error code.
                            if (RewardedAdManager.this.context != null && ((Activity) RewardedAdManager.this.context).isDestroyed()) return;
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                            if (!RewardedAdManager.this.feature.equalsIgnoreCase("LeagueHighlights")) {
                                int code = adError.getCode();
                                new Handler(Looper.getMainLooper()).post(() -> showErrorToast(code));
                            }
                            if (RewardedAdManager.this.rewardCallback != null) {
                                RewardedAdManager.this.rewardCallback.onError(adError.getCode());
                            }
                            if (RewardedAdManager.this.videoListener != null) {
                                RewardedAdManager.this.videoListener.onFailed();
                            }
                        }
                    });
        }
    }

    /**
     * onError receives the SDK's code, or MaxErrorCode.UNSPECIFIED when the load call threw;
     * isNetworkError can classify it.
     */
    public interface RewardCallback {
        void onComplete();
        void onError(int errorCode);
    }

    /**
     * onLoaded fires after the auto-show attempt, onShown and onHidden bracket the full-screen ad,
     * and onFailed covers both load and display failures.
     */
    public interface VideoListener {
        void onFailed();
        void onShown();
        void onHidden();
        void onLoaded();
    }

}
