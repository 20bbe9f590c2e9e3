/*
 * Binds a database Cursor to a RecyclerView and keeps track of whether its rows can be read.
 * Observers registered on the current cursor flip the validity flag and notify the view, and
 * swapCursor moves them whenever the cursor is replaced. CursorFilter calls back into
 * runQueryOnBackgroundThread to get a filtered cursor. onBindViewHolder turns an adapter position
 * into a cursor row, skipping the ad slot, and hands the row to a subclass's three-argument
 * onBindViewHolder.
 */
package com.mivavan.diary.fragment;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

import com.mivavan.diary.core.model.Diary;
import com.mivavan.diary.util.Logging;

public abstract class CursorRecyclerViewAdapter extends
        DiaryAdapterBase implements
        Filterable, CursorFilter.CursorFilterClient {

    /**
     * Subclasses read rows from this directly; it may be null when no data has been supplied.
     */
    protected Cursor mCursor;

    /**
     * True only while a non-null cursor is set and has not been invalidated; binding throws when
     * it is false.
     */
    private boolean mDataValid;

    /**
     * Column index of "_id" in the current cursor, or -1 when there is no cursor.
     */
    private int mRowIdColumn;

    private ChangeObserver mChangeObserver;

    private DataSetObserver mDataSetObserver;

    protected CursorFilter mCursorFilter;

    private FilterQueryProvider mFilterQueryProvider;

    /**
     * Constructor. Registers the adapter's observers on the cursor if one is given.
     *
     * @param c       The cursor from which to get the data.
     */
    public CursorRecyclerViewAdapter(Context context, Diary diary,
                                     Cursor c) {
        super(context, diary);
        final boolean cursorPresent = c != null;
        mCursor = c;
        mDataValid = cursorPresent;
        // The constructor uses getColumnIndex, which gives -1 for a missing "_id", while
        // swapCursor uses getColumnIndexOrThrow and fails in that case.
        mRowIdColumn = cursorPresent ? mCursor.getColumnIndex("_id") : -1;
        mDataSetObserver = new NotifyingDataSetObserver();
        mChangeObserver = new ChangeObserver();
        if (cursorPresent) {
            mCursor.registerContentObserver(mChangeObserver);
            mCursor.registerDataSetObserver(mDataSetObserver);
        }
    }

    /**
     * Returns the cursor.
     *
     * @return the cursor.
     */
    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * @see Filterable#getFilter()
     */
    public Filter getFilter() {
        // Created lazily on first request, then the same filter instance is returned on every
        // later call.
        if (mCursorFilter == null) {
            mCursorFilter = new CursorFilter(this);
        }
        return mCursorFilter;
    }

    /**
     * Runs the filter query provider if one is set, otherwise returns the current cursor.
     */
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // With no provider set, filtering hands back the current cursor unchanged.
        if (mFilterQueryProvider != null) {
            return mFilterQueryProvider.runQuery(constraint);
        }

        return mCursor;
    }

    public long getItemId(int position) {
        // Returns 0 when there is no valid cursor or the position is past its end; the position is
        // used as the cursor row with no shift for the ad slot.
        if (mDataValid && mCursor != null) {
            if (mCursor.moveToPosition(position)) {
                return mCursor.getLong(mRowIdColumn);
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        // Rows after the ad slot move up by one; for example, with postion_ads 3, position 5 reads
        // cursor row 4, and positions up to 3 keep their own row.
        if (adsView != null) {
            if (postion_ads < position) {
                position--;
            }
        }
        // The move must succeed only when there is no ad view; with an ad view a failed move does
        // not throw and binding goes on.
        if (!mCursor.moveToPosition(position) && adsView == null) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        onBindViewHolder(holder, mCursor, position);
    }

    public abstract void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor, int position);


    /**
     * Called when the {@link ContentObserver} on the cursor receives a change
     * notification.
     *
     * @see ContentObserver#onChange(boolean)
     */
    protected abstract void onContentChanged();

    public void changeCursor(Cursor cursor) {
        // The old cursor is closed only when a different cursor was swapped in, because swapCursor
        // returns null for the same instance.
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    /**
     * Swap in a new Cursor, returning the old Cursor. Unlike
     * {@link #changeCursor(Cursor)}, the returned old Cursor is <em>not</em>
     * closed.
     *
     * @param newCursor The new cursor to be used.
     * @return Returns the previously set Cursor, or null if there was not one.
     * If the given new Cursor is the same instance is the previously set
     * Cursor, null is also returned.
     */
    public Cursor swapCursor(Cursor newCursor) {
        // Passing the cursor that is already set changes nothing and sends no notification.
        if (newCursor == mCursor) {
            return null;
        }
        Cursor oldCursor = mCursor;
        // Observers leave the old cursor, so only the current cursor can change mDataValid or
        // trigger refreshes.
        if (oldCursor != null) {
            if (mDataSetObserver != null) {
                oldCursor.unregisterDataSetObserver(mDataSetObserver);
            }
            if (mChangeObserver != null) {
                oldCursor.unregisterContentObserver(mChangeObserver);
            }
        }
        mCursor = newCursor;
        if (newCursor != null) {
            if (mDataSetObserver != null) {
                newCursor.registerDataSetObserver(mDataSetObserver);
            }
            if (mChangeObserver != null) {
                newCursor.registerContentObserver(mChangeObserver);
            }
            // If the new cursor has no "_id" column this throws, and by then mCursor has already
            // been replaced and the observers registered on it.
            mRowIdColumn = newCursor.getColumnIndexOrThrow("_id");
            mDataValid = true;
            // notify the observers about the new cursor
            notifyDataSetChanged();
        } else {
            mRowIdColumn = -1;
            mDataValid = false;
            // notify the observers about the lack of a data set
            notifyDataSetChanged();
        }
        return oldCursor;
    }

    public void setFilterQueryProvider(FilterQueryProvider filterQueryProvider) {
        mFilterQueryProvider = filterQueryProvider;
    }

    // Stable ids are always enabled, whatever the caller asks for.
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(true);
    }

    /**
     * <p>The CursorAdapter's ContentObserver.</p>
     */
    private class ChangeObserver extends ContentObserver {
        public ChangeObserver() {
            // The Handler takes the looper of the thread that builds the adapter, so onChange runs
            // on that thread, and building one needs a thread that has a Looper.
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Returning true means changes the app makes through its own observer are delivered
            // here as well.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            // A content change only calls the subclass hook; it does not requery or touch
            // mDataValid.
            onContentChanged();
        }
    }

    /**
     * <p>The CursorAdapter's DataSetObserver.</p>
     */
    private class NotifyingDataSetObserver extends DataSetObserver {

        public void onChanged() {
            super.onChanged();
            // A requery or refresh of the cursor marks the data readable again and redraws every
            // row.
            mDataValid = true;
            notifyDataSetChanged();
            Logging.e("cursor_change");

        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            // An invalidated cursor makes binding throw until a new cursor is swapped in or the
            // cursor reports a change.
            mDataValid = false;
            notifyDataSetChanged();
            Logging.e("onInvalidated");
        }
    }
}
