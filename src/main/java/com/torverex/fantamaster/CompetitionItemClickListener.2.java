package com.torverex.fantamaster;

import android.view.View;
import android.widget.AdapterView;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Applies the chosen competition and rewrites the amount in that competition's format.
 */
class CompetitionItemClickListener implements AdapterView.OnItemClickListener {
    final CompetitionPickerClickListener parent;
    final JSONArray competitions;

    CompetitionItemClickListener(CompetitionPickerClickListener parent, JSONArray competitions) {
        this.parent = parent;
        this.competitions = competitions;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
                            long id) {
        try {
            parent.activity.selectedCompetition = competitions.getJSONObject((int) id);
            parent.competitionView.setText(parent.activity.selectedCompetition.getString("name"));
            // The value is kept but reformatted. Switching to a "p" competition turns +1 into
            // +1.0. Switching away rounds halves up, so +1.5 becomes +2 and -1.5 becomes -1.
            Float points = Float.valueOf(parent.pointsView.getText().toString());
            String plus = "";
            if (points > 0) {
                plus = plus + "+";
            }
            if (parent.activity.selectedCompetition.getString("type").equalsIgnoreCase("p")) {
                parent.pointsView.setText(String.format(plus + "%.1f", points).replace(",", "."));
            } else {
                parent.pointsView.setText(String.format(plus + "%d", Math.round(points)));
            }
        } catch (JSONException ignored) {
        }
    }
}
