/*
 * Dismisses the manual league-and-team dialog when its negative button is pressed. The activity's
 * selection fields and labels stay unchanged.
 */
package com.torverex.fantamaster;

import android.content.DialogInterface;

class LeagueTeamCancelListener implements DialogInterface.OnClickListener {

    final LeagueItemClickListener itemListener;

    LeagueTeamCancelListener(LeagueItemClickListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
