/*
 * Combines the date carried over from DatePickerListener with the picked time into "dd/MM/yyyy
 * HH:mm" text in Rome time, then stores it in the activity's startDate or endDate, depending on
 * the start flag, and shows it in the matching view.
 */
package com.torverex.fantamaster;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

class TimePickerListener implements TimePickerDialog.OnTimeSetListener {

    final DatePickerListener datePickerListener;
    final int year;
    final int month;
    final int day;

    TimePickerListener(DatePickerListener datePickerListener, int year, int month, int day) {
        this.datePickerListener = datePickerListener;
        this.year = year;
        this.month = month;
        this.day = day;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        // Starts from the current Rome time and overwrites year through minute; seconds are left
        // as they were, but the format drops them. DatePicker months are zero-based like
        // Calendar.MONTH, so the month passes through unchanged.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Rome"));
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        // minutes are rounded down to a multiple of 5
        cal.set(Calendar.MINUTE, minute - minute%5);
        // For example, a pick of 14:37 is stored as 14:35 and 14:04 as 14:00; the formatter uses
        // the calendar's zone, so the text shows the time as entered.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY);
        dateFormatter.setTimeZone(cal.getTimeZone());
        if (datePickerListener.isStart) {
            datePickerListener.activity.startDate = dateFormatter.format(cal.getTime());
            datePickerListener.activity.startDateView.setText(datePickerListener.activity.startDate);
        } else {
            datePickerListener.activity.endDate = dateFormatter.format(cal.getTime());
            datePickerListener.activity.endDateView.setText(datePickerListener.activity.endDate);
        }
    }
}
