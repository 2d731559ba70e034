/*
 * Colours the buttons of the competition-name dialog when it is shown: confirm in the primary
 * colour, cancel in red. AlertDialog buttons can be fetched only once the dialog exists, which is
 * why this runs as an OnShowListener. As with the dialog's other listeners, two constructors serve
 * two owners. Whether itemClickListener is set decides which owner's activity supplies the colour
 * lookup and which dialog field is styled.
 */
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

	CompetitionDialogShowListener(CompetitionItemListener itemListener, AlertDialog dialog)
	{
		super();
		this.itemListener = itemListener;
		this.dialog = dialog;
		itemClickListener = null;
		alertDialog = null;
	}

    CompetitionDialogShowListener(CompetitionItemClickListener itemClickListener, AlertDialog alertDialog) {
        this.itemClickListener = itemClickListener;
        this.alertDialog = alertDialog;
        this.itemListener = null;
        this.dialog = null;
    }

	public void onShow(DialogInterface shownDialog)
	{
		// With the second constructor, dialog and itemListener are null, so this branch has to
		// return before the code below.
		if (itemClickListener != null) {
			onPickedNameDialogShow();
			return;
		}
		try {
			// Null buttons are skipped, and styling errors are ignored.
			TextView yesBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			TextView noBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			if (yesBtn != null) yesBtn.setTextColor(androidx.core.content.ContextCompat.getColor(itemListener.clickListener.userActivity, R.color.colorPrimary));
			if (noBtn != null) noBtn.setTextColor(androidx.core.content.ContextCompat.getColor(itemListener.clickListener.userActivity, R.color.red));
		} catch (Exception e) { }
	}

    /**
     * Does the same as onShow for the picker flow. It styles alertDialog with colours resolved
     * through pickListener.activity, and the catch keeps a styling error from escaping the show
     * callback.
     */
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
