package com.mivavan.diary.theme;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.mivavan.diary.core.util.Logging;
import com.mivavan.diary.util.ThemeUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the theme catalogue and turns it into models, leaving out packages that are already
 * installed.
 */
public class ThemeApiHelper {

	static String URL_JSON_THEME = "https://themes.example/diary/themes.json";

	private static ThemeApiHelper mInstance = null;
	private Context mContext;

	public static interface ParseJsonListener {
		void finished(ArrayList<ApkThemeModel> arrayCollection);
	}

	public ThemeApiHelper(Context context) {
		mContext = context;
	}

	/**
	 * Flavours missing a prototype URI or set name are dropped, and so are packages left with
	 * none; a JSON error returns the packages parsed so far.
	 */
	final ArrayList<ApkThemeModel> fromJsonToApkTheme(String jsonString, HashSet<String> arrayLocal) {
		ArrayList<ApkThemeModel> arrayTheme = new ArrayList<ApkThemeModel>();
		try {
			JSONObject jObject = new JSONObject(jsonString);
			JSONArray jArrayThemeExternal = jObject.getJSONArray("themes");
			ApkThemeModel apk;
			JSONObject jThemeObject;
			JSONObject jObjectFlag;
			JSONArray jArrayFlagThemes;
			ArrayList<ThemeColorModel> pushArray;
			ThemeColorModel colorThemeModel;
			for (int i = 0; i < jArrayThemeExternal.length(); i++) {
				jThemeObject = jArrayThemeExternal.getJSONObject(i);
				apk = new ApkThemeModel();
				apk.mPackgeName = jThemeObject.getString("package_name");
				apk.mUriAgent = Uri.parse(jThemeObject.getString("prototypeUri"));
				pushArray = new ArrayList<ThemeColorModel>();
				jArrayFlagThemes = jThemeObject.getJSONArray("flavors");
				for (int j = 0; j < jArrayFlagThemes.length(); j++) {
					jObjectFlag = jArrayFlagThemes.getJSONObject(j);
					colorThemeModel = new ThemeColorModel();
					colorThemeModel.mUriPrototype = Uri.parse(jObjectFlag.getString("prototypeUri"));
					// An unparsable colour becomes 0 instead of dropping the flavour.
					int color = 0;
					try {
						color = Color.parseColor(jObjectFlag.getString("color"));
					} catch (Exception e) {
					}
					colorThemeModel.mValueColor = color;
					colorThemeModel.mSet = jObjectFlag.getString("set");
					if (!colorThemeModel.isDownloadEmpty())
						pushArray.add(colorThemeModel);
				}
				apk.mArrayTheme = pushArray;
				if (!apk.isDownloadEmpty() && !ThemeUtil.checkPackageExists(arrayLocal, apk.mPackgeName))
					arrayTheme.add(apk);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return arrayTheme;
	}

	/**
	 * The check and the creation are not done as one atomic step, so two threads can each create
	 * an instance; the first context passed is kept.
	 */
	public static ThemeApiHelper getInstance(Context context) {
		if (mInstance == null)
			synchronized (ThemeApiHelper.class) {
				mInstance = new ThemeApiHelper(context);
			}
		return mInstance;
	}

	/**
	 * Returns an empty string for any status other than 200; the body is decoded as UTF-8.
	 */
	final String httpGetFromCloud(final String jsonUrl) throws IOException {
		String result = "";
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(jsonUrl);
		HttpResponse httpResponse = httpClient.execute(httpGet);
		int status = httpResponse.getStatusLine().getStatusCode();
		if (status == HttpStatus.SC_OK) {
			InputStream inputStream = httpResponse.getEntity().getContent();
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] temp = new byte[2048];
			int i;
			while ((i = inputStream.read(temp)) != -1) {
				bo.write(temp, 0, i);
			}
			byte[] buf = bo.toByteArray();
			try {
				inputStream.close();
				bo.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			result = new String(buf, "utf-8");
		}

		return result;
	}

	/**
	 * Downloads and parses in the background; the listener runs on the UI thread and gets an empty
	 * list on any failure.
	 */
	public void getJsonFromSever(final ParseJsonListener listener, final HashSet<String> arrayLocal) {
		new AsyncTask<Void, Void, ArrayList<ApkThemeModel>>() {

			@Override
			protected ArrayList<ApkThemeModel> doInBackground(Void... params) {
				ArrayList<ApkThemeModel> arrayCollection = new ArrayList<ApkThemeModel>();
				try {
					String jsonString = httpGetFromCloud(System.getProperty("diary.themes", URL_JSON_THEME));
					if (!TextUtils.isEmpty(jsonString)) {
						Logging.e(jsonString);
						arrayCollection = fromJsonToApkTheme(jsonString, arrayLocal);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				return arrayCollection;
			}

			@Override
			protected void onPostExecute(ArrayList<ApkThemeModel> result) {
				listener.finished(result);
			};
		}.execute();
	}

}
