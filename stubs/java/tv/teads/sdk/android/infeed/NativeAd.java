// Stand-in for the Teads ad SDK (tv.teads.sdk, served by no registry): an ad network. No ad ever fills. Called
// members only.
package tv.teads.sdk.android.infeed;

public class NativeAd {
}
