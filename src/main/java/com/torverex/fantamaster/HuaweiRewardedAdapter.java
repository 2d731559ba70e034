/*
 * Serves Huawei rewarded ads to AdMob, acting both as the mediation adapter and as the rewarded ad
 * AdMob later shows. initialize and loadRewardedAd proceed only when MyApplication.l() and
 * MyApplication.c(MyApplication.a) both return true. loadRewardedAd creates a RewardAd for the ad
 * unit named in the server parameters, updates the global Huawei consent options and starts the
 * load with a RewardAdLoadListener. This object is also the RewardAd's listener, so playback
 * events are relayed to rewardedAdCallback whenever that field is set, and showAd plays the ad
 * once it is loaded.
 */
package com.torverex.fantamaster;

import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.VersionInfo;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.HwAds;
import com.huawei.hms.ads.RequestOptions;
import com.huawei.hms.ads.reward.Reward;
import com.huawei.hms.ads.reward.RewardAd;
import com.huawei.hms.ads.reward.RewardAdListener;
import com.ogury.cm.OguryChoiceManager;

import java.util.List;

public class HuaweiRewardedAdapter extends Adapter implements RewardAdListener, MediationRewardedAd {
    private static final String PARAMETER_KEY = "parameter";
    private RewardAd rewardAd;
    /**
     * Package-visible and not assigned in this class; until it is set, the playback event methods
     * below do nothing.
     */
    MediationRewardedAdCallback rewardedAdCallback;

    @Override
    public VersionInfo getSDKVersionInfo() {
        String versionString = HwAds.getSDKVersion();
        String[] versions = versionString.split("\\.");
        int major = Integer.parseInt(versions[0]);
        int minor = Integer.parseInt(versions[1]);
        int bugfix = Integer.parseInt(versions[2]) * 100 + Integer.parseInt(versions[3]);
        return new VersionInfo(major, minor, bugfix);
    }

    /**
     * Reports the same numbers as getSDKVersionInfo, taken from the Huawei SDK version string.
     */
    @Override
    public VersionInfo getVersionInfo() {
        String versionString = HwAds.getSDKVersion();
        String[] versions = versionString.split("\\.");
        int major = Integer.parseInt(versions[0]);
        int minor = Integer.parseInt(versions[1]);
        int bugfix = Integer.parseInt(versions[2]) * 100 + Integer.parseInt(versions[3]);
        return new VersionInfo(major, minor, bugfix);
    }

    @Override
    public void initialize(Context context,
                           InitializationCompleteCallback initializationCompleteCallback,
                           List<MediationConfiguration> list) {
        // A null callback skips the check entirely, since there is nothing to report to.
        if (initializationCompleteCallback != null) {
            if (MyApplication.l() && MyApplication.c(MyApplication.a)) {
                initializationCompleteCallback.onInitializationSucceeded();
            } else {
                initializationCompleteCallback.onInitializationFailed("Device not compatible with Huawei SDK");
            }
        }
    }

    @Override
    public void onRewardAdClosed() {
        if (rewardedAdCallback != null) {
            rewardedAdCallback.onAdClosed();
        }
    }

    @Override
    public void onRewardAdCompleted() {
        if (rewardedAdCallback != null) {
            rewardedAdCallback.onVideoComplete();
        }
    }

    @Override
    public void onRewardAdFailedToLoad(int errorCode) {
        if (rewardedAdCallback != null) {
            rewardedAdCallback.onAdFailedToShow(new AdError(AdRequest.ERROR_CODE_INTERNAL_ERROR,"Internal Error", "com.google.android.gms.ads"));
        }
    }

    @Override
    public void onRewardAdLeftApp() {
        if (rewardedAdCallback != null) {
            // Leaving the app is reported to AdMob as a click.
            rewardedAdCallback.reportAdClicked();
        }
    }

    @Override
    public void onRewardAdLoaded() {

    }

    @Override
    public void onRewardAdOpened() {
        if (rewardedAdCallback != null) {
            rewardedAdCallback.onAdOpened();
        }
    }

    @Override
    public void onRewardAdStarted() {
        if (rewardedAdCallback != null) {
            rewardedAdCallback.onVideoStart();
        }
    }

    @Override
    public void onRewarded(Reward reward) {
        if (rewardedAdCallback != null) {
            // The Huawei reward is wrapped together with this adapter before being handed to
            // AdMob.
            rewardedAdCallback.onUserEarnedReward(new UserEarnedRewardListener(this, reward));
        }
    }

    @Override
    public void showAd(Context context) {
        // Showing needs a RewardAd that reports itself loaded; otherwise, if a callback is
        // present, AdMob is told the show failed with an internal error.
        if (rewardAd != null && rewardAd.isLoaded()) {
            rewardAd.show();
        } else if (rewardedAdCallback != null ) {
            rewardedAdCallback.onAdFailedToShow(new AdError(AdRequest.ERROR_CODE_INTERNAL_ERROR,"Internal Error", "com.google.android.gms.ads"));
        }
    }

    @Override
    public void loadRewardedAd(
            MediationRewardedAdConfiguration mediationRewardedAdConfiguration,
            MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
                    mediationAdLoadCallback) {
        try {
            if (MyApplication.l() && MyApplication.c(MyApplication.a)) {
                // The ad unit ID comes from the "parameter" key of the AdMob server parameters.
                String adID = mediationRewardedAdConfiguration.getServerParameters().getString(PARAMETER_KEY);
                rewardAd = new RewardAd(mediationRewardedAdConfiguration.getContext(), adID);
                RewardAdLoadListener listener = new RewardAdLoadListener(this, mediationAdLoadCallback);
                rewardAd.setRewardAdListener(this);
                // A non-empty TCF v2 string is sent as consent with personalized ads allowed,
                // while a null or empty one requests only non-personalized ads; the options are
                // rebuilt from the current ones and applied before loadAd, so this load uses them.
                String tcf20String = OguryChoiceManager.TcfV2.getIabString();
                RequestOptions last = HwAds.getRequestOptions();
                if (tcf20String != null && !tcf20String.isEmpty()) {
                    HwAds.setRequestOptions(last.toBuilder().setConsent(tcf20String).setNonPersonalizedAd(0).build());
                } else {
                    HwAds.setRequestOptions(last.toBuilder().setNonPersonalizedAd(1).build());
                }
                rewardAd.loadAd(new AdParam.Builder().build(), listener);
            } else {
                mediationAdLoadCallback.onFailure(new AdError(AdRequest.ERROR_CODE_NO_FILL,"No ad available", "com.google.android.gms.ads"));
            }
        } catch (Exception e) {
            // Any exception during setup is reported to AdMob as an internal error instead of
            // propagating.
            mediationAdLoadCallback.onFailure(new AdError(AdRequest.ERROR_CODE_INTERNAL_ERROR,"Internal Error", "com.google.android.gms.ads"));
        }
    }
}
