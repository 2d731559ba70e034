/*
 * Handles taps on the competition button of the add-penalty sheet by listing the names from the
 * shared league's "competitions" array in a picker dialog. The same array, in the same order, goes
 * to CompetitionItemClickListener together with this listener, which holds the activity and the
 * competition and points views.
 */
package com.torverex.fantamaster;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import app.ui.picker.PickerDialog;

class CompetitionPickerClickListener implements View.OnClickListener {
    final LeaguePenaltiesActivity activity;
    final TextView competitionView;
    final TextView pointsView;

    CompetitionPickerClickListener(LeaguePenaltiesActivity activity, TextView competitionView, TextView pointsView) {
        this.activity = activity;
        this.competitionView = competitionView;
        this.pointsView = pointsView;
    }

    @Override
    public void onClick(View view) {
        // A missing "competitions" array or name throws JSONException, which is swallowed, so the
        // tap then shows nothing.
        try {
            JSONArray jsonArray = LeaguePenaltiesActivity.league.getJSONArray("competitions");
            List<String> competitionNames = new ArrayList<>();
            // Names are added in array order, so index i of the name list matches index i of the
            // jsonArray handed to the item listener below.
            for (int i = 0; i < jsonArray.length(); i++) {
                competitionNames.add(jsonArray.getJSONObject(i).getString("name"));
            }
            String[] competitions = new String[competitionNames.size()];
            competitionNames.toArray(competitions);
            PickerDialog dialog = new PickerDialog(activity, "Seleziona Competizione");
            dialog.addItems(PickerDialog.createTextItems(competitions, 0));
            dialog.setOnItemClickListener(new CompetitionItemClickListener(this, jsonArray));
            dialog.show();
        } catch (JSONException ignored) {}
    }
}
