/*
 * Recolors the buttons of an AlertDialog when it is shown, and the constructor used picks the
 * color scheme. When it is built with a CompetitionItemClickListener, the positive and negative
 * buttons take the colorPrimary and red resources, resolved against owner.owner.activity. When it
 * is built with an OfferTypeClickListener, the positive, negative and neutral buttons get fixed
 * hex colors. Any exception during coloring is swallowed, so a failure leaves the default button
 * colors.
 */
package com.torverex.fantamaster;

import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

/**
 * Each constructor sets exactly one of clickListener and owner and leaves the other null, and
 * onShow relies on that to choose the path.
 */
final class DialogButtonColorListener implements DialogInterface.OnShowListener {
    final OfferTypeClickListener clickListener;
    final AlertDialog dialog;
    final CompetitionItemClickListener owner;

    DialogButtonColorListener(OfferTypeClickListener clickListener, AlertDialog dialog) {
        this.clickListener = clickListener;
        this.dialog = dialog;
        this.owner = null;
    }

    DialogButtonColorListener(CompetitionItemClickListener owner, AlertDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
        this.clickListener = null;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // A non-null owner means the competition constructor was used, so the resource-based
        // scheme applies and the fixed colors below are skipped.
        if (owner != null) {
            colorCompetitionButtons();
            return;
        }
        try {
            // The dialog's own field is used rather than the onShow parameter, because getButton
            // is only available on AlertDialog.
            TextView positiveButton = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            TextView negativeButton = this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            TextView neutralButton = this.dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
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

    /**
     * Both colors are resolved through owner.owner.activity, so that chain must be reachable when
     * the dialog shows; a failure there lands in the catch and the buttons keep their defaults.
     */
    private void colorCompetitionButtons() {
        try {
            TextView confirmButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            TextView cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (confirmButton != null) confirmButton.setTextColor(ContextCompat.getColor(owner.owner.activity, R.color.colorPrimary));
            if (cancelButton != null) cancelButton.setTextColor(ContextCompat.getColor(owner.owner.activity, R.color.red));
        } catch (Exception exc) {
            // Nothing to do
        }
    }
}
