/*
 * Shows diary entries read from a database cursor, building a DiaryItem from each row when the row
 * is bound. Binding the last row asks the callback for more, but only when no text query is
 * active. The checked list is matched by entry id, and updateAds keeps the ad row inside the
 * current row count.
 */
package com.mivavan.diary.fragment;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivavan.diary.core.model.Diary;
import com.mivavan.diary.core.model.DiaryItem;
import com.mivavan.diary.util.Logging;

public class DiaryCursorAdapter extends CursorRecyclerViewAdapter implements
        View.OnClickListener, View.OnLongClickListener {

    public DiaryCursorAdapter(Context context, Diary diary, Cursor c) {
        super(context, diary, c);
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // A null cursor gives an empty string; otherwise this is the cursor's own toString text.
        return cursor == null ? "" : cursor.toString();
    }

    private DiaryItem getItem(final Cursor data) {
        // Columns are looked up by name on each call, so the cursor need not follow a fixed column
        // order.
        DiaryItem item = new DiaryItem();

        // If a column is missing or a read fails, the error is printed and a partly filled item is
        // returned, holding only the fields set before the failure.
        try {
            int indexId = data.getColumnIndex("_id");
            int indexTitle = data.getColumnIndex("_title");
            int indexContent = data.getColumnIndex("_content");
            int indexContentVisible = data
                    .getColumnIndex("_content_visible");
            int indexTimeCreate = data
                    .getColumnIndex("_time_created");
            int indexTimeLastSync = data.getColumnIndex("_time_last_sycn");
            int indexTimeEdit = data
                    .getColumnIndex("_time_edit");
            int indexContext = data.getColumnIndex("_context");
            int indexIdDiary = data.getColumnIndex("_diary_id");
            int indexServerId = data.getColumnIndex("_server_id");
            int poster_remote = data.getColumnIndex("_poster");
            int indexCreatedBy = data
                    .getColumnIndex("_create_by");
            int indexCreatedName = data
                    .getColumnIndex("_create_name");
            int indexCreatedImage = data
                    .getColumnIndex("_create_path_image");
            int indexUUID = data.getColumnIndex("uuid");

            item.setId(data.getInt(indexId));
            item.setTitle(data.getString(indexTitle));
            item.setContent(data.getString(indexContent));
            item.setContent_visible(data.getString(indexContentVisible));
            item.setTimeCreated(data.getLong(indexTimeCreate));
            item.setTimeEdit(data.getLong(indexTimeEdit));
            // The fields are set one after another, so a failure while parsing this JSON leaves
            // last-sync, diary, server and author fields unset.
            item.convertJsontoContext(data.getString(indexContext));
            item.setTimeLastSync(data.getLong(indexTimeLastSync));
            item.setIdDiary(data.getInt(indexIdDiary));
            item.setServerId(data.getLong(indexServerId));
            item.setPoster(data.getString(poster_remote));
            item.setCreateBy(data.getString(indexCreatedBy));
            item.setCreateName(data.getString(indexCreatedName));
            item.setCreateImagePath(data.getString(indexCreatedImage));
            item.setUuid(data.getString(indexUUID));

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return item;
    }

    @Override
    protected void onContentChanged() {
        // Content changes are only logged; the list refreshes only when a new cursor is swapped in
        // or the cursor itself reports a change.
        Logging.e("onContentChanged");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor, final int position) {
        // The base class has already moved the cursor to the row for this position, with the ad
        // slot taken out.
        if (holder instanceof ViewHolder)
            bind((ViewHolder) holder, getItem(cursor));

        // Paging is suppressed while textQuery is non-empty, so a filtered result never asks for
        // more rows.
        if (callback != null && TextUtils.isEmpty(textQuery) && position == getCountReal() - 1) {
            callback.onloadMore();
        }
    }

    @Override
    public void onClick(View v) {
        Object obj = v.getTag();
        if (callback != null && obj instanceof DiaryItem)
            callback.onItemClick(v, ((DiaryItem) obj));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only type 1 inflates an item view; any other type gets the shared adsView holder.
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    layoutResId, parent, false);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
            return new ViewHolder(v);
        } else {
            return adsView;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        Object obj = v.getTag();
        if (callback != null && obj instanceof DiaryItem)
            callback.onItemLongClick(((DiaryItem) obj));
        return true;
    }

    @Override
    public int getCountReal() {
        // A closed cursor counts as empty, just like a null one.
        return mCursor == null || mCursor.isClosed() ? 0 : mCursor.getCount();
    }

    @Override
    public void addListCheck(DiaryItem item) {
        // Toggles the item's checked state: it is removed if an entry with the same id is already
        // checked, and added otherwise.
        if (exitOnListCheck(item.getId())) {
            getListCheck().remove(item);
        } else {
            getListCheck().add(item);
        }
    }

    @Override
    public boolean exitOnListCheck(long id) {
        // A linear scan that compares ids, not object identity.
        for (DiaryItem itemCheck : getListCheck()) {
            if (itemCheck.getId() == id)
                return true;
        }
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        return position == postion_ads ? 2 : 1;
    }


    public void reloadDiary(Diary diary) {
        if (diary.getId() != mDiary.getId()) {
            mDiary = diary;
            if (mDiary != null) {
                mShowAvatar = mDiary.isShowDetailAuthor(mContext);
            }
        }
    }

    @Override
    public void setCallback(DiaryAdapterBase.Callback callback) {
        this.callback = callback;
    }

    public void updateAds() {
        if (adsView != null) {
            int count = getCountReal();
            // With no rows the ad is removed; otherwise a position past the end is pulled back to
            // the count, for example postion_ads 7 with 4 rows becomes 4, so the ad sits after the
            // last row.
            if (count == 0)
                removeAds();
            else if (postion_ads > getCountReal())
                postion_ads = count;
        }

    }
}
