/*
 * Empties one bench slot when its player is tapped: the bench entry at this listener's position
 * becomes null and only that row is redrawn.
 */
package com.torverex.fantamaster;

import android.view.View;

/**
 * A tap on a benched player takes them off the bench.
 */
class BenchPlayerClickListener implements View.OnClickListener {
    final CreateTeamLineupActivity.BenchAdapter adapter;
    final int position;

    BenchPlayerClickListener(CreateTeamLineupActivity.BenchAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        CreateTeamLineupActivity activity = CreateTeamLineupActivity.from(v);
        if (activity == null)
            return;
        // Null keeps the slot instead of removing it, so later bench positions and their picker
        // indexes do not shift.
        activity.bench.set(position, null);
        adapter.notifyItemChanged(position);
    }
}
