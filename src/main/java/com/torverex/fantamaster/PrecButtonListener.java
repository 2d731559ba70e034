package com.torverex.fantamaster;

import android.view.View;

/**
 * Fills the lineup with the recommended eleven, picked from the players' stats.
 */
class PrecButtonListener implements View.OnClickListener {
    final CreateTeamLineupActivity activity;

    PrecButtonListener(CreateTeamLineupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.recommendLineup();
    }
}
