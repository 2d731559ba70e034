/*
 * Sets the text colors of a TimePickerDialog's positive, negative and neutral buttons when it is
 * shown, matching the styling showDatePicker gives the date picker. It runs on show because the
 * dialog's buttons are not available before then; any absent button is skipped, and any exception
 * is swallowed, so styling cannot stop the time picker from working.
 */
package com.torverex.fantamaster;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.TextView;

class TimeDialogShowListener implements DialogInterface.OnShowListener {

    final DatePickerListener datePickerListener;
    final TimePickerDialog dialog;

    TimeDialogShowListener(DatePickerListener datePickerListener, TimePickerDialog dialog) {
        this.datePickerListener = datePickerListener;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface d) {
        try {
            TextView btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            TextView btnNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            TextView btnNeutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

            if (btnPositive != null) {
                btnPositive.setTextColor(Color.parseColor("#090c65"));
            }
            if (btnNegative != null) {
                btnNegative.setTextColor(Color.parseColor("#FF0040"));
            }
            if (btnNeutral != null) {
                btnNeutral.setTextColor(Color.parseColor("#090c65"));
            }
        } catch (Exception e) { }
    }
}
