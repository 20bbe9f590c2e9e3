/*
 * Holds one cell of a calendar grid: its day number, an optional Calendar date, and enabled and
 * has-data flags. Every setter returns the item, so calls can be chained.
 */
package com.wt.calendarcard;

import java.util.Calendar;

/**
 * Data and flags for a calendar grid item.
 */
public class CardGridItem {
    private Calendar date;
    private boolean enabled = false;
    private Integer dayOfMonth;
    private boolean hasData = false;

    /**
     * Only the day number is set here, so getDate returns null until setDate is called, and both
     * flags start false.
     */
    public CardGridItem(Integer dayOfMonth) {
        this.setDayOfMonth(dayOfMonth);
    }

    public Calendar getDate() {
        return date;
    }

    public Integer getDayOfMonth() {
        return dayOfMonth;
    }

    public boolean hasData() {
        return hasData;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public CardGridItem setDate(Calendar date) {
        this.date = date;
        return this;
    }

    public CardGridItem setDayOfMonth(Integer dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
        return this;
    }

    public CardGridItem setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public CardGridItem setHasData(boolean hasData) {
        this.hasData = hasData;
        return this;
    }
}
