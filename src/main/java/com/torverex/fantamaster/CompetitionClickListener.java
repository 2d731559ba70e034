package com.torverex.fantamaster;

import android.view.View;
import android.widget.TextView;

import app.ui.picker.PickerDialog;

/**
 * Opens the competition picker for the add sheet. CompetitionItemClickListener branches on the
 * index in this array, so its order matters.
 */
class CompetitionClickListener implements View.OnClickListener {
    final LeaguePalmaresNewActivity activity;
    final TextView competitionView;

    CompetitionClickListener(LeaguePalmaresNewActivity activity, TextView competitionView) {
        this.activity = activity;
        this.competitionView = competitionView;
    }

    @Override
    public void onClick(View v) {
        CharSequence[] competitions = {"Campionato/Scudetto", "Coppa Italia", "Champions League", "Europa League", "Altro"};
        PickerDialog picker = new PickerDialog(activity, "Seleziona Competizione");
        picker.addItems(PickerDialog.createTextItems(competitions, 0));
        picker.setOnItemClickListener(new CompetitionItemClickListener(this, competitions));
        picker.show();
    }
}
