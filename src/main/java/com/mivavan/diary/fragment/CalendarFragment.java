/*
 * Shows a month calendar pager as the header of the diary list and keeps the list, the activity
 * title and the calendar's per-day marks in step with the date the user picks. setupViews inflates
 * the pager layout, builds the calendar adapter and attaches it as a list header. Date changes
 * reload the list through showDiaryByMonth. Month changes retitle the activity and fetch per-day
 * entry counts on a background task. The options menu and populateData read and move the calendar
 * through the same adapter field, so setupViews must run before either.
 */
package com.mivavan.diary.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.mivavan.diary.R;
import com.mivavan.diary.activity.BaseActivity;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.model.DiaryItem;
import com.mivavan.diary.theme.ThemeManager;
import com.mivavan.diary.util.FabricHelper;
import com.mivavan.diary.util.Logging;
import com.mivavan.util.AsyncTaskCompat;
import com.wt.calendarcard.d;
import com.wt.calendarcard.OnCalendarCallback;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class CalendarFragment extends AbstractDiaryFragment {
    private ViewPager cardPager;
    d adapter;
    private MenuItem menuPre;
    private MenuItem menuNext;
    private MenuItem menuToday;

    @Override
    protected void setupViews(View v, ViewGroup container) {
        super.setupViews(v, container);

        // In landscape on a screen that is not large, the empty view is hidden and detached, so an
        // empty list shows nothing; otherwise it is shown whenever the list has no rows.
        if (isLandscape() && !getResources().getBoolean(R.bool.large_screen)) {
            v.findViewById(R.id.emptyView).setVisibility(View.GONE);
            mRecycleView.setEmptyView(null);
        } else {
            mRecycleView.setEmptyView(v.findViewById(R.id.emptyView));
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView;
        // Theme style 1 uses its own pager layout; every other style uses the default one, and
        // both get the theme's card background.
        if (ThemeManager.get().getStyle() == 1) {
            rootView = LayoutInflater.from(context).inflate(R.layout.include_calendar_view_pager_style_1, container,
                    false);
        } else {
            rootView = LayoutInflater.from(context).inflate(R.layout.include_calendar_view_pager, container,
                    false);
        }
        ThemeManager.get().applyCardBg(rootView);
        cardPager = (ViewPager) rootView.findViewById(R.id.calendar_pager);
        // cardPager must be assigned before this call, because the calendar adapter is built
        // around it.
        createCalendaPager(inflater, container);

        // The calendar goes in as a list header, so it scrolls together with the entries under it.
        mRecycleView.addHeaderView(rootView);
        // Without this flag onCreateOptionsMenu never runs and the menu item fields used in
        // onPrepareOptionsMenu stay null.
        setHasOptionsMenu(true);
    }

    private void createCalendaPager(LayoutInflater inflater, ViewGroup container) {
        Calendar c = Calendar.getInstance();

        adapter = new d(inflater, cardPager, c, container);
        cardPager.setAdapter(adapter);
        // The page-change listener is added only after this, so it is not told about this first
        // page; populateData loads the starting month explicitly instead.
        int p = 499;
        cardPager.setCurrentItem(p);

        // Date picks refill the list, and month changes go through onMonthChanged just like page
        // swipes do.
        adapter.a(new OnCalendarCallback() {

            @Override
            public void onSelectedDateChanged(Calendar date) {
                CalendarFragment.this.onDateChanged(date);
            }

            @Override
            public void onSelectedMonthChanged(Calendar date) {
                CalendarFragment.this.onMonthChanged(date);
            }
        });
        cardPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {
                // Every swipe to another page is handled as a month change, using the date that
                // the calendar adapter returns.
                if (adapter != null)
                    onMonthChanged(adapter.a());
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
        Logging.e("adapter %s", adapter.getCount());
    }

    @Override
    protected int getSpanCount() {
        return 1;
    }

    @Override
    protected View inflateRootLayout(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_calendar, container, false);
    }

    protected void onDateChanged(Calendar date) {
        showDiaryByMonth(date);
    }

    /**
     * The title and the adapter call run at once, while the count query runs off the main thread;
     * date is final so both the query and onPostExecute use the same month.
     */
    protected void onMonthChanged(final Calendar date) {
        setTitleActivity(date);
        adapter.f();
        new AsyncTaskCompat<Void, Void, HashMap<Integer, DiaryItem>>() {
            @Override
            protected HashMap<Integer, DiaryItem> doInBackground(
                    Void... params) {
                HashMap<Integer, DiaryItem> mapHighlight = null;
                // Any failure in the query is swallowed and leaves the map null, so onPostExecute
                // skips the update and the calendar keeps no new marks.
                try {
                    mapHighlight = DbHelper.getInstance(getActivity())
                            .getDiaryCountPerDay(mDiary.getId(), date);

                } catch (Throwable e) {
                }
                return mapHighlight;
            }

            protected void onPostExecute(
                    HashMap<Integer, DiaryItem> map) {
                super.onPostExecute(map);

                if (map != null) {
                    adapter.a(map, date);
                }
            }

            ;
        }.executeParalel();
    }

    private void setTitleActivity(Calendar date) {
        // The title is the abbreviated month name followed by a four-digit year, in the device's
        // default locale.
        String title = new SimpleDateFormat("MMM yyyy", Locale.getDefault())
                .format(date.getTime());
        ((BaseActivity) getActivity()).setTitle(title);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // This relies on onCreateOptionsMenu having run first to fill these fields; the three
        // items are made visible each time the menu is prepared.
        menuPre.setVisible(true);
        menuNext.setVisible(true);
        menuToday.setVisible(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_calender, menu);

        menuPre = menu.findItem(R.id.action_pre);
        menuNext = menu.findItem(R.id.action_next);
        menuToday = menu.findItem(R.id.action_today);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Whichever item was chosen, the call still falls through to super and returns its result.
        switch (item.getItemId()) {
            case R.id.action_pre:
                adapter.b();
                break;
            case R.id.action_next:
                adapter.c();
                break;
            case R.id.action_today:
                selectToday();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void selectToday() {
        Calendar s = Calendar.getInstance();
        // The current moment is passed to the calendar, and the list is then reloaded for it
        // directly.
        adapter.a(s);
        onDateChanged(s);
    }

    @Override
    protected void populateData(int setId) {
        // Any exception, including one from an adapter not yet built, is reported through
        // FabricHelper rather than crashing the fragment.
        try {
            onDateChanged(adapter.d());
            onMonthChanged(adapter.d());
            updateButtonNewItem();
        } catch (Throwable e) {
            FabricHelper.report(this, "populateData", e);
        }

    }

    @Override
    public int getLayoutIdAds() {
        return R.layout.item_admob_banner;
    }

    @Override
    protected void getNewDiaryItemBundle(
            Bundle bundle) {
        super.getNewDiaryItemBundle(bundle);
        // A new entry gets the calendar's current date as EXTRA_TS, in epoch milliseconds.
        bundle.putLong("EXTRA_TS", adapter.d().getTimeInMillis());
    }

}
