/*
 * Applies a row chosen in a team picker. When built by TeamClickListener, it sets either a league
 * team id or, through a text dialog, a custom team name on the add sheet's activity. Setting one
 * clears the other, directly here or in TeamNameConfirmListener. When built with a
 * TeamPickerClickListener, it instead stores the whole team object on that picker's activity and
 * shows its name.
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

class TeamItemClickListener implements AdapterView.OnItemClickListener {
    final TeamClickListener owner;
    final JSONArray teams;

    TeamItemClickListener(TeamClickListener owner, JSONArray teams) {
        this.owner = owner;
        this.teams = teams;
        this.penaltiesPicker = null;
    }

    // The penalties screen's picker: applies the chosen team to the activity and to its label.
    final TeamPickerClickListener penaltiesPicker;

    TeamItemClickListener(TeamPickerClickListener penaltiesPicker, JSONArray teams) {
        this.owner = null;
        this.penaltiesPicker = penaltiesPicker;
        this.teams = teams;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int posicion, long id) {
        if (penaltiesPicker != null) {
            try {
                // id indexes teams directly. A JSON error, such as an index past the end of the
                // array, leaves the selection and the label as they were.
                penaltiesPicker.activity.selectedTeam = teams.getJSONObject((int) id);
                penaltiesPicker.teamView.setText(penaltiesPicker.activity.selectedTeam.getString("team_name"));
            } catch (JSONException ignored) {}
            return;
        }
        try {
            // Indexes below teams.length() are league teams. The extra last row built by
            // TeamClickListener has index teams.length() and opens the name dialog instead.
            if (id < teams.length()) {
                // Registered team id
                owner.activity.selectedTeamId = teams.getJSONObject((int) id).getLong("id");
                // Clearing the typed name means the save request carries only the league team id.
                owner.activity.customTeamName = null;
                owner.teamView.setText(teams.getJSONObject((int) id).getString("team_name"));
            } else {
                // Other team name
                AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity);
                builder.setTitle("ALTRA SQUADRA");
                builder.setMessage("Inserisci il nome della Squadra");

                // Linear layout for dialog
                final LinearLayout mainLayout = new LinearLayout(owner.activity);
                mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                mainLayout.setOrientation(LinearLayout.VERTICAL);

                // Edit box
                final EditText input = new EditText(owner.activity);
                input.setHint("Il nome della Squadra");
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                input.setTextColor(ContextCompat.getColor(owner.activity, R.color.darkfmblue));
                input.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                input.setHintTextColor(ContextCompat.getColor(owner.activity, R.color.bluegrey));
                input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                mainLayout.addView(input);

                builder.setView(mainLayout);

                builder.setPositiveButton("CONFERMA", new TeamNameConfirmListener(this, input));
                builder.setNegativeButton("ANNULLA", new TeamNameCancelListener(this));

                AlertDialog dialog = builder.create();
                // Colours the dialog's buttons once it is shown, when they exist.
                dialog.setOnShowListener(new TeamNameDialogColorListener(this, dialog));
                dialog.show();
            }
        } catch (JSONException exc) {
            // Nothing to do
        }
    }
}
