/*
 * Opens a picker listing six fixed competition labels when the bound view is clicked. The chosen
 * row goes to a CompetitionItemClickListener, which gets this listener and the same array, so the
 * row's position can be matched to a label here.
 */
package com.torverex.fantamaster;

import android.view.View;
import android.widget.TextView;

import app.ui.picker.PickerDialog;

class CompetitionPickListener implements View.OnClickListener {

    final UserPalmaresNewActivity activity;
    final TextView competitionText;

    CompetitionPickListener(UserPalmaresNewActivity activity, TextView competitionText) {
        this.activity = activity;
        this.competitionText = competitionText;
    }

    @Override
    public void onClick(View v) {
        CharSequence[] competitions = new CharSequence[] { "Campionato/Scudetto", "Coppa Italia", "Champions League", "Europa League", "Conference League", "Altro" };

        PickerDialog picker= new PickerDialog(activity, "Seleziona Competizione");
        picker.addItems(PickerDialog.createTextItems(competitions, 0));
        picker.setOnItemClickListener(new CompetitionItemClickListener(this, competitions));
        picker.show();
    }
}
