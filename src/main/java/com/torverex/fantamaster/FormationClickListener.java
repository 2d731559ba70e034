/*
 * Sets the lineup's formation to the tapped cell's text, then redraws the formation list and the
 * field.
 */
package com.torverex.fantamaster;

import android.view.View;
import android.widget.TextView;

/**
 * Picks the tapped formation. Players stay in their slots.
 */
class FormationClickListener implements View.OnClickListener {
    final CreateTeamLineupActivity.FormationAdapter adapter;

    FormationClickListener(CreateTeamLineupActivity.FormationAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        CreateTeamLineupActivity activity = CreateTeamLineupActivity.from(v);
        if (activity == null)
            return;
        // The tapped view must be a TextView whose text is the formation string, such as "3-4-3",
        // which roleOfSlot later splits on dashes.
        activity.formation = ((TextView) v).getText().toString();
        adapter.notifyDataSetChanged();
        activity.updateFieldFragment();
    }
}
