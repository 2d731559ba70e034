// Stand-in for the Madvertise ad SDK, MNG Ads (com.mngads, served by no registry): an ad network. No ad ever
// fills: every load ends in the listener's failure. Called members only.
package com.mngads.listener;

import android.view.View;

import com.mngads.util.MNGFrame;

public interface MNGBannerListener {
    void bannerDidLoad(View view, int viewBackgroundColor);

    void bannerDidFail(Exception exception);

    void bannerResize(MNGFrame frame);
}
