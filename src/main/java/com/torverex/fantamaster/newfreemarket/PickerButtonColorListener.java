/*
 * Recolours the positive, negative and neutral buttons of a time picker once it is shown, matching
 * how the activity styles its date picker and its delete-confirmation dialog.
 */
package com.torverex.fantamaster.newfreemarket;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.TextView;

class PickerButtonColorListener implements DialogInterface.OnShowListener {
    final DatePickedListener owner;
    final TimePickerDialog dialog;

    PickerButtonColorListener(DatePickedListener owner, TimePickerDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onShow(final DialogInterface dialogInterface) {
        // The buttons are fetched in onShow because the dialog creates them only when shown. Each
        // is null-checked because a dialog may lack one, and any exception leaves the default
        // colours in place.
        try {
            TextView buttonPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            TextView buttonNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            TextView buttonNeutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            if (buttonPositive != null) {
                buttonPositive.setTextColor(Color.parseColor("#090c65"));
            }
            if (buttonNegative != null) {
                buttonNegative.setTextColor(Color.parseColor("#FF0040"));
            }
            if (buttonNeutral != null) {
                buttonNeutral.setTextColor(Color.parseColor("#090c65"));
            }
        } catch (Exception e) {

        }
    }
}
