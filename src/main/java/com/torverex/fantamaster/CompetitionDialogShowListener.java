package com.torverex.fantamaster;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

class CompetitionDialogShowListener
		implements DialogInterface.OnShowListener {

	final CompetitionItemListener itemListener;
	final AlertDialog dialog;

	CompetitionDialogShowListener(CompetitionItemListener competitionitemlistener, AlertDialog dialog2)
	{
		super();
		itemListener = competitionitemlistener;
		dialog = dialog2;
	}

	public void onShow(DialogInterface dialog1)
	{
		try {
			// -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. Null buttons are
			// skipped, and styling errors are ignored.
			TextView yesBtn = dialog.getButton(-1);
			TextView noBtn = dialog.getButton(-2);
			if (yesBtn != null) yesBtn.setTextColor(androidx.core.content.ContextCompat.getColor(itemListener.clickListener.activity, R.color.colorPrimary));
			if (noBtn != null) noBtn.setTextColor(androidx.core.content.ContextCompat.getColor(itemListener.clickListener.activity, R.color.red));
		} catch (Exception e) { }
	}
}
