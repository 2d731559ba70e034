// Stand-in for the Madvertise ad SDK, MNG Ads (com.mngads, served by no registry): an ad network. No ad ever
// fills: every load ends in the listener's failure. Called members only.
package com.mngads.listener;

public interface MNGClickListener {
    void onAdClicked();
}
