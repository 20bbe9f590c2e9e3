/*
 * Stacks a spinner-style DatePicker above a TimePicker in a vertical layout. setTime splits a
 * millisecond time into the pickers' fields, and getDateTimeMillis rebuilds one from them, both
 * through the default-zone Calendar.
 */
package com.mivavan.diary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * A date picker above a time picker, read and set as one time in milliseconds.
 */
public class DateTimePicker extends LinearLayout {
    private final DatePicker mDatePicker;
    private final TimePicker mTimePicker;

    public DateTimePicker(Context context) {
        this(context, null);
    }

    public DateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mDatePicker = new DatePicker(context);
        // Hides the calendar so only the date spinners show.
        mDatePicker.setCalendarViewShown(false);
        mTimePicker = new TimePicker(context);
        addView(mDatePicker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(mTimePicker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Opens on the current date and time.
        setTime(System.currentTimeMillis());
    }

    public void setIs24HourView(boolean is24Hour) {
        mTimePicker.setIs24HourView(is24Hour);
    }

    public void setTime(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        // Calendar months are zero-based, matching the DatePicker's month argument.
        mDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // The hour is given in 0–23 form whatever the display mode.
        mTimePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setCurrentMinute(c.get(Calendar.MINUTE));
    }

    /** The picked date and time (seconds 0). */
    public long getDateTimeMillis() {
        Calendar c = Calendar.getInstance();
        // Clearing drops the milliseconds and any other fields that getInstance filled from the
        // current moment, so the result has zero seconds and milliseconds.
        c.clear();
        c.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(),
                mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute(), 0);
        return c.getTimeInMillis();
    }
}
