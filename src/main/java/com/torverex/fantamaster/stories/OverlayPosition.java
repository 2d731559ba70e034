package com.torverex.fantamaster.stories;

/**
 * Where a story overlay sits, kept per overlay beside the overlays list.
 */
public class OverlayPosition {
    public float x;
    public float y;

    public OverlayPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
