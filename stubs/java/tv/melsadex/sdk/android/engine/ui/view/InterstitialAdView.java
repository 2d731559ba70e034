// Stand-in for the Melsadex ad SDK (tv.melsadex.sdk, served by no registry): an ad network. No ad ever fills: every
// load ends in the listener's failure. Called members only.
package tv.melsadex.sdk.android.engine.ui.view;

import android.content.Context;
import android.widget.FrameLayout;

/** The view a full-screen ad would be drawn in. */
public class InterstitialAdView extends FrameLayout {
    public InterstitialAdView(Context context) {
        super(context);
    }
}
