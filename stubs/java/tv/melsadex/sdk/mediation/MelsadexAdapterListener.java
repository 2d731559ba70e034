// Stand-in for the Melsadex ad SDK (tv.melsadex.sdk, served by no registry): an ad network. No ad ever fills, so no
// ratio or tracker view is ever handed out. Called members only.
package tv.melsadex.sdk.mediation;

import tv.melsadex.sdk.AdOpportunityTrackerView;
import tv.melsadex.sdk.AdRatio;

public interface MelsadexAdapterListener {
    void onRatioUpdated(AdRatio adRatio);

    void adOpportunityTrackerView(AdOpportunityTrackerView adOpportunityTrackerView);
}
