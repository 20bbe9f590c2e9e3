/*
 * Page-script bridge for DiaryEditorV14 that turns each JavaScript call into a call on the
 * editor's JsCallback. Media lists arrive as JSON text and are parsed here into MediaData lists.
 * Parse errors never escape to the script side: they are passed to the callback along with an
 * empty list.
 */
package com.mivavan.diary.editor.v14;

import android.webkit.JavascriptInterface;

import com.mivavan.diary.core.model.MediaData;
import com.mivavan.diary.core.util.Logging;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsObjectV14 {
    protected DiaryEditorV14 mEditor;

    public JsObjectV14(DiaryEditorV14 editor) {
        mEditor = editor;
    }

    @JavascriptInterface
    public void clickOnMedia(String url, String mimeType, String hash) {
        mEditor.getJsCallback().onMediaClick(new MediaData(url, mimeType, hash), null);
    }

    /**
     * Parses {"medias":[{url, mimetype, hash, poster}, ...]} in array order. Every key is
     * required, so one entry without poster throws and no list is returned.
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
            // The html and text are still delivered when the media JSON fails to parse.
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
            // parseBoolean never throws and returns false for null or anything other than "true"
            // in any letter case.
            mEditor.getJsCallback().onIsContentEditable(
                    Boolean.parseBoolean(value), null);
        } catch (Throwable e) {
            mEditor.getJsCallback().onIsContentEditable(false, e);
        }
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
        // The flag array is passed on unchanged; its meaning is left to the callback.
        mEditor.getJsCallback().onUpdateToolbar(toolbar);
    }
}
