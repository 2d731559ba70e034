// Stand-in for the Teads ad SDK (tv.teads.sdk, served by no registry): an ad network. No ad ever fills: every
// load ends in the listener's failure. Called members only.
package tv.teads.sdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/** One full-screen ad for a placement: 0 idle, 1 loading, 2 ready, 3 failed. It never gets to 2. */
public class TeadsAd {
    private final int placementId;
    private int state;
    private RewardedVideoAdListener rewardedListener;
    private InterstitialAdListener interstitialListener;

    public TeadsAd(Context context, int placementId, int format, AdSettings settings, boolean fullScreen) {
        this.placementId = placementId;
    }

    public void setListener(RewardedVideoAdListener listener) {
        this.rewardedListener = listener;
    }

    public void setListener(InterstitialAdListener listener) {
        this.interstitialListener = listener;
    }

    /** Like the network with no ad to give: the failure comes on the main thread, after the call returns. */
    public void load(HashMap<String, String> parameters) {
        state = 1;
        new Handler(Looper.getMainLooper()).post(() -> {
            state = 3;
            if (rewardedListener != null) rewardedListener.onRewardedAdFailedToLoad(new AdFailedReason());
            if (interstitialListener != null) interstitialListener.onAdFailedToLoad(new AdFailedReason());
        });
    }

    public int getState() {
        return state;
    }

    public boolean isReadyToDisplay() {
        return state == 2;
    }
}
