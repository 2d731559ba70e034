// Stand-in for the Unity Ads SCAR adapter (com.unity3d.scar.adapter, served by no registry): it collects bidding
// signals from Google Mobile Ads for Unity Ads. Called members only; with no ad network no signal is ever collected.
package com.unity3d.scar.adapter.common;

import com.google.android.gms.ads.AdRequest;

/** Builds the Google ad request a signal is generated with. */
public class AdRequestFactory {
    public AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }
}
