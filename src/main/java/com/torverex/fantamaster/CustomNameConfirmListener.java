/*
 * Confirms the custom competition name typed in the dialog, reaching the league activity and its
 * label through owner.owner.
 */
package com.torverex.fantamaster;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import toast.ToastUtils;

class CustomNameConfirmListener implements DialogInterface.OnClickListener {
    final CompetitionItemClickListener owner;
    final EditText input;

    CustomNameConfirmListener(CompetitionItemClickListener owner, EditText input) {
        this.owner = owner;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        // Whitespace-only input counts as empty: it only shows a toast and leaves competitionName
        // unchanged. Otherwise the trimmed text is stored and shown, so " Supercoppa " becomes
        // "Supercoppa".
        if (input.getText().toString().trim().length() == 0) {
            ToastUtils.normal(owner.owner.activity, "Il nome della Competizione puo' essere vuoto", Toast.LENGTH_SHORT).show();
        } else {
            owner.owner.activity.competitionName = input.getText().toString().trim();
            owner.owner.competitionView.setText(owner.owner.activity.competitionName);
            dialog.dismiss();
        }
    }
}
