// Stand-in for the Melsadex ad SDK (tv.melsadex.sdk, served by no registry): an ad network. No ad ever fills: every
// load ends in the listener's failure. Called members only.
package tv.melsadex.sdk.android;

public interface RewardedVideoAdListener {
    void onRewardedAdFailedToLoad(AdFailedReason reason);

    void onRewardedAdOpened();

    void onRewardedAdClosed();
}
