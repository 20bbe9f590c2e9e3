/*
 * Manages the editor's toolbar, which holds a bar of formatting buttons plus side buttons whose
 * visibility depends on the current editing mode. onFinishInflate caches the child views and
 * indexes the formatting buttons by their tag strings, so setMode, onStateChanged and the icon
 * setters rely on inflation having finished. setMode shows or hides groups for each mode, animates
 * the attachment panel open or shut, and marks the matching side button selected. onStateChanged
 * maps a boolean array onto the formatting buttons by position in DiaryEditorV14.CMDs.
 */
package com.mivavan.diary.editor;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mivavan.diary.R;
import com.mivavan.diary.editor.v14.DiaryEditorV14;
import com.mivavan.diary.util.AnimUtil;
import com.mivavan.diary.util.Logging;

import java.util.HashMap;

public class EditorToolBar extends LinearLayout {


    private View deleteView;
    private View editorBar;
    private View mAddTag;
    private View mAttachBtn;
    private View mAttachView;
    private View mKeyboardBtn;
    private ImageView mLocationBtn;
    private ImageView mMoodBtn;
    private View mTagBtn;
    private ImageView mWeatherBtn;
    /**
     * Formatting buttons keyed by their tag text and filled in onFinishInflate. A key has to equal
     * a command string for onStateChanged to find the button.
     */
    HashMap<String, View> mViewMap = new HashMap<String, View>();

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

    /**
     * Acts only on a visible view, so collapsing a view that is already gone does nothing and
     * starts no animation. Without anim the view is simply set to GONE.
     */
    public void collapseView(View view, boolean anim) {
        if (view.getVisibility() == View.VISIBLE) {
            if (anim) AnimUtil.collapseHorizontal(view, null);
            else view.setVisibility(View.GONE);
        }
    }

    /**
     * Expands only a GONE view, so an INVISIBLE view is left as it is.
     */
    public void expandView(View view, boolean anim) {
        if (view.getVisibility() == View.GONE) {
            if (anim) AnimUtil.expandHorizontal(view, null);
            else view.setVisibility(View.VISIBLE);
        }
    }

    public ImageView getLocationBtn() {
        return mLocationBtn;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only direct children of editor_bar that carry a tag are indexed. Untagged or nested
        // buttons never receive state updates.
        LinearLayout tv = (LinearLayout) findViewById(R.id.editor_bar);
        final int count = tv.getChildCount();
        for (int i = 0; i < count; i++) {
            final View v = tv.getChildAt(i);
            if (v.getTag() != null)
                mViewMap.put(v.getTag().toString(), v);
        }

        editorBar = tv;
        deleteView = findViewById(R.id.action_delete);
        mAddTag = findViewById(R.id.action_add);
        mAttachBtn = findViewById(R.id.action_attach);
        mKeyboardBtn = findViewById(R.id.action_keyboard);
        mAttachView = findViewById(R.id.attach_wrapper);

        mTagBtn = findViewById(R.id.action_tag);
        mMoodBtn = (ImageView) findViewById(R.id.action_mood);
        mWeatherBtn = (ImageView) findViewById(R.id.action_weather);
        mLocationBtn = (ImageView) findViewById(R.id.action_location);
    }

    /**
     * The update is posted to the view's queue, so callers off the UI thread are fine. Example:
     * with states {true, false} and commands starting "bold", "italic", the view tagged "bold" is
     * selected and "italic" is cleared. Buttons past the shorter length keep their state.
     */
    public void onStateChanged(final boolean[] states) {
        post(new Runnable() {
            @Override
            public void run() {
                String[] CMDs = DiaryEditorV14.CMDs;
                // Taking the shorter length keeps both indexes in bounds when the array and the
                // command list differ in size.
                int l = Math.min(CMDs.length, states.length);
                for (int i = 0; i < l; i++) {
                    String cmd = CMDs[i];
                    View view = mViewMap.get(cmd);
                    if (view != null)
                        view.setSelected(states[i]);
                }
            }
        });

    }

    private void init(Context context, AttributeSet attrs, int defStyle) {

    }

    /**
     * Errors from setting the icon or filter are caught and printed, so the caller continues. A
     * null filter leaves any earlier filter in place.
     */
    public void setLocationDra(int resId, ColorFilter filter) {
        try {
            mLocationBtn.setImageResource(resId);
            if (filter != null)
                mLocationBtn.setColorFilter(filter);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Every branch touches cached views, so this must not run before onFinishInflate.
     */
    public void setMode(MODE mode) {
        Logging.e("Toolbar change mode: %s", mode);

        switch (mode) {

            // OFF hides the whole toolbar and leaves the inner views as they were.
            case OFF:
                setVisibility(View.GONE);
                break;
            // TITLE shows the keyboard button and opens the attachment panel, with the same layout
            // as ATTACHMENT.
            case TITLE:
                setVisibility(View.VISIBLE);
                editorBar.setVisibility(View.GONE);
                deleteView.setVisibility(View.GONE);
                mAddTag.setVisibility(View.GONE);
                mKeyboardBtn.setVisibility(View.VISIBLE);
                mAttachBtn.setVisibility(View.GONE);
                expandView(mAttachView, true);
                break;
            // CONTENT is the only mode here that shows the formatting bar and the attach button
            // and closes the panel.
            case CONTENT:
                setVisibility(View.VISIBLE);
                editorBar.setVisibility(View.VISIBLE);
                deleteView.setVisibility(View.GONE);
                mAddTag.setVisibility(View.GONE);
                mKeyboardBtn.setVisibility(View.GONE);
                mAttachBtn.setVisibility(View.VISIBLE);
                collapseView(mAttachView, true);
                break;
            case ATTACHMENT:
                setVisibility(View.VISIBLE);
                editorBar.setVisibility(View.GONE);
                deleteView.setVisibility(View.GONE);
                mAddTag.setVisibility(View.GONE);
                mKeyboardBtn.setVisibility(View.VISIBLE);
                mAttachBtn.setVisibility(View.GONE);
                expandView(mAttachView, true);
                break;
            // MOOD and WEATHER share one layout, which adds the delete button.
            case MOOD:
            case WEATHER:
                setVisibility(View.VISIBLE);
                editorBar.setVisibility(View.GONE);
                deleteView.setVisibility(View.VISIBLE);
                mAddTag.setVisibility(View.GONE);
                mKeyboardBtn.setVisibility(View.VISIBLE);
                mAttachBtn.setVisibility(View.GONE);
                expandView(mAttachView, true);
                break;

            case TAGS:
                setVisibility(View.VISIBLE);
                editorBar.setVisibility(View.GONE);
                deleteView.setVisibility(View.GONE);
                mAddTag.setVisibility(View.VISIBLE);
                mKeyboardBtn.setVisibility(View.VISIBLE);
                mAttachBtn.setVisibility(View.GONE);
                expandView(mAttachView, true);
                break;
        }


        // All four side buttons are cleared first so that only the current mode's button ends up
        // selected. No mode here selects the location button.
        mMoodBtn.setSelected(false);
        mWeatherBtn.setSelected(false);
        mLocationBtn.setSelected(false);
        mTagBtn.setSelected(false);
        if (mode == MODE.MOOD)
            mMoodBtn.setSelected(true);
        else if (mode == MODE.WEATHER)
            mWeatherBtn.setSelected(true);
        else if (mode == MODE.TAGS)
            mTagBtn.setSelected(true);

    }

    public void setMoodIcon(int resId) {
        mMoodBtn.setImageResource(resId);
    }

    public void setPickPhotoClick(OnClickListener listener) {

    }

    public void setWeatherIcon(int resId) {
        mWeatherBtn.setImageResource(resId);
    }
}
