// Stand-in for the Teads ad SDK (tv.teads.sdk, served by no registry): an ad network. No ad ever fills.
// Called members only.
package tv.teads.adapter.admob.nativead;

/**
 * The AdMob mediation adapter for Teads native ads: named by the app only as the key of its
 * network extras. With no Teads network it never serves an ad.
 */
public class TeadsNativeAdapter {
}
