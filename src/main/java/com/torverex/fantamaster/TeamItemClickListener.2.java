package com.torverex.fantamaster;

import android.view.View;
import android.widget.AdapterView;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Applies the team chosen in the picker to the activity and to its label.
 */
class TeamItemClickListener implements AdapterView.OnItemClickListener {
    final TeamPickerClickListener parent;
    final JSONArray teams;

    TeamItemClickListener(TeamPickerClickListener parent, JSONArray teams) {
        this.parent = parent;
        this.teams = teams;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
                            long id) {
        try {
            // The item id is used as the index into the same teams array the picker rows were
            // built from, so both must keep the same order.
            parent.activity.selectedTeam = teams.getJSONObject((int) id);
            parent.teamView.setText(parent.activity.selectedTeam.getString("team_name"));
        } catch (JSONException ignored) {}
    }
}
