package com.torverex.fantamaster;

import android.content.DialogInterface;

/**
 * Closes without touching competitionName, so save still refuses if nothing was chosen.
 */
class CompetitionCancelListener
		implements DialogInterface.OnClickListener {

	final CompetitionItemListener itemListener;
    final CompetitionItemClickListener itemClickListener;

	CompetitionCancelListener(CompetitionItemListener competitionitemlistener)
	{
		super();
		itemListener = competitionitemlistener;
		itemClickListener = null;
	}

    CompetitionCancelListener(CompetitionItemClickListener itemListener) {
        this.itemClickListener = itemListener;
        this.itemListener = null;
    }

	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
