package com.torverex.fantamaster;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

/**
 * The picker's unlock button: opens the store, where the advanced stats are bought.
 */
class StatsButtonListener implements View.OnClickListener {
    final CreateTeamLineupActivity activity;
    final Button statsButton;

    StatsButtonListener(CreateTeamLineupActivity activity, Button statsButton) {
        this.activity = activity;
        this.statsButton = statsButton;
    }

    @Override
    public void onClick(View v) {
        AnalyticsHelper.logEvent("OpenAdvancedStatsStore");
        activity.startActivity(new Intent(activity, InAppPurchaseActivity.class));
    }
}
