package com.torverex.fantamaster;

import android.view.View;
import android.widget.AdapterView;

/**
 * Makes the picked competition the selected one; an existing lineup is then loaded for it.
 */
class CompetitionSelectedListener implements AdapterView.OnItemSelectedListener {
    final CreateTeamLineupActivity activity;

    CompetitionSelectedListener(CreateTeamLineupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.selectedCompetition = activity.competitions.get(position);
        if (!CreateTeamLineupActivity.newLineup)
            activity.loadLineup();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
