/*
 * Closes the custom competition name dialog without touching competitionName, so any name chosen
 * earlier stays.
 */
package com.torverex.fantamaster;

import android.content.DialogInterface;

class CustomNameCancelListener implements DialogInterface.OnClickListener {
    final CompetitionItemClickListener owner;

    CustomNameCancelListener(CompetitionItemClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        dialog.dismiss();
    }
}
