package com.torverex.fantamaster;

import android.view.View;
import android.widget.TextView;

import app.ui.picker.PickerDialog;

class CompetitionClickListener implements View.OnClickListener {

	final UserPalmaresActivity activity; final TextView trophyView;
	
	CompetitionClickListener(UserPalmaresActivity activity, TextView trophylabel) {
			super();
			this.activity = activity; 
			trophyView = trophylabel;
	}
	
	
	public void onClick(View v)
	{
		// Order matters: CompetitionItemListener maps index 0 to "Campionato", 1 to 3 to these
		// labels, and 4 to free text.
		CharSequence options[] = new CharSequence[] {"Campionato/Scudetto", "Coppa Italia", "Champions League", "Europa League", "Altro"};
		PickerDialog pick = new PickerDialog(activity, "Seleziona Competizione");
		pick.addItems(PickerDialog.createTextItems(options, 0));
		pick.setOnItemClickListener(new CompetitionItemListener(this, options));
		pick.show();
	}
}
