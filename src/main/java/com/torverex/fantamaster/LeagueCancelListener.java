/*
 * Negative-button handler for the custom league-and-team dialog. It only dismisses the dialog,
 * leaving the activity's teamId, leagueName and teamName untouched.
 */
package com.torverex.fantamaster;

import android.content.DialogInterface;

class LeagueCancelListener
		implements DialogInterface.OnClickListener {

	final LeagueItemListener itemListener;

	LeagueCancelListener(LeagueItemListener leagueItemListener)
	{
		super();
		itemListener = leagueItemListener;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
