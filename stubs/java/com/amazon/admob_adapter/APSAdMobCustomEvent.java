// Stand-in for Amazon Publisher Services (com.amazon.android:aps-sdk, not served): an ad bidding service. No bid
// ever comes back. Called members only.
package com.amazon.admob_adapter;

/**
 * The APS adapter that AdMob mediation would load; the request's network extras are keyed by it.
 * With no network, nothing loads it.
 */
public class APSAdMobCustomEvent {
}
