// Stand-in for the Melsadex ad SDK (tv.melsadex.sdk, served by no registry): an ad network. No ad ever fills: every
// load ends in the listener's failure. Called members only.
package tv.melsadex.sdk.android;

/** The settings an ad is loaded with. */
public class AdSettings {
}
