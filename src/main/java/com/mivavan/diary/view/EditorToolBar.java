/*
 * A horizontally scrolling toolbar. After inflation it indexes each tagged child of editor_bar by
 * its tag string. onStateChanged then selects or deselects those children from a boolean array
 * that lines up with DiaryEditor.CMDs.
 */
package com.mivavan.diary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.mivavan.diary.R;

import java.util.HashMap;

public class EditorToolBar extends HorizontalScrollView {

    /**
     * Keys are tag.toString(), and a duplicate tag keeps the later child. The map is filled only
     * in onFinishInflate, so it stays empty for a toolbar built in code.
     */
    HashMap<String, View> mViewMap = new HashMap<>();


    public EditorToolBar(Context context) {
        super(context);
        init(context, null, 0);
    }

    public EditorToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public EditorToolBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LinearLayout editorBar = (LinearLayout) findViewById(R.id.editor_bar);
        int cnt = editorBar.getChildCount();
        for (int i = 0; i < cnt; i++) {
            View v = editorBar.getChildAt(i);
            Object tag = v.getTag();
            if (tag != null) {
                mViewMap.put(tag.toString(), v);
            }
        }
    }

    public void onStateChanged(final boolean[] state) {
        // Posting moves the selection changes onto the UI thread, because callers may be on
        // another thread.
        post(new Runnable() {
            @Override
            public void run() {
                final String[] CMDs = DiaryEditor.CMDs;
                // Only the shorter length is applied. With 5 commands and 3 states, the first 3
                // views update and the rest keep their state. Commands with no tagged view are
                // skipped.
                int l = Math.min(CMDs.length, state.length);
                for (int i = 0; i < l; i++) {
                    View view = mViewMap.get(CMDs[i]);
                    if (view != null) {
                        view.setSelected(state[i]);
                    }
                }
            }
        });
    }

    public void setPickPhotoClick(View.OnClickListener l) {
    }
}
