// Stand-in for the Melsadex ad SDK (tv.melsadex.sdk, served by no registry): an ad network. No ad ever fills, so no
// ratio or tracker view is ever handed out. Called members only.
package tv.melsadex.sdk;

public final class AdOpportunityTrackerView {
}
