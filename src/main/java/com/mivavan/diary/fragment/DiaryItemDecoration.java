/*
 * Adds top spacing above the first content row of a RecyclerView, skipping a header row when there
 * is one; all other rows keep the default offsets.
 */
package com.mivavan.diary.fragment;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

class DiaryItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;
    private final boolean withHeader;

    public DiaryItemDecoration(int space, boolean withHeader) {
        this.space = space;
        this.withHeader = withHeader;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildPosition(view);
        // With a header, position 0 is the header, so position 1 gets the space; for example, a
        // space of 16 gives that row a 16-pixel top gap and zero on the other sides.
        if ((withHeader && position == 1) || (!withHeader && position == 0)) {
            outRect.top = space;
            outRect.bottom = 0;
            outRect.left = 0;
            outRect.right = 0;
        }
    }
}
