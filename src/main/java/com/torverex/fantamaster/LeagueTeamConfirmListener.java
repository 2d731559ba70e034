/*
 * Handles the manual league-and-team dialog's positive button. It rejects a blank league or team
 * name with a toast. Otherwise it stores the trimmed names on the activity and shows them in the
 * picker's labels.
 */
package com.torverex.fantamaster;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import toast.ToastUtils;

class LeagueTeamConfirmListener implements DialogInterface.OnClickListener {

    final LeagueItemClickListener itemListener;
    final EditText leagueText;
    final EditText teamText;

    LeagueTeamConfirmListener(LeagueItemClickListener itemListener, EditText leagueText, EditText teamText) {
        this.itemListener = itemListener;
        this.leagueText = leagueText;
        this.teamText = teamText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Names are trimmed before the check, so input that is only spaces counts as empty and
        // stops here.
        if (leagueText.getText().toString().trim().length() == 0) {
            ToastUtils.normal(itemListener.pickListener.activity, "Il nome della Lega puo' essere vuoto", Toast.LENGTH_SHORT).show();
            return;
        }
        if (teamText.getText().toString().trim().length() == 0) {
            ToastUtils.normal(itemListener.pickListener.activity, "Il nome della Squadra puo' essere vuoto", Toast.LENGTH_SHORT).show();
            return;
        }

        // A team id of 0 with non-null names marks a typed entry. This clears any id left by an
        // earlier list pick, and the activity's save check accepts it because the names are set.
        itemListener.pickListener.activity.teamId = 0;
        itemListener.pickListener.activity.leagueName = leagueText.getText().toString().trim();
        itemListener.pickListener.activity.teamName = teamText.getText().toString().trim();

        // The labels are filled from the activity fields just written, so they show the trimmed
        // text.
        itemListener.pickListener.leagueText.setText(itemListener.pickListener.activity.leagueName);
        itemListener.pickListener.teamText.setText(itemListener.pickListener.activity.teamName);

        dialog.dismiss();
    }
}
