package com.torverex.fantamaster;

import android.view.View;

/**
 * Opens the picker of the current starters to choose the captain.
 */
class ViceButtonListener implements View.OnClickListener {
    final CreateTeamLineupActivity activity;

    ViceButtonListener(CreateTeamLineupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showPlayerPicker(null, -1);
    }
}
