// Stand-in for the Melsadex ad SDK (tv.melsadex.sdk, served by no registry): an ad network. No ad ever fills. Called
// members only.
package tv.melsadex.sdk.android.infeed;

public class NativeAd {
}
