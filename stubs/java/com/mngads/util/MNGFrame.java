// Stand-in for the Madvertise ad SDK, MNG Ads (com.mngads, served by no registry): an ad network. No ad ever
// fills: every load ends in the listener's failure. Called members only.
package com.mngads.util;

/** A banner's size in dp; 0 stands for the width or height of the slot. */
public class MNGFrame {
    private final int width;
    private final int height;

    public MNGFrame(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
