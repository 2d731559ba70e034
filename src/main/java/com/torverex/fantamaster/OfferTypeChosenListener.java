/*
 * Applies the option chosen in the offer-type picker to the stored button. Index 0 gives "Offri"
 * with a green background and colorPrimary text, and any other index gives "Chiedi" with a red
 * background and white text. The send action later reads this text to sign the cash amount.
 */
package com.torverex.fantamaster;

import android.content.DialogInterface;

import androidx.core.content.ContextCompat;

final class OfferTypeChosenListener implements DialogInterface.OnClickListener {
    final OfferTypeClickListener clickListener;

    OfferTypeChosenListener(OfferTypeClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Only index 0 is tested, so the second option and any unexpected index all select
        // "Chiedi".
        clickListener.button.setText(which == 0 ? "Offri" : "Chiedi");
        clickListener.button.setBackgroundResource(which == 0 ? R.drawable.green_button_background : R.drawable.red_button_background);
        clickListener.button.setTextColor(ContextCompat.getColor(clickListener.activity, which == 0 ? R.color.colorPrimary : R.color.white));
    }
}
