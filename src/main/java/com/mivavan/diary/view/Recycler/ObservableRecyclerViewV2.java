/*
 * Counts diary rows through DiaryCursorAdapter.getCountReal when that adapter is set, so the
 * inherited empty-view check works with the cursor adapter.
 */
package com.mivavan.diary.view.Recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.mivavan.diary.fragment.DiaryCursorAdapter;

/**
 * The observable list of the cursor-based timeline: empty while its cursor has no diary rows.
 */
public class ObservableRecyclerViewV2 extends ObservableRecyclerView {

    public ObservableRecyclerViewV2(Context context) {
        super(context);
    }

    public ObservableRecyclerViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableRecyclerViewV2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int countRows(RecyclerView.Adapter adapter) {
        if (adapter instanceof DiaryCursorAdapter)
            return ((DiaryCursorAdapter) adapter).getCountReal();
        // Other adapters fall back to the parent's counting.
        return super.countRows(adapter);
    }
}
