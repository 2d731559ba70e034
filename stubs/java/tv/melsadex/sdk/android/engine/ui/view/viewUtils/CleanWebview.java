// Stand-in for the Melsadex ad SDK (tv.melsadex.sdk, served by no registry): an ad network. No ad ever fills. Called
// members only.
package tv.melsadex.sdk.android.engine.ui.view.viewUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CleanWebview extends WebView {
    public CleanWebview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
