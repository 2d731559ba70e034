/*
 * Handles a choice in the league picker built by LeaguePickListener. A row backed by a cached
 * league stores that league's team id on the activity and fills both labels. The trailing extra
 * row instead opens a dialog with two text fields for typing a league and team name. That dialog's
 * confirm, cancel and show listeners each hold this object, and reach the activity and labels
 * through pickListener. Each path clears what the other path sets, so the activity holds a team id
 * or typed names, not both.
 */
package com.torverex.fantamaster;

import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the leagues array the picker was built from, so item ids can be turned back into league
 * objects.
 */
class LeagueItemClickListener implements AdapterView.OnItemClickListener {

    final LeaguePickListener pickListener;
    final JSONArray leagues;

    LeagueItemClickListener(LeaguePickListener pickListener, JSONArray leagues) {
        this.pickListener = pickListener;
        this.leagues = leagues;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The item id is used as an index into leagues, and the picker shows one more row than
        // leagues holds. For example, with 2 cached leagues, ids 0 and 1 pick a league, while id 2
        // (the trailing "Altra Lega" row) reaches the manual-entry branch.
        if (id < leagues.length()) {
            try {
                JSONObject myLeague = leagues.getJSONObject((int) id);
                // Sets the team id first and then clears the typed names, so the activity's save
                // check sees only the listed team. If "myteam" or "id" is missing, the
                // JSONException fires before any field changes.
                pickListener.activity.teamId = myLeague.getJSONObject("myteam").getLong("id");
                pickListener.activity.leagueName = null;
                pickListener.activity.teamName = null;

                // If "name" or "team_name" is missing, the fields above are already updated but
                // the labels keep their old text.
                pickListener.leagueText.setText(myLeague.getString("name"));
                pickListener.teamText.setText(myLeague.getJSONObject("myteam").getString("team_name"));
            }
            catch (JSONException ignored) {}
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(pickListener.activity);
            builder.setTitle("LEGA & SQUADRA");
            builder.setMessage("Inserisci il nome della Lega e della Squadra");

            // The two fields are stacked vertically in one layout, because the dialog takes a
            // single custom view.
            final LinearLayout linearLayout = new LinearLayout(pickListener.activity);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            final EditText leagueText = new EditText(pickListener.activity);
            leagueText.setHint("Il nome della Lega");
            leagueText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            leagueText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            leagueText.setTextColor(ContextCompat.getColor(pickListener.activity, R.color.darkfmblue));
            leagueText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            leagueText.setHintTextColor(ContextCompat.getColor(pickListener.activity, R.color.bluegrey));
            leagueText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            linearLayout.addView(leagueText);

            final EditText teamText = new EditText(pickListener.activity);
            teamText.setHint("Il nome della Squadra");
            teamText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            teamText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            teamText.setTextColor(ContextCompat.getColor(pickListener.activity, R.color.darkfmblue));
            teamText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            teamText.setHintTextColor(ContextCompat.getColor(pickListener.activity, R.color.bluegrey));
            teamText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            linearLayout.addView(teamText);

            builder.setView(linearLayout);
            // The confirm listener gets the two fields directly, since it reads their text when
            // pressed.
            builder.setPositiveButton("CONFERMA", new LeagueTeamConfirmListener(this, leagueText, teamText));
            builder.setNegativeButton("ANNULLA", new LeagueTeamCancelListener(this));
            final AlertDialog alertDialog = builder.create();
            // Button colours are set from a show listener, because the AlertDialog's buttons exist
            // only once the dialog is shown.
            alertDialog.setOnShowListener(new LeagueTeamDialogShowListener(this, alertDialog));
            alertDialog.show();
        }
    }
}
