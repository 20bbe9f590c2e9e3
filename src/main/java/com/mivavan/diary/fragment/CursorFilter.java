/*
 * Filters a cursor-backed adapter: the query runs on the filter's background thread through the
 * client, and the resulting cursor replaces the client's current one.
 */
package com.mivavan.diary.fragment;

import android.database.Cursor;
import android.widget.Filter;

public class CursorFilter extends Filter {

    /**
     * Implemented by the adapter being filtered. runQueryOnBackgroundThread is called from
     * performFiltering on the filter's worker thread. getCursor and changeCursor are called from
     * publishResults.
     */
    public interface CursorFilterClient {
        CharSequence convertToString(Cursor cursor);

        Cursor runQueryOnBackgroundThread(CharSequence constraint);

        Cursor getCursor();

        void changeCursor(Cursor cursor);
    }

    private final CursorFilterClient mClient;

    public CursorFilter(CursorFilterClient client) {
        mClient = client;
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        // resultValue is cast to Cursor, so every item the client hands out must be a Cursor.
        return mClient.convertToString((Cursor) resultValue);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        Cursor cursor = mClient.runQueryOnBackgroundThread(constraint);
        FilterResults results = new FilterResults();
        // A null cursor from the query counts as 0 results and is passed on as null.
        results.count = cursor != null ? cursor.getCount() : 0;
        results.values = cursor;
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        Cursor cursor = (Cursor) results.values;
        // A null result keeps the current cursor, and changeCursor is never called with the cursor
        // already installed.
        if (cursor != null && cursor != mClient.getCursor()) {
            mClient.changeCursor(cursor);
        }
    }
}
