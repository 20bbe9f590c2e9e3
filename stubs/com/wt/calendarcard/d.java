// Stand-in for the calendar-card library's month pager adapter (shortened com.wt.calendarcard.d): 1000 month cards of 6x7 CardGridItem day cells, page 499 showing the starting month.
package com.wt.calendarcard;

import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class d extends PagerAdapter implements View.OnClickListener {

    private static final int COUNT = 1000;
    private static final int START_PAGE = 499;

    private final LayoutInflater mInflater;
    private final ViewPager mPager;
    /** Month number (year * 12 + month) shown on START_PAGE. */
    private final int mStartMonth;
    private final SparseArray<LinearLayout> mCards = new SparseArray<LinearLayout>();
    /** Marked days (day of month) per month number. */
    private final Map<Integer, Set<Integer>> mMarks = new HashMap<Integer, Set<Integer>>();
    private Calendar mSelected;
    private OnCalendarCallback mCallback;

    public d(LayoutInflater inflater, ViewPager pager, Calendar start, ViewGroup container) {
        mInflater = inflater;
        mPager = pager;
        mStartMonth = monthNumber(start);
        mSelected = (Calendar) start.clone();
    }

    public void a(OnCalendarCallback callback) {
        mCallback = callback;
    }

    /** The first day of the month on the current page. */
    public Calendar a() {
        return firstDay(mStartMonth + mPager.getCurrentItem() - START_PAGE);
    }

    /** Shows the previous month. */
    public void b() {
        mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
    }

    /** Shows the next month. */
    public void c() {
        mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
    }

    /** Selects a day and shows its month. */
    public void a(Calendar day) {
        mSelected = (Calendar) day.clone();
        mPager.setCurrentItem(START_PAGE + monthNumber(day) - mStartMonth, true);
        refresh();
    }

    /** The selected day. */
    public Calendar d() {
        return (Calendar) mSelected.clone();
    }

    /** Clears every day mark. */
    public void f() {
        mMarks.clear();
        refresh();
    }

    /** Marks the days (keys: day of month) of the month of the given date. */
    public void a(HashMap<Integer, ?> days, Calendar month) {
        mMarks.put(monthNumber(month), new HashSet<Integer>(days.keySet()));
        refresh();
    }

    @Override
    public int getCount() {
        return COUNT;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LinearLayout card = new LinearLayout(mInflater.getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        int firstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
        String[] names = new DateFormatSymbols().getShortWeekdays();
        for (int row = 0; row < 7; row++) {
            LinearLayout line = new LinearLayout(mInflater.getContext());
            for (int col = 0; col < 7; col++) {
                TextView cell = new TextView(mInflater.getContext());
                cell.setGravity(Gravity.CENTER);
                if (row == 0) {
                    cell.setText(names[(firstDayOfWeek - 1 + col) % 7 + 1]);
                } else {
                    cell.setOnClickListener(this);
                }
                line.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            card.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
        mCards.put(position, card);
        bind(position, card);
        container.addView(card);
        return card;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        mCards.remove(position);
    }

    /** A tap on a day of the card's month selects it. */
    @Override
    public void onClick(View v) {
        CardGridItem item = (CardGridItem) v.getTag();
        if (item == null || !item.isEnabled())
            return;
        mSelected = (Calendar) item.getDate().clone();
        refresh();
        if (mCallback != null)
            mCallback.onSelectedDateChanged(d());
    }

    private void refresh() {
        for (int i = 0; i < mCards.size(); i++)
            bind(mCards.keyAt(i), mCards.valueAt(i));
    }

    /** Fills the 6x7 day cells of a card: the month's days, with the neighbouring months' days greyed. */
    private void bind(int position, LinearLayout card) {
        int month = mStartMonth + position - START_PAGE;
        Set<Integer> marks = mMarks.get(month);
        Calendar day = firstDay(month);
        day.add(Calendar.DAY_OF_MONTH, -((day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7));
        for (int row = 1; row < 7; row++) {
            LinearLayout line = (LinearLayout) card.getChildAt(row);
            for (int col = 0; col < 7; col++) {
                boolean inMonth = monthNumber(day) == month;
                CardGridItem item = new CardGridItem(day.get(Calendar.DAY_OF_MONTH))
                        .setDate((Calendar) day.clone())
                        .setEnabled(inMonth)
                        .setHasData(inMonth && marks != null && marks.contains(day.get(Calendar.DAY_OF_MONTH)));
                TextView cell = (TextView) line.getChildAt(col);
                cell.setTag(item);
                cell.setText(String.valueOf(item.getDayOfMonth()));
                cell.setAlpha(item.isEnabled() ? 1f : 0.35f);
                cell.setTypeface(null, item.hasData() ? Typeface.BOLD : Typeface.NORMAL);
                cell.setTextColor(item.hasData() ? 0xFFE91E63 : 0xFF424242);
                boolean selected = inMonth && day.get(Calendar.YEAR) == mSelected.get(Calendar.YEAR)
                        && day.get(Calendar.DAY_OF_YEAR) == mSelected.get(Calendar.DAY_OF_YEAR);
                cell.setBackgroundColor(selected ? 0x403F51B5 : 0);
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
    }

    private static int monthNumber(Calendar c) {
        return c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH);
    }

    private static Calendar firstDay(int monthNumber) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(monthNumber / 12, monthNumber % 12, 1);
        return c;
    }
}
