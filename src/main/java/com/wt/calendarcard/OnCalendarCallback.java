/*
 * Declares callbacks that receive a Calendar when the selected date or selected month changes.
 */
package com.wt.calendarcard;

import java.util.Calendar;

/**
 * Callback for selected date and month changes.
 */
public interface OnCalendarCallback {
    void onSelectedDateChanged(Calendar date);
    void onSelectedMonthChanged(Calendar date);
}
