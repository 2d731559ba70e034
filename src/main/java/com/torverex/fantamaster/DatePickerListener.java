/*
 * Receives the date picked in the dialog opened by showDatePicker and goes straight on to a
 * 24-hour time picker, preset to the hour and minute captured there. It carries the activity and
 * the start flag forward, so TimePickerListener knows which field to fill.
 */
package com.torverex.fantamaster;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.DatePicker;

class DatePickerListener implements DatePickerDialog.OnDateSetListener {

    final LeagueFreeTransfersLimitsActivity activity;
    final boolean isStart;
    final int hour;
    final int minute;

    DatePickerListener(LeagueFreeTransfersLimitsActivity activity, boolean start, int hour, int minute) {
        this.activity = activity;
        this.isStart = start;
        this.hour = hour;
        this.minute = minute;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        TimePickerDialog dialog = new TimePickerDialog(activity, R.style.MyDatePickerStyle, new TimePickerListener(this, year, month, day), hour, minute, true);
        dialog.setOnShowListener(new TimeDialogShowListener(this, dialog));
        dialog.show();
    }
}
