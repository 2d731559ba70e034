package com.torverex.fantamaster;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

/**
 * Same as LeagueTeamDialogShowListener: colors the buttons after the dialog is shown, when
 * getButton can return them.
 */
class CompetitionDialogShowListener implements DialogInterface.OnShowListener {

    final CompetitionItemClickListener itemListener;
    final AlertDialog alertDialog;

    CompetitionDialogShowListener(CompetitionItemClickListener itemListener, AlertDialog alertDialog) {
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
