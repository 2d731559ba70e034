/*
 * Opens a coloured team picker for the add sheet. It has one row per league team, read from the
 * static league, plus a final row for a team outside the league, and the choice goes to
 * TeamItemClickListener. A JSON error while building the rows shows no picker.
 */
package com.torverex.fantamaster;

import android.view.View;
import android.widget.TextView;

import app.ui.picker.PickerDialog;

import org.json.JSONArray;
import org.json.JSONException;

class TeamClickListener implements View.OnClickListener {
    final LeaguePalmaresNewActivity activity;
    final TextView teamView;

    TeamClickListener(LeaguePalmaresNewActivity activity, TextView teamView) {
        this.activity = activity;
        this.teamView = teamView;
    }

    @Override
    public void onClick(View v) {
        try {
            JSONArray teams = LeaguePalmaresNewActivity.league.getJSONArray("teams");
            // Each row holds name, primary colour and secondary colour, and a missing colour falls
            // back to 000000 or FFFFFF. The extra last row has only a name. Its index equals
            // teams.length(), which is how TeamItemClickListener recognises it.
            CharSequence[][] teamRows = new CharSequence[teams.length() + 1][3];
            for (int i = 0; i < teams.length(); i++) {
                teamRows[i][0] = teams.getJSONObject(i).getString("team_name");
                teamRows[i][1] = teams.getJSONObject(i).isNull("primary_color") ? "000000" : teams.getJSONObject(i).getString("primary_color");
                teamRows[i][2] = teams.getJSONObject(i).isNull("secondary_color") ? "FFFFFF" : teams.getJSONObject(i).getString("secondary_color");
            }
            teamRows[teams.length()][0] = "Altra Squadra";
            PickerDialog picker = new PickerDialog(activity, "Seleziona Squadra");
            picker.addItems(PickerDialog.createColoredItems(teamRows, 0));
            picker.setOnItemClickListener(new TeamItemClickListener(this, teams));
            picker.show();
        } catch (JSONException exc) {
            // Nothing to do
        }
    }
}
