package com.torverex.fantamaster;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

class LeagueDialogShowListener
		implements DialogInterface.OnShowListener {

	final LeagueItemListener itemListener;
	final AlertDialog dialog;

	LeagueDialogShowListener(LeagueItemListener leagueitemlistener, AlertDialog dialog2)
	{
		super();
		itemListener = leagueitemlistener;
		dialog = dialog2;
	}

	public void onShow(DialogInterface dialog1)
	{
		try {
			// -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. Either may be
			// null, and any styling failure is ignored.
			TextView yesBtn = dialog.getButton(-1);
			TextView noBtn = dialog.getButton(-2);
			if (yesBtn != null) yesBtn.setTextColor(androidx.core.content.ContextCompat.getColor(itemListener.clickListener.activity, R.color.colorPrimary));
			if (noBtn != null) noBtn.setTextColor(androidx.core.content.ContextCompat.getColor(itemListener.clickListener.activity, R.color.red));
		} catch (Exception e) { }
	}
}
