// Stand-in for the Teads ad SDK (tv.teads.sdk, served by no registry): an ad network. No ad ever fills: every
// load ends in the listener's failure. Called members only.
package tv.teads.sdk.android.utils;

import android.app.Activity;
import android.content.Context;

public final class Utils {
    private Utils() {
    }

    /** A full-screen ad can open only from an activity that is still running. */
    public static boolean canShowFullScreen(Context context) {
        return context instanceof Activity && !((Activity) context).isFinishing();
    }
}
