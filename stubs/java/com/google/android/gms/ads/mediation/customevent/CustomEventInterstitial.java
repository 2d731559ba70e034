// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served): an ad network. No ad ever
// fills and nothing is rewarded. Called members only.
package com.google.android.gms.ads.mediation.customevent;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdRequest;

public interface CustomEventInterstitial extends CustomEvent {
    void requestInterstitialAd(Context context, CustomEventInterstitialListener listener, String serverParameter,
                               MediationAdRequest mediationAdRequest, Bundle customEventExtras);

    void showInterstitial();
}
