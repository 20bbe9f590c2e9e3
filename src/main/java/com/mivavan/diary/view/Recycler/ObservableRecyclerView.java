package com.mivavan.diary.view.Recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.mivavan.diary.fragment.DiaryAdapter;

/**
 * The observable list of the timeline-style screens, with an empty view (shown while the adapter
 * has no diary rows) and a header view handed to the DiaryAdapter, also when it is set later.
 */
public class ObservableRecyclerView extends com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView {
    private View mEmptyView;
    private View mHeaderView;

    private final AdapterDataObserver mObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public ObservableRecyclerView(Context context) {
        super(context);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        RecyclerView.Adapter old = getAdapter();
        if (old != null)
            old.unregisterAdapterDataObserver(mObserver);
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
            attachHeader(adapter);
        }
        updateEmptyView();
    }

    /** The view to show instead while there are no rows; null for none. */
    public void setEmptyView(View emptyView) {
        if (mEmptyView != null && mEmptyView != emptyView)
            mEmptyView.setVisibility(View.GONE);
        mEmptyView = emptyView;
        updateEmptyView();
    }

    /** A view shown above the rows; null for none. */
    public void addHeaderView(View headerView) {
        mHeaderView = headerView;
        if (getAdapter() != null)
            attachHeader(getAdapter());
    }

    protected void attachHeader(RecyclerView.Adapter adapter) {
        if (adapter instanceof DiaryAdapter)
            ((DiaryAdapter) adapter).addHeaderView(mHeaderView);
    }

    /** Rows that are diary entries (not the header or an ad). */
    protected int countRows(RecyclerView.Adapter adapter) {
        if (adapter instanceof DiaryAdapter)
            return ((DiaryAdapter) adapter).getCountReal();
        return adapter.getItemCount();
    }

    protected void updateEmptyView() {
        if (mEmptyView == null)
            return;
        RecyclerView.Adapter adapter = getAdapter();
        boolean empty = adapter == null || countRows(adapter) == 0;
        mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }
}
