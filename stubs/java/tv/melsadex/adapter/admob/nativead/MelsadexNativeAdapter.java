// Stand-in for the Melsadex ad SDK (tv.melsadex.sdk, served by no registry): an ad network. No ad ever fills.
// Called members only.
package tv.melsadex.adapter.admob.nativead;

/**
 * The AdMob mediation adapter for Melsadex native ads: named by the app only as the key of its
 * network extras. With no Melsadex network it never serves an ad.
 */
public class MelsadexNativeAdapter {
}
