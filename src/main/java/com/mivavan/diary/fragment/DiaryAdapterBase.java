/*
 * Base for diary adapters whose subclasses supply the row count, with room for one ad row at
 * postion_ads. Every non-ad row inflates layoutResId with this adapter as its click and long-click
 * listener. Those listeners pass the DiaryItem found in the view's tag to the Callback.
 */
package com.mivavan.diary.fragment;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivavan.diary.core.model.Diary;
import com.mivavan.diary.core.model.DiaryItem;

public abstract class DiaryAdapterBase extends AbstractAdapter implements
        View.OnClickListener, View.OnLongClickListener {
    protected Callback callback;

    public DiaryAdapterBase(Context context, Diary diary) {
        super(context, diary);
    }

    /**
     * The number of data rows, not counting the ad row.
     */
    public abstract int getCountReal();

    @Override
    public int getItemCount() {
        int c = getCountReal();
        // An empty data set shows no rows at all, so an ad is never shown by itself.
        if (c == 0) {
            return 0;
        }
        if (adsView != null) {
            c++;
        }
        return c;
    }

    @Override
    public int getItemViewType(int position) {
        // There is no header type here: type 2 is used only at postion_ads and every other row is
        // type 1.
        return position == postion_ads ? 2 : 1;
    }

    @Override
    public void onClick(View v) {
        Object obj = v.getTag();
        // Nothing happens when no callback is set or the tag does not hold a DiaryItem.
        if (callback != null && obj instanceof DiaryItem)
            callback.onItemClick(v, ((DiaryItem) obj));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(
                layoutResId, parent, false);
        v.setOnClickListener(this);
        v.setOnLongClickListener(this);
        return new ViewHolder(v);
    }


    @Override
    public boolean onLongClick(View v) {
        Object obj = v.getTag();
        if (callback != null && obj instanceof DiaryItem)
            callback.onItemLongClick(((DiaryItem) obj));
        // Returning false leaves the long click unconsumed.
        return false;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }


    interface Callback {
        void onItemClick(View view, DiaryItem item);

        void onItemLongClick(DiaryItem item);

        void onloadMore();
    }



}
