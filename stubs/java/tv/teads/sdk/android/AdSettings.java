// Stand-in for the Teads ad SDK (tv.teads.sdk, served by no registry): an ad network. No ad ever fills: every
// load ends in the listener's failure. Called members only.
package tv.teads.sdk.android;

/** The settings an ad is loaded with. */
public class AdSettings {
}
