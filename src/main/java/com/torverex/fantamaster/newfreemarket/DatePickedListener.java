/*
 * Handles the date picked in the session sheet by opening a 24-hour time picker, styled like the
 * app's other pickers, so that date and time are chosen in two steps. TimePickedListener reads the
 * fields kept here and combines them with the picked time before calling the activity's
 * setSelectedDate.
 */
package com.torverex.fantamaster.newfreemarket;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.DatePicker;
import android.widget.TextView;

import com.torverex.fantamaster.R;

class DatePickedListener implements DatePickerDialog.OnDateSetListener {
    final NewLeagueFreeTransfersLimitsActivity activity;
    final boolean isStart;
    final TextView dateText;
    final TextView timeText;
    final int hour;
    final int minute;

    DatePickedListener(NewLeagueFreeTransfersLimitsActivity activity, boolean isStart, TextView dateText, TextView timeText, int hour, int minute) {
        this.activity = activity;
        this.isStart = isStart;
        this.dateText = dateText;
        this.timeText = timeText;
        this.hour = hour;
        this.minute = minute;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        // The hour and minute given at construction preset the time picker. The picked year, month
        // and day travel on to TimePickedListener.
        final TimePickerDialog timePicker = new TimePickerDialog(activity,
                R.style.MyDatePickerStyle,
                new TimePickedListener(this, year, month, dayOfMonth),
                hour,
                minute,
                true);
        // Button colours can only be set once the dialog has created its buttons, which is why
        // they are set in an OnShowListener.
        timePicker.setOnShowListener(new PickerButtonColorListener(this, timePicker));
        timePicker.show();
    }
}
