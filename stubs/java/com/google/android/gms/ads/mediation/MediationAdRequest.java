// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served): an ad network. No ad ever
// fills and nothing is rewarded. Called members only.
package com.google.android.gms.ads.mediation;

/** The targeting the mediation layer passes to a custom event with each request. */
public interface MediationAdRequest {
}
