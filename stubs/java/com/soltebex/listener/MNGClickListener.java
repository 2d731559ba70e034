// Stand-in for the Madvertise / Soltebex ad SDK (com.soltebex, served by no registry): an ad network. No ad ever
// fills: every load ends in the listener's failure. Called members only.
package com.soltebex.listener;

public interface MNGClickListener {
    void onAdClicked();
}
