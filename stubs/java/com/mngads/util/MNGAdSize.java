// Stand-in for the Madvertise ad SDK, MNG Ads (com.mngads, served by no registry): an ad network. No ad ever
// fills: every load ends in the listener's failure. Called members only.
package com.mngads.util;

public class MNGAdSize {
    public static final MNGFrame MNG_DYNAMIC_BANNER = new MNGFrame(0, 50);
    public static final MNGFrame MNG_MEDIUM_RECTANGLE = new MNGFrame(300, 250);
}
