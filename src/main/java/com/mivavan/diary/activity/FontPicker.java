/*
 * Shows font catalogue web pages in a swipeable pager with a title indicator and applies the font
 * a page chooses. Each page is a WebViewFragment whose JavaScript calls onApply through the App
 * interface. The request becomes a Font and goes to onFontSelect. Fonts of type 2 are first
 * downloaded by DownloadTask to their font file and then loaded as a typeface, while other types
 * are applied at once. onFinish deletes the old font's file, stores the new font in Config and
 * closes the activity with RESULT_OK.
 */
package com.mivavan.diary.activity;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.mivavan.about.Intents;
import com.mivavan.analytics.Analytics;
import com.mivavan.diary.DiaryApplication;
import com.mivavan.diary.R;
import com.mivavan.diary.core.model.Font;
import com.mivavan.diary.core.util.AppUtil;
import com.mivavan.diary.core.util.Logging;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.util.FontFactory;
import com.mivavan.diary.util.ImageLoader;
import com.mivavan.diary.util.transformer.TransformerUtil;
import com.mivavan.diary.view.CircularProgressView;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class FontPicker extends BaseDialogWhenLarge {
	private ViewPager viewpager;
	private TitlePageIndicator indicator;

	public static class WebViewFragment extends Fragment {
		/**
		 * Holds the page address from the arguments; it also serves as the home used to decide
		 * which links stay inside the WebView.
		 */
		private String url_font;
		WebView mWebView;
		/**
		 * Set when an apply request is accepted and cleared in onPostExecute; while it is true,
		 * further onApply calls are ignored.
		 */
		Boolean mDownloading = false;
		CircularProgressView mProgressView;
		public Config mConf;

		/**
		 * Clears the image loader's cache after a downloaded font is applied; any failure is
		 * swallowed, so applying the font still proceeds.
		 */
		private void clearCacheImage() {
			try {
				ImageLoader loader = new ImageLoader (getActivity(), 0);
				loader.clearCache ();
			} catch (Throwable th) {
				// failures while clearing the image cache are ignored
			}
		}

		/**
		 * Runs the download off the UI thread, while onPreExecute and onPostExecute update the
		 * spinner and pass the result to onDone on the UI thread.
		 */
		class DownloadTask extends AsyncTask<Font, Integer, Font> {
			// Downloads the remote font into its font file and returns it with the cache path set
			@Override
			protected Font doInBackground(Font... params) {
				HttpURLConnection urlConnection = null;
				InputStream in = null;
				OutputStream out = null;
				try {
					Logging.e("download %s", params[0].url);
					URL url = new URL(params[0].url);
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.connect();
					// Only an HTTP 200 response is saved; other codes and any exception fall
					// through to return null, which onPostExecute reports as a failed download.
					if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						in = urlConnection.getInputStream();
						File f = params[0].getFontFile(getActivity().getApplicationContext());
						out = new FileOutputStream(f);
						byte[] buffer = new byte[1024];
						int bufferLength = 0;
						// Copies in 1024-byte chunks until the end of the stream, stopping early
						// if the task is cancelled.
						while ((bufferLength = in.read(buffer)) != -1) {
							if (isCancelled()) {
								in.close();
								break;
							} else {
								out.write(buffer, 0, bufferLength);
							}
						}
						params[0].cache = f.getAbsolutePath();
						return params[0];
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
				} finally {
					// The streams and the connection are released on every path, whether the
					// download succeeded or failed.
					try {
						if (out != null) {
							out.close();
						}
						if (in != null) {
							in.close();
						}
					} catch (IOException ex) {
						ex.printStackTrace();
					}
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Font result) {
				try {
					mProgressView.setVisibility(View.GONE);
					mDownloading = false;
					// A null result or an empty cache path counts as failure and shows a short
					// toast.
					if (result != null && !TextUtils.isEmpty(result.cache)) {
						onDone(result);
					} else {
						Toast.makeText(getActivity().getApplicationContext(), R.string.font_download_failed, Toast.LENGTH_SHORT).show();
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mProgressView.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Deletes the previous font's file before replacing the font in Config, then ends the
		 * activity with RESULT_OK so the caller can react.
		 */
		private void onFinish (Font result) {
			mConf.getFont().deleteFontFile(getActivity());
			mConf.setFont(result);
			getActivity().setResult(RESULT_OK);
			getActivity().finish();
		}

		protected void onDone(Font result) {
			if (result != null) {
				// A downloaded font is applied only if a typeface loads from its file; the font
				// theme is then switched off and cached images are cleared. If loading fails, a
				// long toast is shown and the activity stays open.
				if (result.type == 2) {
					Typeface tf = FontFactory.getInstance().reloadTypeFace(getActivity(), result);
					Logging.e("font donwload done %s,%s", result.name, result.getFontFile(getActivity().
							getApplicationContext()));
					if (tf != null) {
						mConf.setUseFontTheme(false);
						clearCacheImage();
						onFinish(result);
					} else {
						Toast.makeText(getActivity(), R.string.font_apply_failed, Toast.LENGTH_LONG).show();
					}
				} else {
					onFinish (result);
				}
				// The event is sent for every non-null result, including a type 2 font whose
				// typeface failed to load.
				Analytics.sendEvent(getActivity().getApplication(), "font", "set", result.name);
			}
		}

		/**
		 * Type 2 goes through DownloadTask and any other type is applied directly; exceptions are
		 * logged, not rethrown.
		 */
		protected void onFontSelect(Font font) {
			try {
				if (font.type == 2) {
					DownloadTask task = new DownloadTask();
					task.execute(font);
				} else {
					onDone(font);
				}
			} catch (Throwable ex) {
				Logging.e(ex);
			}
		}

		/**
		 * Passes the URL in the arguments bundle so it survives fragment recreation.
		 */
		public static WebViewFragment getInstance (String url) {
			WebViewFragment instance = new WebViewFragment ();
			Bundle args = new Bundle ();
			args.putString("extra_url_web", url);
			instance.setArguments(args);
			return instance;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			mConf = Config.get(getActivity());
			ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_web_view, container, false);
			url_font = getArguments().getString("extra_url_web");
			mProgressView = (CircularProgressView) v.findViewById(R.id.progress);
			mProgressView.setVisibility(View.VISIBLE);
			mProgressView.setIndeterminate(true);
			mWebView = (WebView) v.findViewById(R.id.webview);
			// Exposes JsInterface to page scripts as the global object App, which only works
			// because JavaScript is enabled below.
			mWebView.addJavascriptInterface(new JsInterface(), "App");
			WebSettings settings = mWebView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setAllowContentAccess(true);
			settings.setAllowFileAccess(true);
			settings.setDomStorageEnabled(true);
			mWebView.setScrollbarFadingEnabled(true);
			// The two file-URL settings exist only from API 16, so they are set only when
			// DiaryApplication.API16 is true.
			if (DiaryApplication.API16) {
				settings.setAllowFileAccessFromFileURLs(true);
				settings.setAllowUniversalAccessFromFileURLs(false);
			}
			mWebView.setWebViewClient(new WebViewClient () {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Uri target = Uri.parse(url);
					Uri home = Uri.parse(url_font);
					if (TextUtils.equals(target.getScheme(), home.getScheme()) && TextUtils.equals(target.getHost(), home.getHost())) {
						return false;
					}
					if (getActivity() != null) {
						Intents.openUrl(getActivity(), url);
					}
					return true;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					mProgressView.setVisibility(View.GONE);
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					mProgressView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					if (getActivity() != null && isAdded()) {
						if (!AppUtil.checkInternetConnection(getActivity())) {
							mWebView.loadData(String.format ("<html><body>%s</body></html>", getString(R.string.no_internet_connection)),
									"text/html", "utf-8");
						} else {
							mWebView.loadData(String.format ("<html><body>%s</body></html>", description), "text/html", "utf-8");
						}
					}
				}

			});
			mWebView.loadUrl(url_font);
			return v;
		}

		/**
		 * Page JavaScript calls these methods on a WebView background thread, so each one moves to
		 * the UI thread through runOnUiThread before touching fragment state.
		 */
		class JsInterface {
			@JavascriptInterface
			public void onApply (final String name, final String urlDownload, final String
					type) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						synchronized (mDownloading) {
							if (!mDownloading) {
								mDownloading = true;
								Font f = new Font ();
								f.name = name;
								f.url = urlDownload;
								Logging.e("font %s,%s", f.name, f.url);
								// A type that does not parse as an integer, including null, is
								// treated as 2, so the font gets downloaded.
								try {
									f.type = Integer.parseInt(type);
								} catch (Throwable ex) {
									f.type = 2;
								}
								onFontSelect(f);
							}
						}
					}
				});
			}

			@JavascriptInterface
			public void onOpenLink (final String uri) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (uri != null) {
							// A mailto link starts an email with the prefix stripped to give the
							// address; any other link opens externally.
							if (uri.startsWith("mailto")) {
								Intents.startEmailIntent(getActivity(), uri.replace("mailto:", ""), "Suggest a font", "");
							} else {
								Intents.openUrl(getActivity(), uri);
							}
						}
					}
				});
			}
		}

	}

	/**
	 * Creates one WebViewFragment per URL; returning POSITION_NONE makes the pager rebuild its
	 * pages whenever the data set changes.
	 */
	public class PagerAdapter extends FragmentStatePagerAdapter {
		ArrayList<String> mUrlFonts;

		public PagerAdapter(FragmentManager fm, ArrayList<String> urlFonts) {
			super(fm);
			mUrlFonts = urlFonts;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

		@Override
		public int getCount() {
			return mUrlFonts.size();
		}

		@Override
		public Fragment getItem(int position) {
			return WebViewFragment.getInstance(mUrlFonts.get(position));
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles cover positions 0 to 2, and any other position falls back to the first title.
			String title = getResources().getString(R.string.font_best);
			if (position == 0) {
				title = getResources().getString(R.string.font_best);
			} else if (position == 1) {
				title = getResources().getString(R.string.font_other);
			} else if (position == 2) {
				title = getResources().getString(R.string.about_us);
			}
			return title;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super .onCreate(savedInstanceState);
		setContentView(R.layout.activity_font);
		viewpager = (ViewPager) findViewById(R.id.font_content);
		ArrayList<String> urls = new ArrayList<String> ();
		// The pages' base can be set by the system property diary.fonts; unset, the code's own site.
		String base = System.getProperty("diary.fonts", "https://www.sample-journal.example/fonts/");
		// Three pages are built, two catalogue queries and an about page, in the order
		// getPageTitle names them.
		urls.add(base + "fonts_analytics.html?q=favorite");
		urls.add(base + "fonts_analytics.html?q=other");
		urls.add(base + "fonts_about.html");

		adapter = new PagerAdapter(getSupportFragmentManager(), urls);
		indicator = (TitlePageIndicator) findViewById(R.id.indicator);
		viewpager.setAdapter(adapter);
		indicator.setViewPager(viewpager);
		TransformerUtil.setTransformerStyle(this, viewpager);

        initBannerAd();
	}

	private PagerAdapter adapter;
}
