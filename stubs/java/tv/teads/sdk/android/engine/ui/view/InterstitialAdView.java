// Stand-in for the Teads ad SDK (tv.teads.sdk, served by no registry): an ad network. No ad ever fills: every
// load ends in the listener's failure. Called members only.
package tv.teads.sdk.android.engine.ui.view;

import android.content.Context;
import android.widget.FrameLayout;

/** The view a full-screen ad would be drawn in. */
public class InterstitialAdView extends FrameLayout {
    public InterstitialAdView(Context context) {
        super(context);
    }
}
