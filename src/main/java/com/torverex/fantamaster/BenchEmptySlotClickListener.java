package com.torverex.fantamaster;

import android.view.View;

/**
 * A tap on an empty bench slot opens the picker of the players not yet chosen. Bench slots follow
 * the eleven field slots, so slot i is picker position 11 + i.
 */
class BenchEmptySlotClickListener implements View.OnClickListener {
    final CreateTeamLineupActivity.BenchAdapter adapter;
    final int position;

    BenchEmptySlotClickListener(CreateTeamLineupActivity.BenchAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        CreateTeamLineupActivity activity = CreateTeamLineupActivity.from(v);
        if (activity == null)
            return;
        activity.showPlayerPicker(null, 11 + position);
    }
}
