package com.torverex.fantamaster;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

/**
 * Colours the confirm and cancel buttons of the custom competition dialog.
 */
class DialogButtonColorListener implements DialogInterface.OnShowListener {
    final CompetitionItemClickListener owner;
    final AlertDialog dialog;

    DialogButtonColorListener(CompetitionItemClickListener owner, AlertDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Runs on show because getButton returns null before the dialog is shown; the null checks
        // cover a missing button.
        try {
            TextView p = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            TextView n = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (p != null) p.setTextColor(ContextCompat.getColor(owner.owner.activity, R.color.colorPrimary));
            if (n != null) n.setTextColor(ContextCompat.getColor(owner.owner.activity, R.color.red));
        } catch (Exception exc) {
            // Nothing to do
        }
    }
}
