// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served): an ad network. No ad ever
// fills and nothing is rewarded. Called members only.
package com.google.android.gms.ads;

/** The video or main image of a native ad. */
public interface MediaContent {
    float getAspectRatio();
}
