/*
 * Saves the team name typed in the dialog on the add sheet's activity, reached through
 * owner.owner.
 */
package com.torverex.fantamaster;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import toast.ToastUtils;

class TeamNameConfirmListener implements DialogInterface.OnClickListener {
    final TeamItemClickListener owner;
    final EditText input;

    TeamNameConfirmListener(TeamItemClickListener owner, EditText input) {
        this.owner = owner;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        // Blank or whitespace-only text only shows a toast. Otherwise the team id is reset to 0
        // and the trimmed name stored, so the save request sends a null team id and this name.
        if (input.getText().toString().trim().length() == 0) {
            ToastUtils.normal(owner.owner.activity, "Il nome della Squadra puo' essere vuoto", Toast.LENGTH_SHORT).show();
        } else {
            owner.owner.activity.selectedTeamId = 0;
            owner.owner.activity.customTeamName = input.getText().toString().trim();
            owner.owner.teamView.setText(owner.owner.activity.customTeamName);
            dialog.dismiss();
        }
    }
}
