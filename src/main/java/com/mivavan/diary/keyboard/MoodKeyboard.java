/*
 * Shows the mood catalogue from EditorHelper as a single-choice grid and marks the mood of the
 * entry being edited. initData builds a fresh adapter and click listener. A tap sends the tapped
 * Mood through the base keyboard's sendData, after which the highlight is refreshed from
 * mDiaryItem; updateData refreshes it the same way. The adapter keeps the highlighted mood id and
 * redraws its cells whenever that id changes.
 */
package com.mivavan.diary.keyboard;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.diary.R;
import com.mivavan.diary.core.model.Mood;
import com.mivavan.diary.util.EditorHelper;

import java.util.List;

/**
 * Single-choice mood grid; picking a mood sends it and highlights the entry's mood.
 */
public class MoodKeyboard extends DiaryBaseKeyboard {
    private MoodAdapter mAdapter;
    private GridView mGridView;

    public MoodKeyboard(Context context) {
        super(context);
    }

    @Override
    public boolean canSupportEditor() {
        return true;
    }

    @Override
    public void inflatLayout() {
        mLayoutInflater.inflate(R.layout.keyboard_grid, this);
        mGridView = (GridView) findViewById(R.id.listview);
    }

    @Override
    public void initData() {
        // A new adapter on each call, so a reload after setDiaryItem starts from the current
        // catalogue, whose ids match list positions.
        mAdapter = new MoodAdapter(getContext(), EditorHelper.getMoods(getContext()));
        mGridView.setAdapter(mAdapter);
        mGridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < mAdapter.getCount())
                    sendData(mAdapter.getItem(position));
            }
        });
        updateSelectedMood();
    }

    private void updateSelectedMood() {
        // updateData or sendData may run before initData has made the adapter, hence the null
        // check. With no entry, -1 is used, which matches no mood because catalogue ids start at
        // 0.
        if (mAdapter != null)
            mAdapter.setSelectedId(mDiaryItem == null ? -1 : mDiaryItem.getMoodId());
    }

    @Override
    public <T> void sendData(T data) {
        super.sendData(data);
        updateSelectedMood();
    }

    @Override
    protected void setName() {
        mName = "MoodKeyboard";
    }

    @Override
    public void updateData() {
        updateSelectedMood();
    }

    class MoodAdapter extends ArrayAdapter<Mood> {
        /**
         * -1 means no cell is highlighted.
         */
        private int mSelectedId = -1;

        MoodAdapter(Context context, List<Mood> moods) {
            super(context, 0, 0, moods);
        }

        void setSelectedId(int id) {
            mSelectedId = id;
            // Redraws the visible cells so each background follows the new id.
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // Reuses the recycled cell when the grid passes one.
            if (v == null)
                v = mLayoutInflater.inflate(R.layout.item_mood, null);
            Mood mood = getItem(position);
            ((ImageView) v.findViewById(R.id.icon)).setImageResource(mood.mIconResId);
            ((TextView) v.findViewById(R.id.title)).setText(mood.mName);
            // Mood ids are list positions (EditorHelper).
            v.findViewById(R.id.layout_temp).setBackgroundColor(getResources().getColor(
                    mood.mId == mSelectedId ? R.color.bg_color_select : android.R.color.transparent));
            return v;
        }
    }
}
