/*
 * Closes the custom team name dialog, leaving selectedTeamId and customTeamName as they were.
 */
package com.torverex.fantamaster;

import android.content.DialogInterface;

class TeamNameCancelListener implements DialogInterface.OnClickListener {
    final TeamItemClickListener owner;

    TeamNameCancelListener(TeamItemClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        dialog.dismiss();
    }
}
