package com.torverex.fantamaster;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import toast.ToastUtils;

/**
 * Stores the typed competition name trimmed; blank input shows a toast and keeps the previous
 * value.
 */
class CompetitionConfirmListener implements DialogInterface.OnClickListener {

    final CompetitionItemClickListener itemListener;
    final EditText competitionText;

    CompetitionConfirmListener(CompetitionItemClickListener itemListener, EditText competitionText) {
        this.itemListener = itemListener;
        this.competitionText = competitionText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (competitionText.getText().toString().trim().length() == 0) {
            ToastUtils.normal(itemListener.pickListener.activity, "Il nome della Competizione puo' essere vuoto", Toast.LENGTH_SHORT).show();
            return;
        }

        itemListener.pickListener.activity.competitionName = competitionText.getText().toString().trim();
        itemListener.pickListener.competitionText.setText(itemListener.pickListener.activity.competitionName);

        dialog.dismiss();
    }
}
