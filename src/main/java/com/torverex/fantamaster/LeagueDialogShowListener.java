/*
 * Colours the buttons of the custom league-and-team dialog once it is shown: confirm in the
 * primary colour, cancel in red. Colours are resolved through the activity reached via the owning
 * LeagueItemListener. It runs on show because the dialog's buttons can be fetched only after that.
 */
package com.torverex.fantamaster;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

class LeagueDialogShowListener
		implements DialogInterface.OnShowListener {

	final LeagueItemListener itemListener;
	final AlertDialog dialog;

	LeagueDialogShowListener(LeagueItemListener leagueItemListener, AlertDialog alertDialog)
	{
		super();
		itemListener = leagueItemListener;
		dialog = alertDialog;
	}

	public void onShow(DialogInterface shownDialog)
	{
		try {
			// Either button may be null, and any styling failure is ignored.
			TextView yesBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			TextView noBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			if (yesBtn != null) yesBtn.setTextColor(androidx.core.content.ContextCompat.getColor(itemListener.clickListener.activity, R.color.colorPrimary));
			if (noBtn != null) noBtn.setTextColor(androidx.core.content.ContextCompat.getColor(itemListener.clickListener.activity, R.color.red));
		} catch (Exception e) { }
	}
}
