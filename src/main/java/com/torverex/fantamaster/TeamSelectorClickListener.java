/*
 * Builds and shows a picker of the league's teams, leaving out the user's own team. Each row holds
 * a team's name, primary color and secondary color, with missing colors replaced by black and
 * white. The rows come from the same static leagueData the activity loaded. A pick is passed to
 * TeamSelectedListener, which reads the activity and views stored here. Any error while building
 * the rows is logged, and the picker still opens with whatever rows were added.
 */
package com.torverex.fantamaster;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONArray;

import app.ui.picker.PickerDialog;

final class TeamSelectorClickListener implements View.OnClickListener {
    final LeagueNewExchangeProposalActivity activity;
    final TextView teamLabel;
    final CircleImageView teamImage;
    final Button selectorButton;
    final TextView selectorLabel;

    TeamSelectorClickListener(LeagueNewExchangeProposalActivity activity, TextView teamLabel, CircleImageView teamImage, Button selectorButton, TextView selectorLabel) {
        this.activity = activity;
        this.teamLabel = teamLabel;
        this.teamImage = teamImage;
        this.selectorButton = selectorButton;
        this.selectorLabel = selectorLabel;
    }

    @Override
    public void onClick(View view) {
        final PickerDialog teamSelectorDialog = new PickerDialog(activity, "Seleziona Squadra"
        );
        try {
            JSONArray teams = LeagueNewExchangeProposalActivity.leagueData.getJSONArray("teams");
            // Sized for every team, so each opponent stays at its index in the teams array, the
            // index TeamSelectedListener uses; the user's own row keeps null entries.
            CharSequence[][] teamData = new CharSequence[teams.length()][3];
            for (int i = 0; i < teams.length(); ++i) {
                // A null myTeam throws here; the exception is caught below, and the picker then
                // opens with no items added.
                if (teams.getJSONObject(i).getLong("id") != activity.myTeam.getLong("id")) {
                    teamData[i][0] = teams.getJSONObject(i).getString("team_name");
                    teamData[i][1] = teams.getJSONObject(i).isNull("primary_color") ? "000000" : teams.getJSONObject(i).getString("primary_color");
                    teamData[i][2] = teams.getJSONObject(i).isNull("secondary_color") ? "FFFFFF" : teams.getJSONObject(i).getString("secondary_color");
                }
            }
            teamSelectorDialog.addItems(PickerDialog.createColoredItems(teamData, 0));
        } catch (Exception e) {
            Log.e("TeamSelectorClickListener", "Could not build the team list", e);
        }
        // The listener is attached even if building the rows failed, and the dialog opens either
        // way.
        teamSelectorDialog.setOnItemClickListener(new TeamSelectedListener(this));
        teamSelectorDialog.show();
    }
}
