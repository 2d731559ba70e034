/*
 * Opens a cancelable two-item picker ("Offri", "Chiedi") when the cash selector is tapped.
 * OfferTypeChosenListener receives this object and writes the choice back onto the stored button.
 * DialogButtonColorListener, also given this object, recolors the dialog buttons when the dialog
 * shows.
 */
package com.torverex.fantamaster;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

final class OfferTypeClickListener implements View.OnClickListener {
    final LeagueNewExchangeProposalActivity activity;
    final Button button;

    OfferTypeClickListener(LeagueNewExchangeProposalActivity activity, Button button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setItems(new CharSequence[]{"Offri", "Chiedi"}, new OfferTypeChosenListener(this))
                .setCancelable(true)
                .create();
        // This constructor leaves the color listener's owner null, which selects its fixed-color
        // scheme.
        dialog.setOnShowListener(new DialogButtonColorListener(this, dialog));
        dialog.show();
    }
}
