/*
 * Opens a picker of 36 seasons when clicked. Each label has the form "start/end", with end one
 * year after start. Index 0 holds the most recent season, and each next index is one year earlier.
 * So index 1 shows the pair one year before index 0, and index 35 is 35 years back. The chosen row
 * goes to a SeasonItemClickListener, which gets this listener.
 */
package com.torverex.fantamaster;

import android.view.View;
import android.widget.TextView;

import app.ui.picker.PickerDialog;

class SeasonPickListener implements View.OnClickListener {

    final UserPalmaresNewActivity activity;
    final TextView seasonText;

    SeasonPickListener(UserPalmaresNewActivity activity, TextView seasonText) {
        this.activity = activity;
        this.seasonText = seasonText;
    }

    @Override
    public void onClick(View v) {
        CharSequence[] seasons = new CharSequence[36];
        for (int i=0; i<=35; i++)
            seasons[i] = String.format("%d/%d", 2025-i, 2025-i+1);

        PickerDialog picker= new PickerDialog(activity, "Seleziona Stagione");
        picker.addItems(PickerDialog.createTextItems(seasons, 0));
        picker.setOnItemClickListener(new SeasonItemClickListener(this));
        picker.show();
    }
}
