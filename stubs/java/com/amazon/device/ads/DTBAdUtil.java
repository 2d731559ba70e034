// Stand-in for Amazon Publisher Services (com.amazon.android:aps-sdk, not served): an ad bidding service. No bid
// ever comes back. Called members only.
package com.amazon.device.ads;

import android.os.Bundle;

/** The extras that tell the AdMob request which APS slot to bid for. */
public final class DTBAdUtil {
    private DTBAdUtil() {
    }

    public static Bundle createAdMobBannerRequestBundle(String slotUuid, int width, int height) {
        Bundle bundle = createAdMobBannerRequestBundle(slotUuid);
        bundle.putInt("width", width);
        bundle.putInt("height", height);
        return bundle;
    }

    public static Bundle createAdMobBannerRequestBundle(String slotUuid) {
        Bundle bundle = new Bundle();
        bundle.putString("slot_uuid", slotUuid);
        return bundle;
    }

    public static Bundle createAdMobInterstitialRequestBundle(String slotUuid) {
        Bundle bundle = createAdMobBannerRequestBundle(slotUuid);
        bundle.putBoolean("interstitial", true);
        return bundle;
    }
}
