/*
 * Bridges a WebView's JavaScript to the diary editor: the page calls the annotated methods, and
 * most of them hand the values to the editor's JS callback. Media lists arrive as JSON strings and
 * are turned into MediaData lists by convertJsonToMedia. When parsing fails, the callback still
 * gets an empty list along with the error instead of nothing. paste goes straight to the editor,
 * and test only logs.
 */
package com.mivavan.diary.editor.v19;

import android.webkit.JavascriptInterface;

import com.mivavan.diary.core.model.MediaData;
import com.mivavan.diary.core.util.Logging;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsObjectV19 {

	protected DiaryEditorV19 mEditor;

	public JsObjectV19(DiaryEditorV19 editor) {
		mEditor = editor;
	}

	@JavascriptInterface
	public void clickOnMedia(String path, String mimeType, String hash) {
		mEditor.getJsCallback().onMediaClick(new MediaData(path, mimeType, hash), null);
	}

	/**
	 * Expects an object whose "medias" array holds objects with string keys "url", "mimetype",
	 * "hash" and "poster"; a missing key throws JSONException, so one bad entry fails the whole
	 * list. For example, {"medias":[]} gives an empty list.
	 */
	public ArrayList<MediaData> convertJsonToMedia(String mediaJson) throws JSONException {
		ArrayList<MediaData> list = new ArrayList<MediaData>();

		JSONObject object = new JSONObject(mediaJson);

		JSONArray mediaArray = object.getJSONArray("medias");

		int length = mediaArray.length();
		for (int i = 0; i < length; i++) {
			JSONObject o = mediaArray.getJSONObject(i);
			MediaData media = new MediaData(o.getString("url"),
					o.getString("mimetype"), o.getString("hash"));
			media.mPosterHash = o.getString("poster");
			list.add(media);
		}

		return list;
	}

	@JavascriptInterface
	public void finishEditing(String html, String draft, String medias) {
		try {
			// Any failure, including a null or malformed medias string, lands in the catch, so the
			// callback always gets a non-null list.
			ArrayList<MediaData> images = convertJsonToMedia(medias);
			mEditor.getJsCallback().onFinishEditing(html, draft, images, null);
		} catch (Throwable e) {
			mEditor.getJsCallback().onFinishEditing(html, draft, new ArrayList<MediaData>(), e);
		}
	}

	@JavascriptInterface
	public void getAllMedias(String tag, String result) {
		try {
			mEditor.getJsCallback().onGetMedia(convertJsonToMedia(result), null);

		} catch (Throwable e) {
			mEditor.getJsCallback().onGetMedia(new ArrayList<MediaData>(), e);
		}
	}

	@JavascriptInterface
	public void getHtml(String html) {
		mEditor.getJsCallback().onGetHtml(html, null);
	}

	@JavascriptInterface
	public void isContentEditable(String isContentEditable) {
		try {
			// parseBoolean is true only for "true", ignoring case; any other text, including null,
			// gives false.
			mEditor.getJsCallback().onIsContentEditable(Boolean.parseBoolean(isContentEditable),
					null);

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
	public void updateToolbar(boolean[] status) {
		mEditor.getJsCallback().onUpdateToolbar(status);
	}

}
