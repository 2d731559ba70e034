package com.torverex.fantamaster;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

class CompetitionDialogShowListener
		implements DialogInterface.OnShowListener {

	final CompetitionItemListener itemListener;
	final AlertDialog dialog;
    final CompetitionItemClickListener itemClickListener;
    final AlertDialog alertDialog;

	CompetitionDialogShowListener(CompetitionItemListener competitionitemlistener, AlertDialog dialog2)
	{
		super();
		itemListener = competitionitemlistener;
		dialog = dialog2;
		itemClickListener = null;
		alertDialog = null;
	}

    CompetitionDialogShowListener(CompetitionItemClickListener itemListener, AlertDialog alertDialog) {
        this.itemClickListener = itemListener;
        this.alertDialog = alertDialog;
        this.itemListener = null;
        this.dialog = null;
    }

	public void onShow(DialogInterface dialog1)
	{
		if (itemClickListener != null) {
			onPickedNameDialogShow();
			return;
		}
		try {
			// -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. Null buttons are
			// skipped, and styling errors are ignored.
			TextView yesBtn = dialog.getButton(-1);
			TextView noBtn = dialog.getButton(-2);
			if (yesBtn != null) yesBtn.setTextColor(androidx.core.content.ContextCompat.getColor(itemListener.clickListener.userActivity, R.color.colorPrimary));
			if (noBtn != null) noBtn.setTextColor(androidx.core.content.ContextCompat.getColor(itemListener.clickListener.userActivity, R.color.red));
		} catch (Exception e) { }
	}

    private void onPickedNameDialogShow() {
        try {
            TextView yesbutton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            TextView nobutton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (yesbutton != null) yesbutton.setTextColor(ContextCompat.getColor(itemClickListener.pickListener.activity, R.color.colorPrimary));
            if (nobutton != null) nobutton.setTextColor(ContextCompat.getColor(itemClickListener.pickListener.activity, R.color.red));
        }
        catch (Exception ignored) { }
    }
}
