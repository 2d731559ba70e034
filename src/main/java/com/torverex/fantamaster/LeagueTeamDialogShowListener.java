/*
 * Colours the manual league-and-team dialog's buttons once it is on screen: the positive button
 * uses the primary colour and the negative button red. getButton returns null before the dialog is
 * shown, which is why this runs as a show listener. The null checks and the catch let the dialog
 * work without the styling if a button or colour lookup fails.
 */
package com.torverex.fantamaster;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

class LeagueTeamDialogShowListener implements DialogInterface.OnShowListener {

    final LeagueItemClickListener itemListener;
    final AlertDialog alertDialog;

    LeagueTeamDialogShowListener(LeagueItemClickListener itemListener, AlertDialog alertDialog) {
        this.itemListener = itemListener;
        this.alertDialog = alertDialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        try {
            TextView yesbutton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            TextView nobutton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (yesbutton != null) yesbutton.setTextColor(ContextCompat.getColor(itemListener.pickListener.activity, R.color.colorPrimary));
            if (nobutton != null) nobutton.setTextColor(ContextCompat.getColor(itemListener.pickListener.activity, R.color.red));
        }
        catch (Exception ignored) { }
    }
}
