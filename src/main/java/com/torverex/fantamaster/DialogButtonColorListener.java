package com.torverex.fantamaster;

import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * Colours the dialog's positive, negative and neutral buttons once it is shown. getButton returns
 * null before the dialog is created.
 */
final class DialogButtonColorListener implements DialogInterface.OnShowListener {
    final OfferTypeClickListener clickListener;
    final AlertDialog dialog;

    DialogButtonColorListener(OfferTypeClickListener clickListener, AlertDialog dialog) {
        this.clickListener = clickListener;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        try {
            // The stored AlertDialog is used rather than the parameter because getButton is only
            // on AlertDialog. Buttons the dialog lacks come back null and are skipped, and any
            // failure is ignored.
            TextView positiveButton = (TextView) this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            TextView negativeButton = (TextView) this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            TextView neutralButton = (TextView) this.dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (positiveButton != null) {
                positiveButton.setTextColor(Color.parseColor("#090c65"));
            }
            if (negativeButton != null) {
                negativeButton.setTextColor(Color.parseColor("#FF0040"));
            }
            if (neutralButton != null) {
                neutralButton.setTextColor(Color.parseColor("#090c65"));
            }
        } catch (Exception ignored) {
        }
    }
}
