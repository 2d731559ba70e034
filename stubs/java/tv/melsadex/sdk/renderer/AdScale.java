// Stand-in for the Melsadex ad SDK (tv.melsadex.sdk, served by no registry): an ad network. No ad ever fills. Called
// members only.
package tv.melsadex.sdk.renderer;

public enum AdScale {
    CENTER_INSIDE, CENTER_CROP
}
