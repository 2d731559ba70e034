package com.torverex.fantamaster;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import toast.ToastUtils;

class CompetitionConfirmListener
		implements DialogInterface.OnClickListener {

	final CompetitionItemListener itemListener;
	final EditText competitionEdit;

	CompetitionConfirmListener(CompetitionItemListener competitionitemlistener, EditText edittext)
	{
		super();
		itemListener = competitionitemlistener;
		competitionEdit = edittext;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		// Blank or whitespace-only names are refused, and competitionName keeps its earlier value.
		if (competitionEdit.getText().toString().trim().length() == 0) {
			ToastUtils.error(itemListener.clickListener.activity, "Il nome della Competizione puo' essere vuoto", Toast.LENGTH_SHORT).show();
			return;
		}
		// Stored trimmed. Save's null check passes only after a name was actually entered or
		// picked.
		itemListener.clickListener.activity.competitionName = competitionEdit.getText().toString().trim();
		itemListener.clickListener.trophyView.setText(itemListener.clickListener.activity.competitionName);
		dialog.dismiss();
	}
}
