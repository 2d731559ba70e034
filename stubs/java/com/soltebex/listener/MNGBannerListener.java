// Stand-in for the Madvertise / Soltebex ad SDK (com.soltebex, served by no registry): an ad network. No ad ever
// fills: every load ends in the listener's failure. Called members only.
package com.soltebex.listener;

import android.view.View;

import com.soltebex.util.MNGFrame;

public interface MNGBannerListener {
    void bannerDidLoad(View view, int viewBackgroundColor);

    void bannerDidFail(Exception exception);

    void bannerResize(MNGFrame frame);
}
