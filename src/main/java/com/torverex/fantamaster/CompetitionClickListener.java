/*
 * Handles a tap on an add sheet's competition button by showing a picker of five fixed competition
 * labels. The constructor that ran decides the path. The user-palmares fields are non-null only
 * when built for UserPalmaresActivity, so onClick checks them first and otherwise uses the league
 * activity. In both paths the picked row goes to an item listener together with the same label
 * array the picker was filled from, so the row index maps straight back into that array.
 */
package com.torverex.fantamaster;

import android.view.View;
import android.widget.TextView;

import app.ui.picker.PickerDialog;

/**
 * Opens the competition picker for the add sheet. CompetitionItemClickListener branches on the
 * index in this array, so its order matters. Made by LeaguePalmaresNewActivity (activity,
 * competitionView) or by UserPalmaresActivity (userActivity, trophyView).
 */
class CompetitionClickListener implements View.OnClickListener {
    final LeaguePalmaresNewActivity activity;
    final TextView competitionView;

	/**
	 * Null when built for the league screen. A non-null userActivity is what sends onClick down
	 * the user path.
	 */
	final UserPalmaresActivity userActivity; final TextView trophyView;

    CompetitionClickListener(LeaguePalmaresNewActivity activity, TextView competitionView) {
        this.activity = activity;
        this.competitionView = competitionView;
        this.userActivity = null;
        this.trophyView = null;
    }

	CompetitionClickListener(UserPalmaresActivity activity, TextView trophyView) {
			super();
			this.userActivity = activity; 
			this.trophyView = trophyView;
			this.activity = null;
			this.competitionView = null;
	}

    @Override
    public void onClick(View v) {
        if (userActivity != null) {
            onUserPalmaresClick(v);
            return;
        }
        // Index 0 is the league title, 1 to 3 are named cups and 4 is the free-text choice.
        CharSequence[] competitions = {"Campionato/Scudetto", "Coppa Italia", "Champions League", "Europa League", "Altro"};
        PickerDialog picker = new PickerDialog(activity, "Seleziona Competizione");
        picker.addItems(PickerDialog.createTextItems(competitions, 0));
        picker.setOnItemClickListener(new CompetitionItemClickListener(this, competitions));
        picker.show();
    }

	private void onUserPalmaresClick(View v)
	{
		CharSequence options[] = new CharSequence[] {"Campionato/Scudetto", "Coppa Italia", "Champions League", "Europa League", "Altro"};
		PickerDialog pick = new PickerDialog(userActivity, "Seleziona Competizione");
		pick.addItems(PickerDialog.createTextItems(options, 0));
		pick.setOnItemClickListener(new CompetitionItemListener(this, options));
		pick.show();
	}
}
