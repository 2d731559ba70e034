package com.torverex.fantamaster;

import android.view.View;
import android.widget.TextView;

import app.ui.picker.PickerDialog;

/**
 * Opens the season picker for the add sheet.
 */
class SeasonClickListener implements View.OnClickListener {
    final LeaguePalmaresNewActivity activity;
    final TextView seasonView;

    SeasonClickListener(LeaguePalmaresNewActivity activity, TextView seasonView) {
        this.activity = activity;
        this.seasonView = seasonView;
    }

    @Override
    public void onClick(View v) {
        // 36 seasons, newest first: index 0 is "2025/2026", index 35 is "1990/1991".
        // SeasonItemClickListener relies on this order.
        final CharSequence[] seasons = new CharSequence[36];
        for (int i = 0; i <= 35; i++) seasons[i] = String.format("%d/%d", 2025 - i, 2026 - i);
        PickerDialog picker = new PickerDialog(activity, "Seleziona Stagione");
        picker.addItems(PickerDialog.createTextItems(seasons, 0));
        picker.setOnItemClickListener(new SeasonItemClickListener(this));
        picker.show();
    }
}
