/*
 * Shows one diary's entries in a list, with a search box in the action bar and a pull-to-refresh
 * that syncs the diary. Each query goes through setQueryText, which stores textQuery, refilters
 * the adapter and re-checks whether refresh is allowed. updateStateRefresh combines scroll
 * position, action mode, login and an empty query, so refresh is only available at the top of an
 * unfiltered list. When a sync completes, the spinner stops and either a reload broadcast is sent
 * or the empty text is updated. Menu actions hand the current diary to the main activity.
 */
package com.mivavan.diary.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.Toast;

import com.mivavan.diary.R;
import com.mivavan.diary.activity.IntroActivity;
import com.mivavan.diary.util.FabricHelper;
import com.mivavan.diary.util.ThemeUtil;

public class DiaryFragmentV2 extends AbstractDiaryFragmentV2 implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout mSwipeLayout;

    /**
     * Last offset passed to updateScrollY; updateStateRefresh requires it to be at most -abHeight,
     * and setupViews sets it to exactly that at the start.
     */
    private int scrollY;

    @Override
    protected View inflateRootLayout(LayoutInflater inflater, ViewGroup container) {
        // On any inflation failure the error is reported, a toast is shown and the host activity
        // is finished; null is then returned as the view.
        try {
            return inflater.inflate(R.layout.fragment_diary_v2, container, false);
        } catch (Throwable e) {
            FabricHelper.report(this, "inflater error", e);
            Toast.makeText(getMainActivity(), R.string.error_try_again, Toast.LENGTH_SHORT).show();
            getMainActivity().finish();
        }
        return null;
    }

    private MenuItem searchItem;
    private SearchView mSearchView;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        try {
            inflater.inflate(R.menu.menu_diary_fragment, menu);

            searchItem = menu.findItem(R.id.action_search);
            if (searchItem != null) {
                mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
                if (mSearchView != null) {
                    mSearchView.setQueryHint(getString(R.string.search));

                    // Recolours the query field's text and hint; if the field is absent, the
                    // resulting exception lands in the catch below, which reports it and still
                    // lets super run.
                    EditText editText = (EditText) mSearchView.findViewById(R.id.search_src_text);
                    editText.setTextColor(getResources().getColor(R.color.text_secondary_invert));
                    editText.setHintTextColor(getResources().getColor(R.color.text_hint_invert));

                    ImageView closeButton = (ImageView) mSearchView.findViewById(R.id.search_close_btn);
                    if (closeButton != null) {
                        closeButton.setImageResource(R.drawable.icon_close);
                    }

                    mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(String s) {
                            // Every keystroke refilters immediately; returning false leaves
                            // default handling to SearchView, and submit does nothing extra.
                            setQueryText(s);
                            return false;
                        }
                    });
                }
            }
            // Clears any earlier query whenever the menu is rebuilt, so the list starts unfiltered
            // and the empty text shows the non-search message.
            setQueryText("");

        } catch (Throwable e) {
            FabricHelper.report(this, "Error when inflate menu", e);
        }
        super.onCreateOptionsMenu(menu, inflater);

    }

    /**
     * Stores the query and, if the adapter exists, passes it to the adapter, installs a provider
     * and starts a filter pass. textQuery must be set before updateStateRefresh runs, because that
     * method reads it. A null query counts as empty, both for the refresh gate and for the
     * empty-view message.
     */
    public void setQueryText(final String queryText) {
        textQuery = queryText;
        if (mAdapterDiaryItem != null) {
            mAdapterDiaryItem.setTextQuery(queryText);
            mAdapterDiaryItem.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    // The provider ignores the constraint argument; it queries the current diary's
                    // id with the queryText captured when the provider was installed.
                    return mDb.getDiaryItemsCursor(mDiary.getId(), queryText);
                }
            });
            mAdapterDiaryItem.getFilter().filter(queryText);
        }

        updateStateRefresh(TextUtils.isEmpty(queryText));

        if (mTextEmpty != null) {
            if (TextUtils.isEmpty(queryText)) {
                mTextEmpty.setText(R.string.empty_diary_item);
            } else {
                mTextEmpty.setText(R.string.empty_diary_item_search);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handled items still fall through to the superclass, whose return value is used for every
        // item.
        switch (item.getItemId()) {
            case R.id.action_intro:
                startActivity(new Intent(getActivity(), IntroActivity.class));
                break;
            case R.id.action_edit:
                getMainActivity().editDiary(mDiary);
                break;
            case R.id.action_delete:
                getMainActivity().deleteDiaryDialog(mDiary);
                break;
            case R.id.action_share:
                getMainActivity().shareDiary();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (mAdapterDiaryItem != null) {
            mAdapterDiaryItem.cancelPicasso();
        }
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        try {
            // Intro is hidden and share is shown; if either item is missing, findItem returns null
            // and the resulting exception is swallowed, so super still runs.
            menu.findItem(R.id.action_intro).setVisible(false);
            menu.findItem(R.id.action_share).setVisible(true);
        } catch (Throwable e) {

        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRefresh() {
        // A pull-down starts a sync; the spinner keeps turning until syncDiaryDone clears it.
        syncDiary();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets any query left over from before the pause, which reapplies the unfiltered cursor
        // and the default empty text.
        setQueryText("");
    }

    @Override
    protected void refreshEmptyView(boolean haveItem) {
        if (haveItem) {
            mTextEmpty.setVisibility(View.GONE);
        } else {
            mTextEmpty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setupViews(View rootView, ViewGroup container) {
        super.setupViews(rootView, container);
        mRecycleView.addHeaderView(null);
        mRecycleView.setEmptyView(rootView.findViewById(R.id.emptyTextView));

        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeColors(ThemeUtil.getColor(context, R.attr.diaryColorMain));
        // Place the refresh indicator below the action bar
        mSwipeLayout.setProgressViewOffset(false, abHeight, abHeight + 50);

        setHasOptionsMenu(true);
        // Starts in the top position, so the scroll condition in updateStateRefresh passes before
        // any scroll is reported.
        updateScrollY(-abHeight);
    }

    @Override
    protected void syncDiaryDone(int totalChanges) {
        super.syncDiaryDone(totalChanges);

        // With no changes, a broadcast asks listeners to reload the items; otherwise the count
        // goes to setEmptyText. The spinner is stopped in both cases.
        if (totalChanges == 0) {
            context.sendBroadcast(new Intent("load_data_diary_item"));
        } else {
            setEmptyText(totalChanges);
        }
        mSwipeLayout.setRefreshing(false);
    }

    @Override
    protected void updateScrollY(int scrollY) {
        this.scrollY = scrollY;
        // At or above the threshold counts as top: with abHeight 56, a scrollY of -56 keeps
        // refresh possible, while -20 disables it.
        updateStateRefresh(scrollY <= -abHeight);
    }

    @Override
    protected void updateStateRefresh(boolean enabled) {
        try {
            // The caller's flag is only one input: refresh also needs no action mode, a logged-in
            // configuration, the top scroll position and an empty query. setEnabled is called only
            // when the value changes. Any exception, such as a null layout before setupViews, is
            // swallowed, and super still receives the combined value.
            enabled = enabled && mActionMode == null && mConf.isLogin()
                    && scrollY <= -abHeight
                    && TextUtils.isEmpty(textQuery);
            if (mSwipeLayout.isEnabled() != enabled) {
                mSwipeLayout.setEnabled(enabled);
            }
        } catch (Throwable e) {

        }

        super.updateStateRefresh(enabled);
    }
}
