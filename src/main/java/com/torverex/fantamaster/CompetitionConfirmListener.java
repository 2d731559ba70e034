/*
 * Serves two flows. The one built from CompetitionItemListener writes through
 * clickListener.userActivity and trophyView. The one built from CompetitionItemClickListener
 * writes through pickListener.activity and its competitionText label. onClick picks the flow by
 * whether itemClickListener is set, so the fields of the other flow are expected to be null.
 */
package com.torverex.fantamaster;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import toast.ToastUtils;

/**
 * Stores the typed competition name trimmed; blank input shows a toast and keeps the previous
 * value. Made by CompetitionItemListener (itemListener) or CompetitionItemClickListener
 * (itemClickListener).
 */
class CompetitionConfirmListener
		implements DialogInterface.OnClickListener {

	final CompetitionItemListener itemListener;
	final EditText competitionEdit;
    final CompetitionItemClickListener itemClickListener;
    final EditText competitionText;

	CompetitionConfirmListener(CompetitionItemListener itemListener, EditText competitionEdit)
	{
		super();
		this.itemListener = itemListener;
		this.competitionEdit = competitionEdit;
		itemClickListener = null;
		competitionText = null;
	}

    CompetitionConfirmListener(CompetitionItemClickListener itemClickListener, EditText competitionText) {
        this.itemClickListener = itemClickListener;
        this.competitionText = competitionText;
        this.itemListener = null;
        this.competitionEdit = null;
    }

	public void onClick(DialogInterface dialog, int which)
	{
		// The second constructor leaves itemListener and competitionEdit null, so this branch has
		// to return before the code below dereferences them.
		if (itemClickListener != null) {
			onPickedNameConfirm(dialog);
			return;
		}
		// trim() makes whitespace-only input count as blank; for example, three spaces trim to
		// length 0.
		if (competitionEdit.getText().toString().trim().length() == 0) {
			ToastUtils.error(itemListener.clickListener.userActivity, "Il nome della Competizione puo' essere vuoto", Toast.LENGTH_SHORT).show();
			return;
		}
		// The activity field and the label receive the same trimmed value, so '  Coppa  ' is both
		// stored and shown as 'Coppa'.
		itemListener.clickListener.userActivity.competitionName = competitionEdit.getText().toString().trim();
		itemListener.clickListener.trophyView.setText(itemListener.clickListener.userActivity.competitionName);
		dialog.dismiss();
	}

    private void onPickedNameConfirm(DialogInterface dialog) {
        if (competitionText.getText().toString().trim().length() == 0) {
            // This flow reports blank input with the normal toast style, while the other flow uses
            // the error style.
            ToastUtils.normal(itemClickListener.pickListener.activity, "Il nome della Competizione puo' essere vuoto", Toast.LENGTH_SHORT).show();
            return;
        }
        itemClickListener.pickListener.activity.competitionName = competitionText.getText().toString().trim();
        itemClickListener.pickListener.competitionText.setText(itemClickListener.pickListener.activity.competitionName);
        dialog.dismiss();
    }
}
