/*
 * Opens the league-and-team picker from the league list cached under a key built from the session
 * user's id. The picker has one row per cached league plus a final "Altra Lega" row. It passes the
 * parsed array to LeagueItemClickListener, which maps a picked row back to a league or starts
 * manual entry. Any failure while building or showing the picker is swallowed, so the click then
 * does nothing.
 */
package com.torverex.fantamaster;

import android.view.View;
import android.widget.TextView;

import cache.CacheManager;
import app.ui.picker.PickerDialog;

import org.json.JSONArray;

class LeaguePickListener implements View.OnClickListener {

    final UserPalmaresNewActivity activity;
    final TextView leagueText;
    final TextView teamText;

    LeaguePickListener(UserPalmaresNewActivity activity, TextView leagueText, TextView teamText) {
        this.activity = activity;
        this.leagueText = leagueText;
        this.teamText = teamText;
    }

    @Override
    public void onClick(View v) {
        try {
            // Reads the cached league list for the logged-in user. If the entry is missing or cannot
            // be parsed, the picker offers only the manual entry.
            String jsonString = CacheManager.get("user_leagues_" + SessionManager.getInstance().getId(), String.class);
            JSONArray leagues;
            CharSequence[] leagueNames;
            try {
                leagues = new JSONArray(jsonString);
                // The array has one extra slot, so the manual-entry row can go after the league
                // names.
                leagueNames = new CharSequence[leagues.length()+1];
                for (int i=0; i<leagues.length(); i++)
                    leagueNames[i] = leagues.getJSONObject(i).getString("name");
            } catch (Exception e) {
                // Any parse failure, including a missing cache entry, gives an empty list. The
                // picker then offers only the manual entry, and every id reaches the manual branch
                // in LeagueItemClickListener.
                leagues = new JSONArray();
                leagueNames = new CharSequence[1];
            }
            // With 2 cached leagues, slots 0 and 1 hold their names and slot 2 holds this label.
            // With none, slot 0 holds it.
            leagueNames[leagues.length()] = "Altra Lega";

            PickerDialog picker= new PickerDialog(activity, "Seleziona Lega e Squadra");
            picker.addItems(PickerDialog.createTextItems(leagueNames, 0));
            picker.setOnItemClickListener(new LeagueItemClickListener(this, leagues));
            picker.show();
        }
        catch (Exception ignored) { }
    }

}
