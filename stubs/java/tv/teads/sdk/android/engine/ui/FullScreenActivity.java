// Stand-in for the Teads ad SDK (tv.teads.sdk, served by no registry): an ad network. No ad ever fills: every
// load ends in the listener's failure. Called members only.
package tv.teads.sdk.android.engine.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The screen a full-screen ad is shown on, found by the ad's id. With no ad ever loaded there is
 * nothing to show for any id, so it closes at once.
 */
public class FullScreenActivity extends Activity {
    public static void start(Context context, Integer adId, int format, int orientation) {
        Intent intent = new Intent(context, FullScreenActivity.class);
        intent.putExtra("adId", adId);
        intent.putExtra("format", format);
        intent.putExtra("orientation", orientation);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
