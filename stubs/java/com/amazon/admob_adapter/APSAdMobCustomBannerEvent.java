// Stand-in for Amazon Publisher Services (com.amazon.android:aps-sdk, not served): an ad bidding service. No bid
// ever comes back. Called members only.
package com.amazon.admob_adapter;

/**
 * The APS banner custom event; the request's custom-event extras are keyed by it.
 * With no network, nothing loads it.
 */
public class APSAdMobCustomBannerEvent {
}
