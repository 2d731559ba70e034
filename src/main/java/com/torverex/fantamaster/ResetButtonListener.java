package com.torverex.fantamaster;

import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * Empties the field, the bench and the captain; the lineup can't be saved until it is filled again.
 */
class ResetButtonListener implements View.OnClickListener {
    final CreateTeamLineupActivity activity;

    ResetButtonListener(CreateTeamLineupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < activity.starters.size(); i++)
            activity.starters.set(i, null);
        for (int i = 0; i < activity.bench.size(); i++)
            activity.bench.set(i, null);
        activity.captain = null;
        activity.updateFieldFragment();
        activity.benchAdapter.notifyDataSetChanged();
        activity.saveButton.setEnabled(false);
        activity.saveButton.setColorFilter(ContextCompat.getColor(activity, R.color.bluegrey));
    }
}
