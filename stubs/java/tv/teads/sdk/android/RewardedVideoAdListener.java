// Stand-in for the Teads ad SDK (tv.teads.sdk, served by no registry): an ad network. No ad ever fills: every
// load ends in the listener's failure. Called members only.
package tv.teads.sdk.android;

public interface RewardedVideoAdListener {
    void onRewardedAdFailedToLoad(AdFailedReason reason);

    void onRewardedAdOpened();

    void onRewardedAdClosed();
}
