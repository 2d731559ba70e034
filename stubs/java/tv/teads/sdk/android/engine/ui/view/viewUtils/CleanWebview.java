// Stand-in for the Teads ad SDK (tv.teads.sdk, served by no registry): an ad network. No ad ever fills. Called
// members only.
package tv.teads.sdk.android.engine.ui.view.viewUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CleanWebview extends WebView {
    public CleanWebview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
