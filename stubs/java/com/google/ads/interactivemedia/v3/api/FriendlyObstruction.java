// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3, not served): a video ad service. No ad ever
// fills: every request ends in an ad error. Called members only.
package com.google.ads.interactivemedia.v3.api;

import android.view.View;

public class FriendlyObstruction {
    final View view;
    final FriendlyObstructionPurpose purpose;
    final String detailedReason;

    FriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
        this.view = view;
        this.purpose = purpose;
        this.detailedReason = detailedReason;
    }
}
