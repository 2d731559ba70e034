// Stand-in for the Teads ad SDK (tv.teads.sdk, served by no registry): an ad network. No ad ever fills, so no
// ratio or tracker view is ever handed out. Called members only.
package tv.teads.sdk;

public final class AdOpportunityTrackerView {
}
