/*
 * Shows a picker of 36 seasons, newest first, when an add sheet's season button is tapped, and
 * hands the choice to an item listener that writes the season back. A non-null userActivity
 * selects the user-palmares picker; otherwise the league activity path runs. Both paths build the
 * same labels.
 */
package com.torverex.fantamaster;

import android.view.View;
import android.widget.TextView;

import app.ui.picker.PickerDialog;

/**
 * Opens the season picker for the add sheet: LeaguePalmaresNewActivity's (activity, seasonView)
 * or UserPalmaresActivity's (userActivity, seasonLabel), whichever constructor made it.
 */
class SeasonClickListener implements View.OnClickListener {
    final LeaguePalmaresNewActivity activity;
    final TextView seasonView;

	final UserPalmaresActivity userActivity; final TextView seasonLabel;

    SeasonClickListener(LeaguePalmaresNewActivity activity, TextView seasonView) {
        this.activity = activity;
        this.seasonView = seasonView;
        this.userActivity = null;
        this.seasonLabel = null;
    }

	SeasonClickListener(UserPalmaresActivity activity, TextView seasonlabel) {
			super();
			this.userActivity = activity; 
			seasonLabel = seasonlabel;
			this.activity = null;
			this.seasonView = null;
	}

    @Override
    public void onClick(View v) {
        if (userActivity != null) {
            onUserPalmaresClick(v);
            return;
        }
        // Row i is labelled (2025 - i)/(2026 - i), so row 0 is 2025/2026 and row 35 is 1990/1991.
        // SeasonItemClickListener inverts this with 2025 - id, so the start year and the count
        // must change together.
        final CharSequence[] seasons = new CharSequence[36];
        for (int i = 0; i <= 35; i++) seasons[i] = String.format("%d/%d", 2025 - i, 2026 - i);
        PickerDialog picker = new PickerDialog(activity, "Seleziona Stagione");
        picker.addItems(PickerDialog.createTextItems(seasons, 0));
        picker.setOnItemClickListener(new SeasonItemClickListener(this));
        picker.show();
    }

	private void onUserPalmaresClick(View v)
	{
		CharSequence options[] = new CharSequence[36];
		for (int i=0;i<=35;i++) {
			options[i] = String.format("%d/%d", 2025-i, 2025-i+1);
		}
		PickerDialog pick = new PickerDialog(userActivity, "Seleziona Stagione");
		pick.addItems(PickerDialog.createTextItems(options, 0));
		pick.setOnItemClickListener(new SeasonItemListener(this));
		pick.show();
	}
}
