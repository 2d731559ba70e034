package tv.teads.sdk.android;

import android.content.Context;

import java.util.HashMap;

import tv.teads.sdk.android.utils.Logger;

import tv.teads.sdk.android.engine.ui.FullScreenActivity;
import tv.teads.sdk.android.engine.ui.view.InterstitialAdView;
import tv.teads.sdk.android.utils.Utils;

/** RewardedVideoAd is used to load and display rewarded video <b>ads</b>. */
public class RewardedVideoAd {
    /**
     * Kept across loads and never cleared, so a parameter added once is sent with every later
     * load.
     */
    protected HashMap<String, String> parameters = new HashMap<String, String>();
    private TeadsAd teadsAd;
    private RewardedVideoAdListener adListener;
    private Context context;
    private int placementId;

    /**
     * This constructor permits to create an RewardedVideo Ad.
     *
     * @param context the context.
     * @param placementId the placement id of the ad.
     */
    public RewardedVideoAd(Context context, int placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    /**
     * This method permits to add a key value for the current ad.
     *
     * @param key String for a key.
     * @param value String for the associated value.
     */
    public void addParameter(String key, String value) {
        parameters.put(key, value);
    }

    /** This method must be used to display a rewarded video ad. */
    public void show() {
        boolean canShowFullScreen = Utils.canShowFullScreen(context);
        if (isReady() && canShowFullScreen) {
            // The activity gets the ad only through this hash code, which changes each time load()
            // creates a new TeadsAd.
            Integer rewardedAdId = teadsAd.hashCode();
            // The orientation at the moment of show() is passed, so the full-screen ad opens in
            // it.
            int requestedOrientation = context.getResources().getConfiguration().orientation;
            FullScreenActivity.start(
                    context,
                    rewardedAdId,
                    1,
                    requestedOrientation);
        } else if (isReady() && !canShowFullScreen) {
            // The ad cannot be shown full screen, so it is reported as opened and closed at once
            if (adListener != null) {
                // These calls use the field directly, so a listener set after load() still gets
                // them.
                adListener.onRewardedAdOpened();
                adListener.onRewardedAdClosed();
            }
        }
    }

    /**
     * @return true if the ad is loaded and ready to be shown.
     */
    public boolean isReady() {
        // Before any load() there is no ad, so this is false and show() does nothing.
        return teadsAd != null && teadsAd.getState() == 2;
    }

    /**
     * Assigns an <b>interface</b> that listens to the ad events.
     *
     * @param rewardedVideoAdListener The <b>interface</b> that listens to the ad events.
     */
    public void setAdListener(RewardedVideoAdListener rewardedVideoAdListener) {
        // Only stored here. An ad already loading keeps the listener it got at load(); this one
        // reaches TeadsAd at the next load().
        adListener = rewardedVideoAdListener;
    }

    /**
     * This method permits to start loading a rewarded video ad.
     *
     * @param adSettings an AdSettings object for this ad.
     */
    public void load(AdSettings adSettings) {
        // A ready ad is kept. An ad in any other state, including one still loading, is dropped
        // for a fresh one.
        if (teadsAd != null && teadsAd.isReadyToDisplay()) {
            Logger.warn(
                    "RewardedVideoAd",
                    "You are trying to load a new ad but a current one is already ready to be"
                            + " displayed.");
            return;
        }

        teadsAd = new TeadsAd(context, placementId, 3, adSettings, true);
        teadsAd.setListener(adListener);

        // Set after any addParameter values, so a caller value under this key is always replaced.
        parameters.put("viewclass", Format.className(InterstitialAdView.class));

        teadsAd.load(parameters);
    }
}
