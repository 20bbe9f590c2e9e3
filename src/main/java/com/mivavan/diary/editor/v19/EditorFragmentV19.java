/*
 * Hosts a diary entry inside a WebView editor: it loads an HTML template, registers a Java object
 * named "App" that page scripts can call, and, once the page finishes loading, pushes the entry's
 * fields into the page through a javascript:setDiary call. Clicks, picker callbacks and script
 * focus events set the shared `mode` field. updateEditMode and updateKeyboardMode turn that field
 * into keyboard changes and autosaves. Results from the page arrive through DiaryJsCallback and
 * JsDiaryEditor, and both post their work to the UI thread. onCreateView sets up data, views,
 * editor and receivers in a fixed order, and the diary is only rendered after
 * onWebpagePageFinished.
 */
package com.mivavan.diary.editor.v19;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.mivavan.diary.R;
import com.mivavan.diary.activity.MediaViewerActivity;
import com.mivavan.diary.core.cache.AccountManager;
import com.mivavan.diary.core.model.Diary;
import com.mivavan.diary.core.model.DiaryItem;
import com.mivavan.diary.core.model.MediaData;
import com.mivavan.diary.core.model.Mood;
import com.mivavan.diary.core.model.Tags;
import com.mivavan.diary.core.model.Weather;
import com.mivavan.diary.editor.BaseDiaryEditor;
import com.mivavan.diary.editor.BaseEditorFragment;
import com.mivavan.diary.editor.EditorActivity;
import com.mivavan.diary.editor.MODE;
import com.mivavan.diary.theme.ThemeManager;
import com.mivavan.diary.util.EditorHelper;
import com.mivavan.diary.util.FabricHelper;
import com.mivavan.diary.util.ImageLoader;
import com.mivavan.diary.util.Logging;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.mivavan.util.AsyncTaskCompat;

import java.util.ArrayList;

public class EditorFragmentV19 extends BaseEditorFragment {
    /**
     * Assigned in initEditor and null before it, so every method that touches it assumes
     * onCreateView has reached initEditor.
     */
    protected DiaryEditorV19 mEditor;

    protected View root;
    protected View contentView;
    /**
     * Holds the toolbar's measured height, set in a posted runnable. It stays 0 until layout, and
     * onScrollChanged does nothing while it is 0, so the ratio never divides by zero.
     */
    int mParallaxImageHeight;
    /**
     * One shared runnable reads `mode` when it runs, not when it was posted, so several quick
     * updateKeyboardMode calls all deliver the latest mode.
     */
    Runnable mUpdateKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            EditorActivity a = getEditorActivity();
            if (a != null) {
                a.updateKeyboardMode(mode);
            }

        }
    };

    /**
     * Returns an empty string when the entry has no location; otherwise it returns the location
     * icon tag followed by the raw address text, e.g. "Park" becomes the img tag plus "Park".
     */
    private String genLocation() {
        String fullAddress = mDiaryItem.getLocation();
        String location = "";
        if(!TextUtils.isEmpty(fullAddress)) {
            location = "<img src='file:///android_res/drawable/icon_location_off.png'/>" + fullAddress;
        }
        return location;
    }

    private String genModified(DiaryItem item) {
        return "<img src='file:///android_res/drawable/icon_calendar.png'/>" + getAppContext().getString(R.string.modified_, formatDateTime(mDiaryItem.getTimeEdit()));
    }

    /**
     * Joins tag keys with ", " in list order, e.g. keys "work" and "home" give the tag icon
     * followed by "work, home". A null or empty list gives "".
     */
    private String genTags(Context context, DiaryItem item) {
        StringBuilder builder = new StringBuilder();
        final ArrayList<Tags> tagsListNeedShow = item.getArrayListTags();
        boolean isFirstInFor = true;
        if(tagsListNeedShow != null && !tagsListNeedShow.isEmpty()) {
            for(Tags tags: tagsListNeedShow) {
                if (isFirstInFor) {
                    isFirstInFor = false;
                } else {
                    builder.append(", ");
                }
                builder.append(tags.getKey());
            }
        }
        // The icon is added only when some text was written, so a single tag with an empty key
        // yields "" and no icon.
        if(builder.length() > 0) {
            builder.insert(0, "<img src='file:///android_res/drawable/ic_tag.png'/>");
        }
        return builder.toString();
    }

    private void initBars(View root) {
        indicatorSize = getResources().getDimensionPixelSize(R.dimen.size_emoji_icon);
        toolbar = root.findViewById(R.id.toolbar);
        // The read is deferred until after the toolbar has been laid out, because
        // getMeasuredHeight is still 0 during inflation.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                mParallaxImageHeight = toolbar.getMeasuredHeight();
            }
        });
        contentView = root.findViewById(R.id.content_view);
    }

    /**
     * Resolves the creator's avatar path for this diary on a background thread, decodes it with a
     * transparent placeholder and logs whether the bitmap came back null. The diary is then handed
     * to the UI thread.
     */
    private void loadImageBitmap() {
        new AsyncTaskCompat<Void, Void, Diary>() {

            @Override
            protected Diary doInBackground(Void... params) {
                Diary diary = getDiary();
                if (diary != null) {
                    try {
                        String avatar = mDiaryItem.getCreateImagePathCache(AccountManager.get(getAppContext()).getAccountInfo(mDiaryItem.getCreateBy()), diary);
                        ImageLoader loader = new ImageLoader(getAppContext(), R.drawable.bg_tranparent);
                        Bitmap map = loader.getBitmap(avatar);
                        Logging.e("load image %s,%s", map == null, avatar);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                return diary;
            }

            @SuppressLint("NewApi")
            @Override
            protected void onPostExecute(Diary diary) {
                // Runs on the UI thread, and the diary may be null when getDiary returned null.
                updateAuthorInfo(diary);
                super.onPostExecute(diary);
            }
        }.executeParalel();
    }

    /**
     * Called once the page has loaded. In OFF mode only the location icon needs refreshing; in any
     * other mode the editing context is prepared first, and then the keyboard mode is posted.
     */
    private void onEdit() {
        Logging.e("On edit: %s", mode);
        this.enableEditMode();
        if (mode == MODE.OFF) {
            updateLocationBar();
        } else {
            initContextIfNeed();
        }
        this.updateKeyboardMode(mode);
    }

    /**
     * An empty location shows the "off" icon with no tint; a non-empty one shows the location icon
     * tinted with mColorFilter.
     */
    private void updateLocationBar() {
        if(TextUtils.isEmpty(mDiaryItem.getLocation())) {
            getEditorActivity().getEditorToolbar().setLocationDra(R.drawable.icon_location_off, null);
        } else {
            getEditorActivity().getEditorToolbar().setLocationDra(R.drawable.icon_location, mColorFilter);
        }
    }
    /*
        * html
        * */
    public String genAuthor(Context context, Diary diary) {
        // Logged-in users see the entry creator's name. Otherwise the diary title is used, so
        // diary must be non-null on that path.
        return mConf.isLogin() ? mDiaryItem.getCreateName() : diary.getTitle();
    }

    public String genAvatar(Context context, Diary diary) {
        return getPathAvatarCache(context, mDiaryItem, diary);
    }

    public String genCreatedHtml(Context context) {
        return String.valueOf(formatDateTime(mDiaryItem.getTimeCreated()));
    }

    /**
     * An unknown mood id gives "". A known one gives its icon tag, named by mIconResName, followed
     * by the feeling text.
     */
    public String genMoodHtml(Context context) {
        StringBuilder builder = new StringBuilder("");
        Mood mood = EditorHelper.getMood(context, mDiaryItem.getMoodId());
        if (mood != null) {
            builder.append(String.format("<img src='file:///android_res/drawable/%s.png'/>", mood.mIconResName));
            builder.append(mood.getFeeling(context));
        }
        return builder.toString();
    }

    public String genWeatherHtml(Context context, Weather weather) {
        // Returns "" for a null weather; otherwise icon, name and formatted temperature, separated
        // by single spaces.
        return weather != null ? String.format("<img src='file:///android_res/drawable/%s.png'/> %s %s", weather.mIconResName, weather.mName, formateTemperature(context, mDiaryItem)) : "";
    }

    @Override
    protected BaseDiaryEditor getEditor() {
        return mEditor;
    }

    @SuppressLint("NewApi")
    @Override
    public void hideSoftKeyboard() {
        Logging.e("hideSoftKeyboard()");
        InputMethodManager imm = (InputMethodManager) getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditor.getWindowToken(), 0);
    }

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    @Override
    protected void initEditor(View root) {
        // The callback and transparent background are set before super.initEditor, and the "App"
        // interface is registered before the template loads, because a WebView exposes added
        // interfaces only to pages loaded after the call.
        mEditor = (DiaryEditorV19) root.findViewById(R.id.DwEdit);
        mEditor.setJsCallback(new DiaryJsCallback());
        mEditor.setTransparentBackground();
        super.initEditor(root);
        mEditor.addJavascriptInterface(new JsDiaryEditor(mEditor), "App");
        String editorHtml = ThemeManager.get().genEditorTemplate();
        // Relative references in the template resolve against raw resources, while the img tags
        // built in this class use absolute android_res/drawable URLs.
        mEditor.loadDataWithBaseURL("file:///android_res/raw/", editorHtml, "text/html", "utf-8", null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // canSave and mDirty are set before updateEditMode so that its save condition holds
            // and the switch triggers an autosave.
            case R.id.title:
                mode = MODE.TITLE;
                canSave = true;
                mDirty = true;
                updateEditMode();
                break;
            // A tap on the root area only matters while editing and when the WebView lacks focus;
            // it moves to CONTENT and gives the editor touch focus.
            case R.id.layout_root_edit:
                if (mode != MODE.OFF) {
                    if (!mEditor.isFocused()) {
                        mode = MODE.CONTENT;
                        updateEditMode();
                        mEditor.setEnabled(true);
                        mEditor.requestFocusFromTouch();
                        Logging.e("layout_root_edit %s", mEditor.getBottom());
                    }
                }

                break;
            case R.id.created:
                onChangeCreatedDate();
                break;
            // The system keyboard is hidden before the mood panel is activated; the activity is
            // null-checked here but not in the other cases.
            case R.id.feeling:
                mode = MODE.MOOD;
                updateEditMode();
                EditorActivity a = getEditorActivity();
                if (a != null) {
                    a.getKeyboardHandler().hideSoftKeyboard();
                    a.getKeyboardHandler().activeKeyboard("MoodKeyboard");
                }
                break;
            case R.id.DwEdit:
                mode = MODE.CONTENT;
                canSave = true;
                mDirty = true;
                updateEditMode();
                break;
            case R.id.location:
                toggleLocation(v);
                break;
            case R.id.action_done:
                getEditorActivity().onClickDone();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Data setup and the avatar task start before inflation; the task's result reaches
        // updateAuthorInfo later on the UI thread.
        initData();
        loadImageBitmap();

        try {
            root = inflater.inflate(R.layout.fragment_editor_v19, container, false);
        } catch (Throwable e) {
            FabricHelper.report(this, "inflater error", e);
            Toast.makeText(getEditorActivity(), R.string.error_try_again, Toast.LENGTH_SHORT).show();
            getEditorActivity().finish();
            return null;
        }

        initBars(root);
        initToolbar(root);
        // Must run before setScrollViewCallbacks, because it assigns mEditor.
        initEditor(root);
        initReceivers();
        mEditor.setScrollViewCallbacks(this);
        return root;
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

    }

    protected void onJsItemClick(String id) {
        if ("mood".equals(id)) {
        }
    }

    @Override
    public void onMoodPicked(int moodId) {
        mDiaryItem.setMoodId(moodId);
        updateMoods();
        mDirty = true;
    }

    @SuppressLint("NewApi")
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

        // Parallax applies only while reading (OFF), after the toolbar height is known and while
        // the fragment is visible.
        if (mode == MODE.OFF && toolbar != null && mParallaxImageHeight != 0 && isVisible) {

            // Example with height 100: scrollY 50 gives ratio 0.5, alpha 0.5 and translateY -25.
            // scrollY 300 clamps the ratio to 1 (alpha 0), and -150 is clamped to -100.
            float ratio = Math.min(1, ((float) scrollY / mParallaxImageHeight));

            toolbar.setAlpha(1 - ratio);
            // Integer division truncates toward zero, so scrollY 5 moves the toolbar by -2.
            int translateY = -scrollY / 2;
            if (translateY <= -mParallaxImageHeight) {
                translateY = -mParallaxImageHeight;
            }
            ViewCompat.setTranslationY(toolbar, translateY);
        }
    }

    @Override
    public void onTagsChange(Tags tags) {
        // Renames every tag in the entry with a matching id, then re-renders the tags; unlike the
        // pickers, this does not set mDirty.
        for (Tags item : mDiaryItem.getArrayListTags()) {
            if (item.getId() == tags.getId()) {
                item.setKey(tags.getKey());
            }
        }
        updateTags();
    }

    @Override
    public void onTagsPicked(ArrayList<Tags> tags) {
        // Replaces the whole tag list rather than merging it.
        mDiaryItem.setArrayListTags(tags);
        updateTags();
        mDirty = true;
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

    }

    @Override
    public void onWeatherPicked(int weatherId) {
        // If setWeather or the refresh throws, the error is printed and mDirty stays unchanged.
        try {
            mDiaryItem.setWeather(weatherId);
            updateWeather();
            mDirty = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void onWebpagePageFinished(WebView view, String url) {
        // Both the editor and the entry are required. Without them the user sees a toast and the
        // host activity finishes.
        if (mEditor != null && mDiaryItem != null) {
            mEditor.setTransparentBackground();
            // setDiary calls a function defined by the loaded template, so it must run here, after
            // the page has finished. The remaining steps render weather, apply the edit mode and
            // options, and then report editor focus under "FakeKeyboard".
            setDiary(mDiaryItem);
            updateWeather();
            onEdit();
            setEditorOption();
            getEditorActivity().getKeyboardHandler().onFocusChange(mEditor, "FakeKeyboard");
        } else {
            Toast.makeText(getActivity(), R.string.error_try_again, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void setContentEditable(boolean flag) {
        // The focus target passed to the page is "null" when disabling. When enabling, it is
        // "title" if the last editable area was TITLE, otherwise "editor".
        String focus = "null";
        if (flag) {
            mEditor.requestFocus(View.FOCUS_DOWN);
            focus = mLastEditableMode == MODE.TITLE ? "title" : "editor";
        }

        mEditor.setContentEditable(flag, focus);
        // Tags are re-rendered after leaving edit mode.
        if (!flag) {
            updateTags();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void setDiary(DiaryItem item) {
        // Every value goes through EditorHelper.quote before being placed between single quotes in
        // the script call. The argument order is title, content, an empty string, modified,
        // location, author, avatar, tags, created and mood.
        String title = EditorHelper.quote(item.getTitle());
        String content = EditorHelper.quote(item.getContent());
        String modified = EditorHelper.quote(genModified(item));
        Diary diary = getDiary();
        // With no diary, nothing is sent to the page and the template keeps its initial content.
        if (diary != null) {
            String author = EditorHelper.quote(genAuthor(getAppContext(), diary));
            String avatar = EditorHelper.quote(genAvatar(getAppContext(), diary));
            String tags = EditorHelper.quote(genTags(getAppContext(), mDiaryItem));
            String created = EditorHelper.quote(genCreatedHtml(getAppContext()));
            String mood = EditorHelper.quote(genMoodHtml(getAppContext()));
            String location = EditorHelper.quote(genLocation());
            mEditor.loadUrl(String.format("javascript:setDiary('%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s')", title, content, "", modified, location, author, avatar, tags, created, mood));
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void showSoftKeyboard(MODE mode) {
        // Only TITLE and CONTENT move focus inside the page; any other mode does nothing here.
        if(mode == MODE.TITLE) {
            mEditor.requestTitleFocus(true);
        }
        else if(mode == MODE.CONTENT) {
            mEditor.requestEditorFocus(true);
        }
    }

    @SuppressLint({"NewApi", "InlinedApi"})
    public void updateAuthorInfo(Diary diary) {
        // Any exception while building the quoted avatar path is printed instead of propagating to
        // the caller on the UI thread.
        try {
            String avatar = EditorHelper.quote(this.genAvatar(getAppContext(), diary));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void updateEditMode() {
        Logging.e("Update edit mode: %s", mode);
            enableEditMode();
            updateKeyboardMode(mode);
        // Saves whenever a mode other than OFF is active, or in OFF when canSave was set. canSave
        // is cleared and autoSave is set before onSave, e.g. a title click saves once with
        // autoSave on.
        if (mode != MODE.OFF || canSave) {
            canSave = false;
            autoSave = true;
            onSave();
        }
    }

    @Override
    protected void updateHeadBarView(boolean tansitionBardown) {
        // true slides the toolbar up by its own current height; false animates it back to 0.
        if (tansitionBardown) {
            toolbar.animate().translationY(-toolbar.getHeight()).start();
        }else {
            toolbar.animate().translationY(0).start();
        }
    }

    @Override
    protected void updateKeyboardMode(MODE mode) {
        // The mode is stored immediately, but the activity learns of it only when the posted
        // runnable runs.
        this.mode = mode;
        mEditor.post(mUpdateKeyboardRunnable);
    }

    @SuppressLint("NewApi")
    @Override
    protected void updateLocation() {
        // Pushes the location HTML to the page and refreshes the toolbar icon; any failure is
        // logged, not thrown.
        try {
        mEditor.updateLocation(genLocation());
        updateLocationBar();
        } catch (Throwable e) {
            Logging.e(e);
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void updateMoods() {
        // The created date is refreshed together with the mood.
        mEditor.updateMood(genMoodHtml(getAppContext()));
        mEditor.updateCreated(genCreatedHtml(getAppContext()));
    }

    @SuppressLint("NewApi")
    void updateTags() {
        mEditor.updateTags(genTags(getAppContext(), mDiaryItem));
    }

    @SuppressLint("NewApi")
    @Override
    protected void updateWeather() {
        // An unknown weather id clears the page's weather HTML to "" but leaves the previous
        // toolbar icon in place.
        Weather weather = EditorHelper.getWeather(getAppContext(), mDiaryItem.getWeather());
        mEditor.updateWeather(genWeatherHtml(getAppContext(), weather));
        if (weather != null && getEditorActivity() != null) {
            getEditorActivity().getEditorToolbar().setWeatherIcon(weather.mIconResId);
        }
    }

    class DiaryJsCallback implements DiaryEditorV19.JsCallback {
        /**
         * Returns the index of the first entry whose mHash equals the clicked one, e.g. hashes
         * a,b,c with b clicked gives 1. It falls back to 0 when nothing matches or mediaData is
         * null.
         */
        private int getCurrentPhoto(ArrayList<MediaData> data, MediaData mediaData) {
            if (mediaData != null) {
                for (int i = 0; i < data.size(); i++) {
                    if (data.get(i).mHash.equals(mediaData.mHash)) {

                        return i;
                    }

                }
            }
            return 0;
        }

        @Override
        public void onEvalDone(final int errorCode) {
            try {
                // The result is posted to the UI thread, and failures such as a missing activity
                // are printed.
                getEditorActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if ((errorCode == 1)) {

                        }

                    }
                });
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFinishEditing(String arg0, String arg1, ArrayList<MediaData> arg2, Throwable arg3) {
        }

        @Override
        public void onGetHtml(String arg0, Throwable arg1) {

        }

        @Override
        public void onGetMedia(ArrayList<MediaData> result, Throwable error) {
            // The viewer opens only for a non-empty media list after onMediaClick has set
            // mCurrentData; it starts at the clicked item's index with request code 103.
            if (result != null && result.size() != 0 && mCurrentData != null) {
                mCurrentPhoto = getCurrentPhoto(result, mCurrentData);

                Intent i = new Intent(getAppContext(), MediaViewerActivity.class);
                // The viewer receives the full media list, the entry id and the starting index
                // under these extra keys.
                i.putExtra("_EXTRA_ARRAY_MEDIADATA_VIEWER_ACTIVITY", result);
                i.putExtra("_EXTRA_DIARY_ITEM_ID_VIEWER_ACTIVITY", mDiaryItem.getId());
                i.putExtra("_EXTRA_CURRENT_PHOTO_VIEWER_ACTIVITY", mCurrentPhoto);
                startActivityForResult(i, 103);
            }

        }

        @Override
        public void onIsContentEditable(boolean arg0, Throwable arg1) {

        }

        @Override
        public void onMediaClick(final MediaData data, Throwable error) {
            // mHash acts as the type. Empty values and "avatar" are ignored; anything else stores
            // the clicked media and asks the page for all media, whose answer arrives in
            // onGetMedia.
            String type = data.mHash;
            if (!TextUtils.isEmpty(type)
                    && !"avatar".equals(type)) {
                getEditorActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mCurrentData = data;
                        mEditor.getAllMedias("");
                    }
                });
            }
        }

        @Override
        public void onUpdateToolbar(boolean[] data) {
            // A null toolbar state array is dropped rather than forwarded.
            if (data != null) {
                getEditorActivity().onUpdateToolbar(data);
            }
        }
}
    class JsDiaryEditor extends JsObjectV19 {

        public JsDiaryEditor(DiaryEditorV19 editor) {
            super(editor);
        }

        @JavascriptInterface
        public void finishEditing(final String title, final String content, final String contentEdit, final String json,
                final boolean isDirty) {
            // The bridge runs off the UI thread, so saving is posted to the UI thread.
            getEditorActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Or-ing keeps the entry dirty once it is dirty. A media JSON parse failure
                    // still finishes editing, with an empty media list and the error.
                    mDirty = mDirty | isDirty;
                    try {
                        ArrayList<MediaData> data = convertJsonToMedia(json);
                        onFinishEditing(title, content, contentEdit, data, mDirty, null);
                    } catch (Throwable e) {
                        onFinishEditing(title, content, contentEdit, new ArrayList<MediaData>(), mDirty, e);
                    }
                }
            });
        }

        @SuppressLint("NewApi")
        @JavascriptInterface
        public void focusin(final String which) {
            Logging.e("Web view focus in: %s", which);
            // Only a focus move to an area other than the current mode updates state; unknown
            // "which" values are ignored. mLastEditableMode recorded here later picks the focus
            // target in setContentEditable.
            mEditor.post(new Runnable() {
                @Override
                public void run() {
                    if ("editor".equals(which) && mode != MODE.CONTENT) {
                        mEditorFocus = false;
                        mLastEditableMode = MODE.CONTENT;
                        updateKeyboardMode(MODE.CONTENT);
                    } else if ("title".equals(which) && mode != MODE.TITLE) {
                        mEditorFocus = false;
                        mLastEditableMode = MODE.TITLE;
                        updateKeyboardMode(MODE.TITLE);
                    }
                }
            });
        }

        @JavascriptInterface
        public void onItemClick(final String id) {
            // The script's item id is handed to onJsItemClick on the UI thread.
            getEditorActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    onJsItemClick(id);
                }
            });
        }

    }

}
