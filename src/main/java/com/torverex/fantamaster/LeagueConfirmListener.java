/*
 * Positive-button handler for the custom league-and-team dialog. It requires both typed names to
 * be non-blank, then stores them trimmed on the activity and shows them in the league and team
 * labels.
 */
package com.torverex.fantamaster;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import toast.ToastUtils;

class LeagueConfirmListener
		implements DialogInterface.OnClickListener {

	final LeagueItemListener itemListener;
	final EditText leagueEdit;
	final EditText teamEdit;

	LeagueConfirmListener(LeagueItemListener leagueItemListener, EditText leagueText, EditText teamText)
	{
		super();
		itemListener = leagueItemListener;
		leagueEdit = leagueText;
		teamEdit = teamText;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		// The league is checked before the team, so when both are blank only the league toast
		// appears.
		if (leagueEdit.getText().toString().trim().length() == 0) {
			ToastUtils.error(itemListener.clickListener.activity, "Il nome della Lega puo' essere vuoto", Toast.LENGTH_SHORT).show();
			return;
		}
		if (teamEdit.getText().toString().trim().length() == 0) {
			ToastUtils.error(itemListener.clickListener.activity, "Il nome della Squadra puo' essere vuoto", Toast.LENGTH_SHORT).show();
			return;
		}
		// teamId is reset to 0 so that a typed league replaces a league picked earlier. The save
		// check in the activity then passes because leagueName and teamName are set.
		itemListener.clickListener.activity.teamId = 0;
		itemListener.clickListener.activity.leagueName = leagueEdit.getText().toString().trim();
		itemListener.clickListener.activity.teamName = teamEdit.getText().toString().trim();
		itemListener.clickListener.leagueView.setText(itemListener.clickListener.activity.leagueName);
		itemListener.clickListener.teamView.setText(itemListener.clickListener.activity.teamName);
		dialog.dismiss();
	}
}
