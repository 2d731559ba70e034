/*
 * Styles the custom team name dialog when it appears, colouring the confirm button with the
 * primary colour and the cancel button in red.
 */
package com.torverex.fantamaster;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

class TeamNameDialogColorListener implements DialogInterface.OnShowListener {
    final TeamItemClickListener owner;
    final AlertDialog dialog;

    TeamNameDialogColorListener(TeamItemClickListener owner, AlertDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        try {
            // The buttons are read in onShow, once the dialog has them. Each missing button is
            // skipped, and any other error leaves the default colours.
            TextView positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            TextView negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (positiveButton != null) positiveButton.setTextColor(ContextCompat.getColor(owner.owner.activity, R.color.colorPrimary));
            if (negativeButton != null) negativeButton.setTextColor(ContextCompat.getColor(owner.owner.activity, R.color.red));
        } catch (Exception exc) {
            // Nothing to do
        }
    }
}
