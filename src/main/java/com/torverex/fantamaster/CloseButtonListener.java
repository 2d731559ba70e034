/*
 * Holds the lineup activity it was built with and, on any click, calls its finish(); no other
 * state is touched.
 */
package com.torverex.fantamaster;

import android.view.View;

/**
 * Closes the lineup screen without saving.
 */
class CloseButtonListener implements View.OnClickListener {
    final CreateTeamLineupActivity activity;

    CloseButtonListener(CreateTeamLineupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
