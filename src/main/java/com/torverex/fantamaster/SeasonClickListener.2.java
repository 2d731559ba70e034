package com.torverex.fantamaster;

import android.view.View;
import android.widget.TextView;

import app.ui.picker.PickerDialog;

class SeasonClickListener implements View.OnClickListener {

	final UserPalmaresActivity activity; final TextView seasonLabel;
	
	SeasonClickListener(UserPalmaresActivity activity, TextView seasonlabel) {
			super();
			this.activity = activity; 
			seasonLabel = seasonlabel;
	}
	
	public void onClick(View v)
	{
		// Holds 36 seasons, newest first: index 0 is "2025/2026" and index 35 is "1990/1991".
		// SeasonItemListener relies on this order.
		CharSequence options[] = new CharSequence[36];
		for (int i=0;i<=35;i++) {
			options[i] = String.format("%d/%d", 2025-i, 2025-i+1);
		}
		PickerDialog pick = new PickerDialog(activity, "Seleziona Stagione");
		pick.addItems(PickerDialog.createTextItems(options, 0));
		pick.setOnItemClickListener(new SeasonItemListener(this));
		pick.show();
	}
}
