/*
 * Handles a pick in the team picker. It stores the chosen team id on the activity, shows the
 * team's name, and draws a default logo from the team's colors. It then reloads only the
 * opponent's roster. The item id is the team's position in the league's "teams" array.
 */
package com.torverex.fantamaster;

import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;

import org.json.JSONArray;
import org.json.JSONObject;

final class TeamSelectedListener implements AdapterView.OnItemClickListener {
    final TeamSelectorClickListener selector;

    TeamSelectedListener(TeamSelectorClickListener selector) {
        this.selector = selector;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id is cast to int and used as an index into both parallel lists, so it must match
        // the team's position in the teams array.
        selector.activity.selectedTeamId = selector.activity.teamIds.get((int) id);
        selector.teamLabel.setText(selector.activity.teamNames.get((int) id));
        try {
            JSONArray teams = LeagueNewExchangeProposalActivity.leagueData.getJSONArray("teams");
            for (int i = 0; i < teams.length(); ++i) {
                if (teams.getJSONObject(i).getLong("id") == selector.activity.selectedTeamId) {
                    JSONObject team = teams.getJSONObject(i);
                    // Missing colors default to black and white, and a "#" is added before each
                    // value for parseColor.
                    String primaryColor = team.isNull("primary_color") ? "000000" : team.getString("primary_color");
                    String secondaryColor = team.isNull("secondary_color") ? "FFFFFF" : team.getString("secondary_color");
                    MyApplication.setDefaultTeamLogo(selector.teamImage, Color.parseColor("#" + primaryColor), Color.parseColor("#" + secondaryColor));
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure, including an unparsable color, leaves the logo blank instead of showing
            // a stale one.
            selector.teamImage.setImageDrawable(null);
        }
        selector.teamLabel.setVisibility(View.VISIBLE);
        selector.teamImage.setVisibility(View.VISIBLE);
        selector.selectorButton.setText("Cambia");
        selector.selectorLabel.setText("Stai inviando una proposta di scambio a");
        // false skips refetching the user's roster, so the current offer selection is kept.
        selector.activity.loadPlayers(false);
    }
}
