/*
 * A bridge whose @JavascriptInterface methods page script can call. Each method forwards to
 * mEditor.getJsCallback(), apart from paste and test. Parse failures reach the callback as an
 * error with an empty list instead of being thrown.
 */
package com.mivavan.diary.view;

import android.webkit.JavascriptInterface;

import com.mivavan.diary.model.MediaData;
import com.mivavan.diary.util.Logging;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsObject {
    protected DiaryEditor mEditor;

    public JsObject(DiaryEditor editor) {
        mEditor = editor;
    }

    @JavascriptInterface
    public void clickOnMedia(String url, String mimeType, String hash) {
        mEditor.getJsCallback().onMediaClick(new MediaData(url, mimeType, hash), null);
    }

    /**
     * Expects {"medias":[{"url","mimetype","hash","poster"}]}, and every key is required. One bad
     * entry throws JSONException and no partial list is returned.
     */
    public ArrayList<MediaData> convertJsonToMedia(String json) throws JSONException {
        ArrayList<MediaData> result = new ArrayList<>();
        JSONObject root = new JSONObject(json);
        JSONArray medias = root.getJSONArray("medias");
        int l = medias.length();
        for (int i = 0; i < l; i++) {
            JSONObject o = medias.getJSONObject(i);
            MediaData mediaData = new MediaData(o.getString("url"), o.getString("mimetype"), o.getString("hash"));
            mediaData.mPosterHash = o.getString("poster");
            result.add(mediaData);
        }
        return result;
    }

    @JavascriptInterface
    public void finishEditing(String title, String description, String json) {
        // The callback call is inside the try as well, so an exception from onFinishEditing itself
        // leads to a second call with an empty list and that exception.
        try {
            ArrayList<MediaData> medias = convertJsonToMedia(json);
            mEditor.getJsCallback().onFinishEditing(title, description, medias, null);
        } catch (Throwable e) {
            mEditor.getJsCallback().onFinishEditing(title, description, new ArrayList<MediaData>(), e);
        }
    }

    @JavascriptInterface
    public void getAllMedias(String id, String json) {
        try {
            ArrayList<MediaData> medias = convertJsonToMedia(json);
            mEditor.getJsCallback().onGetMedia(medias, null);
        } catch (Throwable e) {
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
            // parseBoolean returns true only for "true" in any letter case and does not throw, so
            // null or other text gives false.
            mEditor.getJsCallback().onIsContentEditable(Boolean.parseBoolean(value), null);
        } catch (Throwable e) {
            mEditor.getJsCallback().onIsContentEditable(false, e);
        }
    }

    @JavascriptInterface
    public void paste() {
        mEditor.paste();
    }

    @JavascriptInterface
    public void test(String body) {
        Logging.e("JsObject-test: %s", body);
    }

    @JavascriptInterface
    public void updateToolbar(boolean[] state) {
        mEditor.getJsCallback().onUpdateToolbar(state);
    }

}
