/*
 * Negative-button handler for the competition-name dialog. Pressing the button only dismisses the
 * dialog, so the competition name chosen before stays as it was. Each constructor records one of
 * the two possible owners and leaves the other null.
 */
package com.torverex.fantamaster;

import android.content.DialogInterface;

class CompetitionCancelListener
		implements DialogInterface.OnClickListener {

	final CompetitionItemListener itemListener;
    final CompetitionItemClickListener itemClickListener;

	CompetitionCancelListener(CompetitionItemListener itemListener)
	{
		super();
		this.itemListener = itemListener;
		itemClickListener = null;
	}

    CompetitionCancelListener(CompetitionItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        this.itemListener = null;
    }

	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
