/*
 * Builds the final instant from the date carried by DatePickedListener and the time just picked,
 * both read in the Europe/Rome zone. It then hands the instant to the activity's setSelectedDate
 * along with that listener's start/end flag and text views.
 */
package com.torverex.fantamaster.newfreemarket;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.TimeZone;

class TimePickedListener implements TimePickerDialog.OnTimeSetListener {
    final DatePickedListener owner;
    final int year;
    final int month;
    final int day;

    TimePickedListener(DatePickedListener owner, int year, int month, int day) {
        this.owner = owner;
        this.year = year;
        this.month = month;
        this.day = day;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        // Starting from the current Rome time and overwriting fields leaves the seconds from now.
        // setSelectedDate's HH:mm pattern drops them anyway.
        Calendar calendarSelected = Calendar.getInstance(TimeZone.getTimeZone("Europe/Rome"));
        calendarSelected.set(Calendar.YEAR, year);
        calendarSelected.set(Calendar.MONTH, month);
        calendarSelected.set(Calendar.DAY_OF_MONTH, day);
        calendarSelected.set(Calendar.HOUR_OF_DAY, hourOfDay);
        // Rounds the minutes down to a multiple of 5
        calendarSelected.set(Calendar.MINUTE, minute - (minute % 5));
        // A picked 14:37 arrives here as 14:35 and is written to startDate or endDate according to
        // owner.isStart.
        owner.activity.setSelectedDate(owner.isStart, calendarSelected.getTime(), owner.dateText, owner.timeText);
    }
}
