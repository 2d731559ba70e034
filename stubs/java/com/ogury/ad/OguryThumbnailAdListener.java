// Stand-in for the Ogury ads SDK (co.ogury, not served): an ad network. No ad ever fills: every load ends in an ad
// error. Called members only.
package com.ogury.ad;

public interface OguryThumbnailAdListener {
    void onAdLoaded(OguryThumbnailAd ad);

    void onAdError(OguryThumbnailAd ad, OguryAdError error);

    void onAdClicked(OguryThumbnailAd ad);

    void onAdClosed(OguryThumbnailAd ad);

    void onAdImpression(OguryThumbnailAd ad);
}
