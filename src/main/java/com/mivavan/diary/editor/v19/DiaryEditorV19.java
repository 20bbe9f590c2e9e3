/*
 * Hosts a diary editing page and connects it to Java code. Methods such as requestEditorFocus,
 * setHtml and the update helpers push JavaScript into the page. An inner bridge object receives
 * calls from page script and forwards them, with any parsed media list and error, to one
 * JsCallback supplied by the owner. Scroll tracking feeds an ObservableScrollViewCallbacks
 * listener: a down event starts a drag, scroll changes report the offset and infer a direction,
 * and up or cancel reports that direction. While the page sits at its top and the finger pulls
 * further down, move events are offered to a parent view group that may take over the gesture.
 */
package com.mivavan.diary.editor.v19;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;

import com.mivavan.diary.core.model.MediaData;
import com.mivavan.diary.editor.BaseDiaryEditor;
import com.mivavan.diary.util.EditorHelper;
import com.mivavan.diary.util.Logging;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marked for API 19, the level that brings evaluateJavascript, which setHtml relies on; the other
 * page calls go through javascript: URLs.
 */
@TargetApi(19)
public class DiaryEditorV19 extends BaseDiaryEditor {

    /**
     * When null, neither scroll tracking nor the touch hand-off below runs, so both are enabled
     * only through setScrollViewCallbacks.
     */
    private ObservableScrollViewCallbacks mCallbacks;
    private Context mContext;
    /**
     * Last direction inferred in onScrollChanged; it is null until the offset first changes, and
     * that value is what onUpOrCancelMotionEvent receives.
     */
    private ScrollState mScrollState;
    private JsCallback mJsCallback;

    /**
     * Offset at the previous scroll change, compared with the new one to pick a direction; it and
     * mScrollY are kept across state save and restore.
     */
    private int mPrevScrollY;
    private int mScrollY;

    /**
     * mFirstScroll is true from each down event until the next scroll change; mDragging is true
     * from down until up or cancel. Both are passed to onScrollChanged.
     */
    private boolean mFirstScroll;
    private boolean mDragging;

    /**
     * Set once a parent accepts the gesture; later moves in that gesture return false until up or
     * cancel clears it.
     */
    private boolean mIntercepted;
    private MotionEvent mPrevMoveEvent;
    /**
     * Ancestor that is offered moves at the top of the page; when null, the direct parent is used.
     */
    private ViewGroup mTouchInterceptionViewGroup;

    public DiaryEditorV19(Context context) {
        super(context);
        mContext = context;
        init(context);
    }

    public DiaryEditorV19(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(context);
    }

    public DiaryEditorV19(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init(context);
    }

    /**
     * Takes focus both normally and as if from touch before asking the input method to show,
     * because showSoftInput acts on the focused view; SHOW_IMPLICIT lets the system decline.
     */
    private void showSoftKeyboard() {
        requestFocus();
        requestFocusFromTouch();
        InputMethodManager ims = (InputMethodManager)
                this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        ims.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }

    class JsObject {
        protected DiaryEditorV19 mEditor;

        public JsObject(DiaryEditorV19 editor) {
            mEditor = editor;
        }

        @JavascriptInterface
        public void test(String content) {
            Logging.e("JsObjectV14-test: %s", content);
        }

        /**
         * Expects an object with a "medias" array whose entries each carry string url, mimetype,
         * hash and poster; malformed JSON or a missing key throws JSONException. Example:
         * {"medias":[{"url":"a","mimetype":"image/png","hash":"h","poster":"p"}]} gives one
         * MediaData with poster hash "p"; an empty array gives an empty list.
         */
        public ArrayList<MediaData> convertJsonToMedia(String source)
                throws JSONException {
            ArrayList<MediaData> result = new ArrayList<MediaData>();
            JSONObject jsonObject = new JSONObject(source);
            JSONArray medias = jsonObject.getJSONArray("medias");
            int count = medias.length();
            for (int i = 0; i < count; i++) {
                JSONObject object = medias.getJSONObject(i);

                MediaData media = new MediaData(object.getString("url"),
                        object.getString("mimetype"), object.getString("hash"));
                media.mPosterHash = object.getString("poster");

                result.add(media);
            }
            return result;
        }

        @JavascriptInterface
        public void clickOnMedia(String url, String mimetype, String hash) {
            mEditor.getJsCallback().onMediaClick(new MediaData(url, mimetype, hash), null);
        }

        /**
         * On any failure, the callback still gets the html and title, together with an empty media
         * list and the error, so receivers should check the throwable rather than the list size.
         */
        @JavascriptInterface
        public void finishEditing(String diaryHtml, String diaryTitle, String mediasJson) {
            try {
                ArrayList<MediaData> mediaDataList = convertJsonToMedia(mediasJson);
                mEditor.getJsCallback().onFinishEditing(diaryHtml, diaryTitle, mediaDataList, null);
            } catch (Throwable e) {
                mEditor.getJsCallback().onFinishEditing(diaryHtml, diaryTitle, new ArrayList<MediaData>(), e);
            }
        }

        @JavascriptInterface
        public void onEvalDone(int id) {
            mEditor.getJsCallback().onEvalDone(id);
        }

        @JavascriptInterface
        public void paste() {
            mEditor.paste();
        }

        @JavascriptInterface
        public void getHtml(String html) {
            mEditor.getJsCallback().onGetHtml(html, null);
        }

        /**
         * Only the parsed media list is reported, with the same empty-list-plus-error fallback as
         * finishEditing.
         */
        @JavascriptInterface
        public void getAllMedias(String html, String mediasJson) {
            try {
                ArrayList<MediaData> mediaDataList = convertJsonToMedia(mediasJson);
                mEditor.getJsCallback().onGetMedia(mediaDataList, null);
            } catch (Throwable e) {
                mEditor.getJsCallback().onGetMedia(new ArrayList<MediaData>(), e);
            }
        }

        /**
         * Boolean.parseBoolean is true only for "true", ignoring case; any other text, including
         * null, gives false without throwing.
         */
        @JavascriptInterface
        public void isContentEditable(String contentEditable) {
            try {
                mEditor.getJsCallback().onIsContentEditable(Boolean.parseBoolean(contentEditable), null);
            } catch (Throwable e) {
                mEditor.getJsCallback().onIsContentEditable(false, e);
            }
        }

        @JavascriptInterface
        public void updateToolbar(boolean[] states) {
            mEditor.getJsCallback().onUpdateToolbar(states);
        }
    }

    /**
     * Receives the events that originate in the page; where present, the Throwable is null on
     * success and holds the parse error otherwise.
     */
    public interface JsCallback {
        public void onMediaClick(MediaData mediaData, Throwable throwable);

        public void onFinishEditing(String diaryHtml, String diaryTitle, ArrayList<MediaData> medias, Throwable throwable);

        public void onEvalDone(int id);

        public void onGetHtml(String html, Throwable throwable);

        public void onGetMedia(ArrayList<MediaData> medias, Throwable throwable);

        public void onIsContentEditable(boolean isContentEditable, Throwable throwable);

        public void onUpdateToolbar(boolean[] settings);
    }

    JsCallback getJsCallback() {
        return mJsCallback;
    }

    public int getCurrentScrollY() {
        return mScrollY;
    }

    /**
     * range is the scrollable width beyond the visible extent. Example: range 500 and extent 300
     * give 200; at offset 199 a rightward check returns false because it stops one pixel short of
     * the end, while a leftward check is true for any offset above 0.
     */
    @Override
    public boolean canScrollHor(int direction) {
        final int offset = computeHorizontalScrollOffset();
        final int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (range == 0) return false;
        if (direction < 0) {
            return offset > 0;
        } else {
            return offset < range - 1;
        }
    }

    /**
     * For a focused view hosted by an Activity, the load runs on the UI thread, immediately if
     * already there and posted otherwise, and focus is requested again right after it; in every
     * other case it loads on the calling thread.
     */
    @Override
    public void loadUrl(final String url) {
        if (mContext instanceof Activity && isFocused()) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DiaryEditorV19.super.loadUrl(url);
                    requestFocus();
                }
            });
        } else {
            super.loadUrl(url);
        }
    }

    /**
     * Page script reaches the bridge under the name "Android"; this hook runs when the view is
     * inflated from layout XML.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addJavascriptInterface(new JsObject(this), "Android");
    }

    /**
     * Only ACTION_DOWN is observed here, to reset the drag flags for a new gesture; the decision
     * to intercept stays with the superclass.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mCallbacks != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDragging = true;
                    mFirstScroll = true;
                    mCallbacks.onDownMotionEvent();
                    break;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * The cast assumes the state was produced by onSaveInstanceState below; the offsets are
     * restored before the superclass part.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState) state;
        mPrevScrollY = ss.prevScrollY;
        mScrollY = ss.scrollY;
        super.onRestoreInstanceState(ss.getSuperState());
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.prevScrollY = mPrevScrollY;
        ss.scrollY = mScrollY;
        return ss;
    }

    /**
     * With callbacks set, t is the new vertical offset. Direction is UP when the offset grows and
     * DOWN when it shrinks, and an unchanged offset keeps the old state. Example: previous 100 and
     * t 140 give UP, then t 90 gives DOWN.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mCallbacks != null) {
            mScrollY = t;
            mCallbacks.onScrollChanged(t, mFirstScroll, mDragging);
            if (mFirstScroll) {
                mFirstScroll = false;
            }
            if (mPrevScrollY < t) {
                mScrollState = ScrollState.UP;
            } else if (t < mPrevScrollY) {
                mScrollState = ScrollState.DOWN;
            }
            mPrevScrollY = t;
        }
        // Runs whether or not scroll callbacks are set.
        if (mOnScrollChangedListener != null) {
            mOnScrollChangedListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mCallbacks != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    if (mPrevMoveEvent == null) {
                        mPrevMoveEvent = ev;
                    }
                    // Finger travel since the previous move; a positive value means the finger
                    // moved down the screen.
                    float diffY = ev.getY() - mPrevMoveEvent.getY();
                    mPrevMoveEvent = MotionEvent.obtainNoHistory(ev);
                    // True when this move would pull the content to or past its top. Example:
                    // scrollY 10 with a 15-pixel downward move gives -5, so the parent is offered
                    // the move; at scrollY 300 the same move falls through to normal handling.
                    if (getCurrentScrollY() - diffY <= 0) {
                        if (mIntercepted) {
                            return false;
                        }
                        final ViewGroup parent;
                        if (mTouchInterceptionViewGroup == null) {
                            parent = (ViewGroup) getParent();
                        } else {
                            parent = mTouchInterceptionViewGroup;
                        }

                        float translationX = 0;
                        float translationY = 0;

                        View view = this;
                        // Adds each view's position minus its scroll while walking up to the
                        // parent, converting from this view's coordinates to the parent's.
                        // Example: this view at top 50 inside a container at top 20 gives
                        // translationY 70.
                        while (view != null && view != parent) {
                            translationX += view.getLeft() - view.getScrollX();
                            translationY += view.getTop() - view.getScrollY();
                            view = (View) view.getParent();
                        }

                        // Offsets a copy, so the event passed to super stays in local coordinates.
                        final MotionEvent event = MotionEvent.obtainNoHistory(ev);
                        event.offsetLocation(translationX, translationY);

                        if (parent.onInterceptTouchEvent(event)) {
                            mIntercepted = true;

                            // If the parent wants to intercept ACTION_MOVE,
                            // the child has to receive ACTION_DOWN at first
                            event.setAction(MotionEvent.ACTION_DOWN);

                            // Dispatch is posted so the parent gets the relabelled down event
                            // after the current touch dispatch ends, not from inside it; returning
                            // false stops this view from handling the move.
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    parent.dispatchTouchEvent(event);
                                }
                            });
                            return false;
                        }
                        return super.onTouchEvent(ev);
                    }
                    break;
                // Ends the gesture: clears the interception and drag flags and reports the last
                // direction, which is still null if no scroll change has happened.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mIntercepted = false;
                    mDragging = false;
                    mCallbacks.onUpOrCancelMotionEvent(mScrollState);
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Focus moves through a javascript: URL via loadUrl above; the keyboard is requested right
     * away, without waiting for the script.
     */
    public void requestEditorFocus(boolean openImm) {
        String correctUrl = String.format("javascript:requestEditorFocus()");
        loadUrl(correctUrl);
        if (openImm) {
            showSoftKeyboard();
        }
    }

    public void requestTitleFocus(boolean openImm) {
        String correctUrl = String.format("javascript:requestTitleFocus()");
        loadUrl(correctUrl);

        if (openImm) {
            showSoftKeyboard();
        }
    }

    /**
     * Both values go between single quotes, so downEvent reaches the page as the string "true" or
     * "false", not a boolean.
     */
    public void setContentEditable(boolean downEvent, String title) {
        loadUrl(String.format("javascript:editDiary('%s','%s')",
                downEvent, title));
    }

    /**
     * Null or empty html becomes "", so the script always receives a string literal. It runs
     * through evaluateJavascript with no result callback.
     */
    @Override
    public void setHtml(String id, String html) {
        if (TextUtils.isEmpty(html)) {
            html = "";
        }
        // Escape the content so it stays inside the JS string literal
        evaluateJavascript(String.format("setHtml('%s', '%s')", id,
                EditorHelper.quote(html)), null);
    }


    public void setJsCallback(JsCallback callback) {
        mJsCallback = callback;
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks listener) {
        mCallbacks = listener;
    }

    public void setTouchInterceptionViewGroup(ViewGroup viewGroup) {
        mTouchInterceptionViewGroup = viewGroup;
    }

    public void setTransparentBackground() {
        try {
            setBackgroundColor(Color.TRANSPARENT);
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Throwable e) {
        }
    }

    /**
     * Each update helper fills one fixed page element through setHtml; for example, updateTags
     * writes into the element matched by #tags.
     */
    public void updateCreated(String created) {
        setHtml("#created", created);
    }

    public void updateLocation(String location) {
        setHtml("#location", location);
    }

    public void updateMood(String mood) {
        setHtml("#mood", mood);
    }

    public void updateTags(String tags) {
        setHtml("#tags", tags);
    }

    public void updateWeather(String weather) {
        setHtml("#weather", weather);
    }

    /**
     * Writes the two offsets after the superclass data, and the parcel constructor reads them back
     * in the same order; changing one order without the other swaps the values.
     */
    static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel source) {
                        return new SavedState(source);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
        int prevScrollY;
        int scrollY;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            prevScrollY = in.readInt();
            scrollY = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(prevScrollY);
            out.writeInt(scrollY);
        }
    }

    /**
     * Receives the raw scroll changes from onScrollChanged, whether or not scroll callbacks are
     * set.
     */
    public static interface OnScrollChangedListener {
        public void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    OnScrollChangedListener mOnScrollChangedListener;
}
