/*
 * Handles taps on the team button of the add-penalty sheet by showing the shared league's teams in
 * a coloured picker dialog. Each row carries the team name plus its primary and secondary colours.
 * The same teams array goes to TeamItemClickListener together with this listener, which holds the
 * activity and the team label.
 */
package com.torverex.fantamaster;

import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

import app.ui.picker.PickerDialog;

class TeamPickerClickListener implements View.OnClickListener {
    final TextView teamView;
    final LeaguePenaltiesActivity activity;

    TeamPickerClickListener(LeaguePenaltiesActivity activity, TextView teamView) {
        this.activity = activity;
        this.teamView = teamView;
    }

    @Override
    public void onClick(View view) {
        // A malformed teams array or team name throws JSONException, which is swallowed, so no
        // dialog appears.
        try {
            JSONArray jsonArray = LeaguePenaltiesActivity.league.getJSONArray("teams");
            // One row per team, in array order, holding name, primary colour and secondary colour,
            // so picker row i lines up with jsonArray index i.
            CharSequence[][] teams = new CharSequence[jsonArray.length()][3];
            for (int i = 0; i < jsonArray.length(); i++) {
                teams[i][0] = jsonArray.getJSONObject(i).getString("team_name");
                // Null colours fall back to black and white, the same defaults the list cells use.
                teams[i][1] = jsonArray.getJSONObject(i).isNull("primary_color") ? "000000" : jsonArray.getJSONObject(i).getString("primary_color");
                teams[i][2] = jsonArray.getJSONObject(i).isNull("secondary_color") ? "FFFFFF" : jsonArray.getJSONObject(i).getString("secondary_color");
            }
            PickerDialog dialog = new PickerDialog(activity, "Seleziona Squadra");
            dialog.addItems(PickerDialog.createColoredItems(teams, 0));
            dialog.setOnItemClickListener(new TeamItemClickListener(this, jsonArray));
            dialog.show();
        } catch (JSONException ignored) {}
    }
}
