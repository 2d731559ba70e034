// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served): an ad network. No ad ever
// fills and nothing is rewarded. Called members only.
package com.google.android.gms.ads.admanager;

import android.content.Context;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/** An Ad Manager banner slot, which may accept several sizes; like AdView it never fills. */
public class AdManagerAdView extends AdView {
    private AdSize[] adSizes = new AdSize[0];

    public AdManagerAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
        if (adSizes.length > 0) setAdSize(adSizes[0]);
    }

    public AdSize[] getAdSizes() {
        return adSizes;
    }
}
