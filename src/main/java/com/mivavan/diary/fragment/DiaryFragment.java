/*
 * Diary list screen built on AbstractDiaryFragment that inflates its own layout, offsets list
 * positions by one and wires a pull-to-refresh layout whose refresh listener is this fragment.
 * When a sync finishes, it either broadcasts a reload request or shows the empty text for the
 * returned code. In both cases it then ends the refresh animation.
 */
package com.mivavan.diary.fragment;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivavan.diary.R;
import com.mivavan.diary.view.DiaryHeaderTransformer;
import com.mivavan.diary.view.Options;
import com.mivavan.diary.view.PullToRefreshAttacher;
import com.mivavan.diary.view.PullToRefreshLayout;

public class DiaryFragment extends AbstractDiaryFragment {


    private PullToRefreshLayout mPullToRefreshLayout;

    @Override
    protected View inflateRootLayout(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_diary, container, false);
    }

    @Override
    protected int getPosition(int position) {
        // Maps a list position to a data index by subtracting one: position 1 gives index 0, and
        // position 0 gives -1.
        return position - 1;
    }

    @Override
    protected void populateData(int position) {
        super.populateData(position);
    }

    @Override
    protected void syncDiaryDone(int valid) {
        super.syncDiaryDone(valid);

        // A zero code broadcasts load_data_diary_item; any other code goes to setEmptyText to pick
        // the empty-state message.
        if (valid == 0) {
            context.sendBroadcast(new Intent("load_data_diary_item"));
        } else {
            setEmptyText(valid);
        }

        Log.e("done", "donw");
        // Sits outside the if/else so that the header leaves its refreshing state after every
        // sync, successful or not.
        mPullToRefreshLayout.setRefreshComplete();
    }

    @Override
    protected void refreshEmptyView(boolean isHaveData) {
        // The empty text is hidden whenever there is data and shown otherwise, with no other state
        // involved.
        if (isHaveData) {
            mTextEmpty.setVisibility(View.GONE);
        } else {
            mTextEmpty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setupViews(View view) {
        super.setupViews(view);
        mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);
        Options.Builder builder = new Options.Builder();
        builder.headerTransformer(new DiaryHeaderTransformer()).headerLayout(R.layout.include_diary_main_header);
        // The attacher takes options built with DiaryHeaderTransformer and the
        // include_diary_main_header layout, and its refresh callbacks go to this fragment.
        PullToRefreshAttacher pullToRefreshAttacher = mPullToRefreshLayout.createPullToRefreshAttacher(getActivity(), builder
                .build());
        pullToRefreshAttacher.setOnRefreshListener(DiaryFragment.this);
        mPullToRefreshLayout.setPullToRefreshAttacher(pullToRefreshAttacher);
        // The list and the empty text are registered explicitly, then all children, so a pull can
        // start from either view.
        mPullToRefreshLayout.addChildrenAsPullable(new View[]{mListView, mTextEmpty});
        mPullToRefreshLayout.addAllChildrenAsPullable();
    }
}
