// Stand-in for the Teads ad SDK (tv.teads.sdk, served by no registry): an ad network. No ad ever fills, so no
// ratio or tracker view is ever handed out. Called members only.
package tv.teads.sdk;

public final class AdRatio {
    private final int width;
    private final int height;

    public AdRatio(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The height that keeps this ratio at the given width. */
    public int calculateHeight(int forWidth) {
        return Math.round(forWidth * (float) height / width);
    }
}
