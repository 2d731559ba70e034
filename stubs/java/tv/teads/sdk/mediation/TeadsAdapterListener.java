// Stand-in for the Teads ad SDK (tv.teads.sdk, served by no registry): an ad network. No ad ever fills, so no
// ratio or tracker view is ever handed out. Called members only.
package tv.teads.sdk.mediation;

import tv.teads.sdk.AdOpportunityTrackerView;
import tv.teads.sdk.AdRatio;

public interface TeadsAdapterListener {
    void onRatioUpdated(AdRatio adRatio);

    void adOpportunityTrackerView(AdOpportunityTrackerView adOpportunityTrackerView);
}
