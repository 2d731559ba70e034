// Stand-in for Amazon Publisher Services (com.amazon.android:aps-sdk, not served): an ad bidding service. No bid
// ever comes back. Called members only.
package com.amazon.device.ads;

public class DTBAdResponse {
}
