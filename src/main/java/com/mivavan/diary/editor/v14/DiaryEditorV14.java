/*
 * Runs a rich-text diary editor whose page is driven by JavaScript: Java sends commands as
 * javascript: URLs through loadUrl, and page script answers through a bridge object registered as
 * "Android", which hands each message to the one JsCallback stored by setJsCallback. Every bridge
 * method calls that callback straight away, so it must be set before the page reports anything.
 * Below KitKat, init adds a hidden 1x1 EditText that loadUrl parks focus on during a load before
 * handing focus back to the editor.
 */
package com.mivavan.diary.editor.v14;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.widget.EditText;

import com.mivavan.diary.DiaryApplication;
import com.mivavan.diary.core.model.MediaData;
import com.mivavan.diary.core.util.Logging;
import com.mivavan.diary.editor.BaseDiaryEditor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiaryEditorV14 extends BaseDiaryEditor {

    public static String[] CMDs = new String[]{"bold", "italic", "strikethrough",
            "underline", "insertunorderedlist", "insertorderedlist", "outdent",
            "indent", "justifyleft", "justifycenter", "justifyright", "justifyfull",
            "formatBlock <H1>", "formatBlock <H2>", "formatBlock <BLOCKQUOTE>"};

    // Below SDK 19, focus is moved to this hidden field while a URL loads
    EditText mFocusDistraction;
    /**
     * Fixed once in init from the running SDK level; when false, mFocusDistraction stays null and
     * loadUrl never touches it.
     */
    boolean mFocusDistractionHack = false;

    private JsCallback mJsCallback;

    public DiaryEditorV14(Context context) {
        super(context);
        init(context);
    }

    public DiaryEditorV14(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DiaryEditorV14(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    public boolean canScrollHor(int direction) {
        final int offset = computeHorizontalScrollOffset();
        // Scrollable width beyond what is visible, e.g. scroll range 1000 minus extent 400 gives
        // 600.
        final int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        // Content no wider than the view cannot scroll in either direction.
        if (range == 0) return false;
        if (direction < 0) {
            return offset > 0;
        } else {
            // Compares with range - 1, so the last pixel counts as the end: with range 600, offset
            // 599 already returns false.
            return offset < range - 1;
        }
    }

    JsCallback getJsCallback() {
        return mJsCallback;
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        // The hidden field is created only below KitKat, matching the guard used in loadUrl.
        mFocusDistractionHack = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
        if (mFocusDistractionHack) {
            mFocusDistraction = new EditText(context);
            mFocusDistraction.setBackgroundColor(Color.TRANSPARENT);
            addView(mFocusDistraction);
            // Layout params are read only after addView, which assigns them; reading them first
            // would give null.
            mFocusDistraction.getLayoutParams().width = 1;
            mFocusDistraction.getLayoutParams().height = 1;
        }
    }

    @Override
    public void loadUrl(final String url) {
        // Only a focused editor hosted in an Activity takes the focus-keeping path; otherwise the
        // URL loads directly on the caller's thread.
        if ((mContext instanceof Activity) && isFocused()) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                public void run() {
                    if (mFocusDistractionHack) {
                        mFocusDistraction.requestFocus();
                    }

                    DiaryEditorV14.super.loadUrl(url);
                    // Focus comes back to the editor after the load call; without this, focus
                    // would stay on the hidden field below KitKat.
                    requestFocus();
                }
            });

        } else {
            super.loadUrl(url);
        }
    }

    public void moveCursorToEnd() {
        // Goes through the overridden loadUrl, so the focus handling above also applies here.
        loadUrl("javascript:moveCursorToEnd()");
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The bridge is registered only when the view is inflated from layout XML, since that is
        // when onFinishInflate runs.
        addJavascriptInterface(new JsObject(this), "Android");
    }

    public void setContentEditable(boolean input) {
        // %s turns the boolean into the text true or false, so the script gets a quoted string
        // such as setContentEditable('true').
        loadUrl(String.format("javascript:setContentEditable('%s')", input));
    }

    public void setJsCallback(JsCallback callback) {
        mJsCallback = callback;
    }

    public void setTransparentBackground() {
        try {
            // The transparent, software-rendered setup is applied only when DiaryApplication.API16
            // is false.
            if (!DiaryApplication.API16) {
                getSettings();
                setBackgroundColor(Color.TRANSPARENT);
                setBackgroundResource(android.R.color.transparent);
                setLayerType(LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    class JsObject {
        protected DiaryEditorV14 mEditor;

        public JsObject(DiaryEditorV14 editor) {
            mEditor = editor;
        }

        @JavascriptInterface
        public void clickOnMedia(String url, String mimeType, String hash) {
            mEditor.getJsCallback().onMediaClick(new MediaData(url, mimeType, hash), null);
        }

        /**
         * Expects {"medias":[...]} where each entry has url, mimetype, hash and poster. For
         * example, one entry with url "a", mimetype "image/png", hash "h" and poster "p" gives a
         * list of one MediaData whose mPosterHash is "p". An empty array gives an empty list.
         */
        public ArrayList<MediaData> convertJsonToMedia(String json) throws JSONException {
            ArrayList<MediaData> mediaData = new ArrayList<MediaData>();
            JSONObject parentObject = new JSONObject(json);
            JSONArray array = parentObject.getJSONArray("medias");
            int size = array.length();
            for (int i = 0; i < size; i++) {
                JSONObject obj = array.getJSONObject(i);
                MediaData item = new MediaData(obj.getString("url"),
                        obj.getString("mimetype"), obj.getString("hash"));
                // poster is required as well; any missing key throws JSONException and drops the
                // whole list.
                item.mPosterHash = obj.getString("poster");

                mediaData.add(item);
            }

            return mediaData;
        }

        @JavascriptInterface
        public void finishEditing(String html, String text, String mediaInfo) {
            try {
                ArrayList<MediaData> medias = convertJsonToMedia(mediaInfo);
                mEditor.getJsCallback().onFinishEditing(html, text, medias, null);
            } catch (Throwable e) {
                // On failure the html and text still reach the callback, with an empty media list
                // and the error.
                mEditor.getJsCallback().onFinishEditing(html, text,
                        new ArrayList<MediaData>(), e);
            }
        }

        @JavascriptInterface
        public void getAllMedias(String html, String json) {
            try {
                ArrayList<MediaData> medias = convertJsonToMedia(json);
                mEditor.getJsCallback().onGetMedia(medias, null);
            } catch (Throwable e) {
                // Parse failure reports an empty list together with the error, never null.
                mEditor.getJsCallback().onGetMedia(new ArrayList<MediaData>(), e);
            }
        }

        @JavascriptInterface
        public void getHtml(String html) {
            mEditor.getJsCallback().onGetHtml(html, null);
        }

        @JavascriptInterface
        public void isContentEditable(String value) {
            try {
                // parseBoolean yields true only for "true" in any letter case; null or any other
                // text gives false.
                mEditor.getJsCallback().onIsContentEditable(
                        Boolean.parseBoolean(value), null);
            } catch (Throwable e) {
                mEditor.getJsCallback().onIsContentEditable(false, e);
            }
        }

        @JavascriptInterface
        public void onEvalDone(int toDo) {
            mEditor.getJsCallback().onEvalDone(toDo);
        }

        @JavascriptInterface
        public void paste() {
            mEditor.paste();
        }

        @JavascriptInterface
        public void test(String msg) {
            Logging.e("JsObjectV14-test: %s", msg);

        }

        @JavascriptInterface
        public void updateToolbar(boolean[] toolbar) {
            mEditor.getJsCallback().onUpdateToolbar(toolbar);
        }
    }

    /**
     * Each method with a Throwable argument gets null on success and the caught error on failure.
     */
    public interface JsCallback {
        public void onEvalDone(int toDo);

        public void onFinishEditing(String html, String text,
                                    ArrayList<MediaData> mediaData, Throwable t);

        public void onGetHtml(String html, Throwable t);

        public void onGetMedia(ArrayList<MediaData> medias, Throwable t);

        public void onIsContentEditable(boolean value, Throwable t);

        public void onMediaClick(MediaData data, Throwable t);

        public void onUpdateToolbar(boolean[] toolbar);
    }

}
