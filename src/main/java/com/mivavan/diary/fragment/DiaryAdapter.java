/*
 * Shows an in-memory list of diary items, with an optional header at position 0 and an optional ad
 * row at postion_ads. The count, the view type and the binding each turn an adapter position into
 * a list index by allowing for those extra rows. Clicks, long clicks and binding the last real
 * item are reported to the Callback.
 */
package com.mivavan.diary.fragment;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivavan.diary.core.model.Diary;
import com.mivavan.diary.core.model.DiaryItem;

import java.util.ArrayList;

public class DiaryAdapter extends AbstractAdapter implements
        View.OnClickListener, View.OnLongClickListener {
    /**
     * The caller's list is kept by reference, so changes made to it show after a notify; a null
     * list counts as empty.
     */
    private final ArrayList<DiaryItem> mData;
    private Callback callback;
    private View mHeaderView;

    public DiaryAdapter(Context context, Diary diary,
                        ArrayList<DiaryItem> mData) {
        super(context, diary);
        this.mData = mData;
    }

    public void addHeaderView(View headerView) {
        mHeaderView = headerView;
        notifyDataSetChanged();
    }

    public int getCountReal() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public int getItemCount() {
        // Example: 5 items with an ad and a header give 7 rows; an empty list gets no ad row, so
        // only the header remains.
        int c = getCountReal();
        if (adsView != null) {
            if (c > 0) {
                c++;
            }
        }
        if (mHeaderView != null) {
            c++;
        }
        return c;
    }

    @Override
    public int getItemViewType(int position) {
        // The header check comes first, so position 0 is always the header even if postion_ads is
        // 0.
        if (mHeaderView != null && position == 0)
            return 0;
        if (adsView != null) {
            return position == postion_ads ? 2 : 1;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Example: with a header and postion_ads 3, position 5 becomes 4 after the ad and 3 after
        // the header, so mData index 3 is bound; the ad position itself binds nothing.
        if (adsView != null) {
            if (postion_ads < position) {
                position--;
            } else if (position == postion_ads) {
                return;
            }
        }
        if (mHeaderView != null) {
            position--;
        }
        if (position < getCountReal()) {
            if (holder instanceof ViewHolder)
                bind((ViewHolder) holder, mData.get(position));

            // Binding the last real item asks the callback to load more, which drives paging as
            // the user scrolls.
            if (callback != null && position == getCountReal() - 1) {
                callback.onloadMore();
            }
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
        if (viewType == 0) {
            return new HeaderViewHolder(mHeaderView);

        } else if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    layoutResId, parent, false);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
            return new ViewHolder(v);

        } else {
            // Every ad-type row gets the same adsView holder object.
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

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    interface Callback {
        void onItemClick(View view, DiaryItem item);

        void onItemLongClick(DiaryItem item);

        void onloadMore();
    }

    public void reloadDiary(Diary diary) {
        // Only a diary with a different id replaces the current one and refreshes mShowAvatar;
        // nothing is redrawn here.
        if (diary.getId() != mDiary.getId()) {
            mDiary = diary;
            if (mDiary != null) {
                mShowAvatar = mDiary.isShowDetailAuthor(mContext);
            }
        }
    }


}
