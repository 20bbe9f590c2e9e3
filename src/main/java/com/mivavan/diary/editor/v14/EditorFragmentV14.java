/*
 * Shows and edits one diary entry: a plain title field, a WebView content editor driven by
 * JavaScript, and header and footer views for mood, tags, weather, location, dates and author.
 * onCreateView inflates and wires the views, binds the DiaryItem to them, then loads an HTML
 * template into the editor. Once the page finishes loading, the content is pushed in through
 * javascript: URLs and the current edit mode is applied. The shared mode field decides which view
 * holds focus, which keyboard the host activity shows, whether the footer is visible and whether
 * updateEditMode saves. Page callbacks arrive through two bridge objects that post their work to
 * the UI thread before touching views.
 */
package com.mivavan.diary.editor.v14;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.mivavan.diary.util.BitmapUtil;
import com.mivavan.diary.util.EditorHelper;
import com.mivavan.diary.util.FabricHelper;
import com.mivavan.diary.util.ImageLoader;
import com.mivavan.diary.util.Logging;
import com.mivavan.diary.util.ViewUtil;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.mivavan.util.ThemeUtil;

import java.util.ArrayList;

public class EditorFragmentV14 extends BaseEditorFragment {

	/**
	 * Assigned by initScrollView, the last step of onCreateView; enableEditMode keeps its edit
	 * mode in step with mode.
	 */
	ScrollViewEx mScrollView;
	private View contentView;
	private TextView createdView;
	private TextView modifiedView;
	private TextView weatherView;
	private TextView locationView;
	private View footer;
	private TextView feeling;
	private EditText titleEdit;
	protected DiaryEditorV14 mEditor;
	private TextView tagsView;
	private View root;
	/**
	 * The last view that gained focus while editing; showSoftKeyboard(MODE.EDITING) reopens the
	 * keyboard on it, and it stays null until such a focus change.
	 */
	private View focusView;
	public boolean isVisible = false;

	View headerBar;
	private View dividerUp;
	/**
	 * Records whether the theme left the divider visible, so updateHeadBarView brings back only a
	 * divider the theme shows.
	 */
	private boolean mHasDecor = true;
	private TextView authorView;
	private ImageView authorView_IMG;

	/**
	 * The header's measured height, read after layout; it is zero until then, and onScrollChanged
	 * does nothing while it is zero, which also keeps it from dividing by zero.
	 */
	int mParallaxImageHeight;

	/**
	 * Sizes the drawable to an indicatorSize square because setCompoundDrawables uses the
	 * drawable's own bounds; any failure returns null, which setCompoundDrawables treats as no
	 * icon.
	 */
	private Drawable getIndicatorDrawable(int res) {
		Drawable topDra = null;

		try {
			topDra = getResources().getDrawable(res);
			if (topDra != null) {
				topDra.setBounds(0, 0, indicatorSize, indicatorSize);
			}
		} catch (Throwable e) {
			topDra = null;
		}

		return topDra;
	}

	protected void setDiary(DiaryItem diaryItem) {

		// The content is quoted so it can sit inside the single-quoted argument of the javascript:
		// URL; the page's setDiary function only exists once the template has loaded.
		String jsonData = EditorHelper.quote(diaryItem.getContent());
		mEditor.loadUrl(String.format("javascript:setDiary('%s')", jsonData));
	}

	@Override
	protected void setContentEditable(boolean editable) {
		// The boolean is formatted as the text true or false inside the script call; the WebView
		// itself is also disabled and, when read-only, loses focus so the keyboard does not stay
		// on it.
		mEditor.loadUrl(String.format("javascript:editDiary('%s')", editable));
		mEditor.setContentEditable(editable);
		mEditor.setEnabled(editable);

		if (!editable) {
			mEditor.clearFocus();
		}

		tagsView.setEnabled(editable);
		weatherView.setEnabled(editable);

	}

	@Override
	protected void initEditor(View root) {
		// The focus listener and JS callback are set before super.initEditor runs; the page
		// reaches JsDiaryEditor under the name App, and the base URL lets relative paths in the
		// template resolve to raw resources. Loading completes later, in onWebpagePageFinished.
		mEditor = (DiaryEditorV14) root.findViewById(R.id.DwEdit);
		mEditor.setOnFocusChangeListener(this);
		mEditor.setJsCallback(new DiaryJsCallback());
		super.initEditor(root);
		mEditor.setTransparentBackground();
		mEditor.addJavascriptInterface(new JsDiaryEditor(mEditor), "App");
		String p = ThemeManager.get().genEditorTemplate();
		mEditor.loadDataWithBaseURL("file:///android_res/raw/", p, "text/html", "utf-8", null);
	}

	private void initBars(View root) {
		indicatorSize = getResources().getDimensionPixelSize(R.dimen.size_emoji_icon);
		headerBar = root.findViewById(R.id.header_bar);
		dividerUp = root.findViewById(R.id.divider_up);

		// Posted so it runs after layout, when the measured height is known; read earlier it would
		// be zero.
		headerBar.post(new Runnable() {

			@Override
			public void run() {
				mParallaxImageHeight = headerBar.getMeasuredHeight();
				ThemeManager.get().applyHeaderBackground(headerBar);
			}
		});

		ThemeManager.get().applyHeaderDecor(dividerUp);
		mHasDecor = dividerUp.getVisibility() != View.GONE;

		contentView = root.findViewById(R.id.content_view);
		feeling = (TextView) root.findViewById(R.id.feeling);
		authorView = (TextView) root.findViewById(R.id.author);
		authorView_IMG = (ImageView) root.findViewById(R.id.img_author);
		footer = root.findViewById(R.id.footer);
		createdView = (TextView) root.findViewById(R.id.created);
		modifiedView = (TextView) root.findViewById(R.id.modified);
		weatherView = (TextView) root.findViewById(R.id.weather);
		locationView = (TextView) root.findViewById(R.id.location);
		tagsView = (TextView) root.findViewById(R.id.tags);

		titleEdit = (EditText) root.findViewById(R.id.title);
		// Stays disabled until updateTitleEdit enables it for edit mode.
		titleEdit.setEnabled(false);
		titleEdit.setOnFocusChangeListener(this);

		titleEdit.requestFocus();
		titleEdit.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		// The Next action or a hardware Enter press moves into content editing with the cursor at
		// the end; returning true consumes the key so the single-line title never gets a newline.
		titleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT
						|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					try {
						mode = MODE.CONTENT;
						updateEditMode();
						mEditor.moveCursorToEnd();
						// Posted so the scroll to the bottom happens after the layout changes
						// caused by updateEditMode.
						mScrollView.post(new Runnable() {

							@Override
							public void run() {
								mScrollView.fullScroll(View.FOCUS_DOWN);
							}
						});
					} catch (Throwable e) {
						e.printStackTrace();
					}
					return true;
				}
				return false;
			}
		});

		tagsView.setOnClickListener(this);

		createdView.setOnClickListener(this);

		feeling.setOnClickListener(this);

		ThemeManager.get().applyColorPrimaryText(titleEdit);

		ThemeManager.get().applyColorsecondaryText(createdView, modifiedView, weatherView, locationView, tagsView, feeling, tagsView, feeling, authorView);

	}

	private void initScrollView(View root) {
		mScrollView = (ScrollViewEx) root.findViewById(R.id.scrollView);
	}

	/**
	 * Runs once the page has loaded: in OFF mode the context is refreshed, otherwise it is set up
	 * only if needed, then edit mode and keyboard follow the current mode.
	 */
	private void onEdit() {
		// update context
		if (mode == MODE.OFF) {
			updateContext();
		} else {
			initContextIfNeed();
		}

		enableEditMode();

		// update keyboard
		updateKeyboardMode(mode);
	}

	/**
	 * Adds the current title text and forwards to the base class; a failure is reported rather
	 * than thrown back into the UI-thread runnable.
	 */
	private void onFinishEditing(String content, String html, ArrayList<MediaData> medias, boolean dirty, Throwable e) {
		try {
			onFinishEditing(titleEdit.getText().toString(), content, html, medias, dirty, e);
		} catch (Throwable e1) {
			FabricHelper.report(this, "onFinishEditing fail", e1);
		}
	}

	/**
	 * Puts the cursor at the end of an EditText, for example after the 5th character of "Hello";
	 * empty text and non-EditText views such as the WebView editor are left alone, and errors are
	 * swallowed.
	 */
	private void scrollToEndSelection(View v) {
		try {
			if (v instanceof EditText) {
				String text = ((EditText) v).getText().toString();
				int size = text.length();
				if (size > 0) {
					((EditText) v).setSelection(size);
				}
			}
		} catch (Throwable e) {

		}

	}

	/**
	 * Receives the editor page's answers; a media tap is handled in two steps, onMediaClick then
	 * onGetMedia.
	 */
	class DiaryJsCallback implements DiaryEditorV14.JsCallback {

		/**
		 * Returns the index of the first item whose mHash matches; with hashes [a, b, c] and
		 * current b it returns 1. With no current item or no match it returns 0, so the viewer
		 * opens on the first item.
		 */
		private int getCurrentPhoto(ArrayList<MediaData> datas, MediaData current) {
			if (current != null) {
				for (int i = 0; i < datas.size(); i++) {
					MediaData d = datas.get(i);
					if (d.mHash.equals(current.mHash)) {
						return i;
					}
				}
			}

			return 0;
		}

		@Override
		public void onMediaClick(final MediaData MediaData, Throwable e) {
			getEditorActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mCurrentData = MediaData;
					mEditor.getAllMedias("");
				}
			});
		}

		@Override
		public void onGetMedia(ArrayList<MediaData> data, Throwable e) {
			if (data == null || data.size() == 0 || mCurrentData == null) {
				return;
			}

			mCurrentPhoto = getCurrentPhoto(data, mCurrentData);

			Intent intent = new Intent(getAppContext(), MediaViewerActivity.class);
			intent.putExtra("_EXTRA_ARRAY_MEDIADATA_VIEWER_ACTIVITY", data);
			intent.putExtra("_EXTRA_DIARY_ITEM_ID_VIEWER_ACTIVITY", mDiaryItem.getId());
			intent.putExtra("_EXTRA_CURRENT_PHOTO_VIEWER_ACTIVITY", mCurrentPhoto);
			startActivityForResult(intent, 103);
		}

		@Override
		public void onIsContentEditable(boolean editable, Throwable e) {

		}

		@Override
		public void onEvalDone(final int flag) {
			try {
				getEditorActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (flag == 1) {
						}

					}
				});

			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFinishEditing(String text, String html, ArrayList<MediaData> medias, Throwable e) {
		}

		@Override
		public void onGetHtml(final String text, Throwable e) {

		}

		@Override
		public void onUpdateToolbar(boolean[] actions) {
			if (actions != null)
				getEditorActivity().onUpdateToolbar(actions);
		}

	}

	/**
	 * Joins tag keys with ", " and no trailing separator, so keys work and trip give "work, trip";
	 * with no tags the view is hidden, though its icon is still set.
	 */
	void updateTags() {
		tagsView.setCompoundDrawables(getIndicatorDrawable(R.drawable.ic_tag), null, null, null);
		ArrayList<Tags> tags = mDiaryItem.getArrayListTags();
		if (tags != null && !tags.isEmpty()) {
			int size = tags.size();
			String values = "";

			for (int i = 0; i < size; i++) {
				Tags tag = tags.get(i);
				if (i == size - 1) {
					values = values + tag.getKey();
				} else {
					values = values + tag.getKey() + ", ";
				}
			}
			tagsView.setText(values);
			tagsView.setVisibility(View.VISIBLE);
		} else {
			tagsView.setVisibility(View.GONE);
		}
	}

	/**
	 * An empty title clears the field; otherwise the title is parsed as HTML, falling back to the
	 * raw text if parsing throws. Any other error stops binding at that point, leaving the
	 * remaining views unbound.
	 */
	protected void bindDiaryToViews(DiaryItem item) {
		try {
			Context context = getAppContext();
			if (TextUtils.isEmpty(item.getTitle())) {
				titleEdit.setText("");
			} else {
				try {
					titleEdit.setText(Html.fromHtml(item.getTitle()));
				} catch (Throwable e) {
					titleEdit.setText(item.getTitle());
					FabricHelper.report(this, "bindDiaryToViews", e);
				}
			}

			updateTags();

			updateMoods();

			updateWeather();

			updateLocation();

			updateCreatedTime();

			modifiedView.setText(getString(R.string.modified_, formatDateTime(item.getTimeEdit())));
			modifiedView.setCompoundDrawables(getIndicatorDrawable(R.drawable.icon_calendar), null, null, null);

			Diary diary = getDiary();
			// When logged in, the author shows the creator's name and cached avatar; otherwise it
			// shows the diary's title and its generated avatar.
			if (mConf.isLogin()) {
				new ImageLoader(context, R.drawable.bg_tranparent).displayImage(
						item.getCreateImagePathCache(AccountManager.get(context).getAccountInfo(item.getCreateBy()), diary), authorView_IMG);
				authorView.setText(item.getCreateName());
			} else {
				authorView.setText(diary.getTitle());
				authorView_IMG.setImageDrawable(BitmapUtil.getAvatarDiary(context, diary));
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	protected BaseDiaryEditor getEditor() {
		return mEditor;
	}

	@Override
	protected void updateHeadBarView(boolean hide) {
		if (hide) {
			dividerUp.setVisibility(View.GONE);
			headerBar.requestLayout();
			ViewUtil.moveToolbar(-headerBar.getHeight(), headerBar, contentView, root.getHeight());
		} else {
			if (mHasDecor)
				dividerUp.setVisibility(View.VISIBLE);
			headerBar.requestLayout();
			ViewUtil.moveToolbar(0, headerBar, contentView, root.getHeight());
		}
	}

	/**
	 * The title is hidden only when read-only and empty; in edit mode it stays visible even when
	 * empty, so there is a place to type.
	 */
	private void updateTitleEdit(boolean editMode) {
		String text = titleEdit.getText().toString();
		titleEdit.setEnabled(editMode);
		titleEdit.setVisibility(!editMode && TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void updateCreatedTime() {
		createdView.setText(formatDateTime(mDiaryItem.getTimeCreated()));
	}

	@Override
	protected void enableEditMode() {
		// Any mode other than OFF counts as edit mode; it is read before super.enableEditMode
		// runs.
		boolean editMode = mode != MODE.OFF;
		super.enableEditMode();
		updateDetailItem(editMode);
		updateTitleEdit(editMode);

		if (editMode) {
			mScrollView.setEditMode(true);
		} else {
			mScrollView.setEditMode(false);
		}
	}

	/**
	 * Saves automatically whenever the mode is not OFF, or when canSave was set; canSave is
	 * cleared first, so one request gives one save. Example: onFinishEditing sets OFF and canSave
	 * true, which gives exactly one save on leaving edit mode.
	 */
	@Override
	protected void updateEditMode() {
		enableEditMode();
		updateKeyboardMode(mode);
		if (mode != MODE.OFF || canSave) {
			canSave = false;
			autoSave = true;
			onSave();
		}

	}

	private void updateDetailItem(boolean isOn) {
		// The footer of details is shown only while reading, then location and weather are
		// refreshed.
		footer.setVisibility(isOn ? View.GONE : View.VISIBLE);

		updateLocation();
		updateWeather();
	}

	@Override
	protected void updateLocation() {
		// The toolbar location icon follows the entry: the off icon when there is no location, the
		// tinted icon when one is set.
		try {
			if (TextUtils.isEmpty(mDiaryItem.getLocation())) {
				locationView.setVisibility(View.GONE);
				getEditorActivity().getEditorToolbar().setLocationDra(R.drawable.icon_location_off, null);

			} else {
				Drawable drawable = getIndicatorDrawable(R.drawable.icon_location);
				drawable.setColorFilter(mColorFilter);
				locationView.setCompoundDrawables(drawable, null, null, null);
				locationView.setText(mDiaryItem.getLocation());
				locationView.setVisibility(View.VISIBLE);
				getEditorActivity().getEditorToolbar().setLocationDra(R.drawable.icon_location, mColorFilter);
			}

		} catch (Throwable e) {
			Logging.e(e);
		}
	}

	@Override
	protected void updateWeather() {
		try {
			// The stored weather id is resolved to a Weather; an unknown id hides the view, clears
			// its text and resets the generic icon.
			Weather weather = EditorHelper.getWeather(getAppContext(), mDiaryItem.getWeather());
			if (weather != null) {
				weatherView.setText(weather.mName + " " + formateTemperature(getAppContext(), mDiaryItem));
				Drawable drawable = getIndicatorDrawable(weather.mIconResId);
				weatherView.setCompoundDrawables(drawable, null, null, null);
				weatherView.setVisibility(View.VISIBLE);
			} else {
				weatherView.setVisibility(View.GONE);
				weatherView.setText("");
				weatherView.setCompoundDrawables(getIndicatorDrawable(R.drawable.ic_weather), null, null, null);
			}

		} catch (Throwable e) {
			Logging.e(e);
		}
	}

	@Override
	protected void updateMoods() {
		// A mood id that resolves to no Mood hides the feeling view.
		Mood mood = EditorHelper.getMood(getAppContext(), mDiaryItem.getMoodId());
		if (mood == null) {
			feeling.setVisibility(View.GONE);
		} else {
			feeling.setVisibility(View.VISIBLE);
			feeling.setText(mood.getFeeling(getAppContext()));
			feeling.setCompoundDrawables(getIndicatorDrawable(mood.mIconResId), null, null, null);
		}
	}

	@Override
	public void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Any view's window token identifies the same window, so the editor's token is enough to
		// close the keyboard.
		imm.hideSoftInputFromWindow(mEditor.getWindowToken(), 0);
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
		// Parallax applies only while reading, after the header has been measured, and only while
		// isVisible is set.
		if (mode != MODE.OFF || headerBar == null || mParallaxImageHeight == 0) {
			return;
		}
		if (isVisible) {
			// The ratio is clamped at 1: with a header of 200 and scrollY 100, alpha is 0.5 and
			// translation 50; at scrollY 300 alpha is 0. The translation uses integer halving, so
			// 101 gives 50.
			float ratio = Math.min(1, scrollY / (float) mParallaxImageHeight);
			headerBar.setAlpha(1 - ratio);
			ViewCompat.setTranslationY(headerBar, scrollY / 2);
		}
	}

	@Override
	public void onWeatherPicked(int pickedWeather) {
		mDiaryItem.setWeather(pickedWeather);
		updateWeather();
		mDirty = true;
	}

	@Override
	public void onFinishEditing() {
		// canSave is set so that updateEditMode saves even though the mode becomes OFF.
		mode = MODE.OFF;
		canSave = true;
		updateEditMode();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Order matters: mColorFilter must exist before bindDiaryToViews tints the location icon,
		// and initBars must find the views and set indicatorSize before binding. mScrollView is
		// only used after the page has loaded.
		initData();

		mColorFilter = new PorterDuffColorFilter(ThemeUtil.getColor(getActivity(), R.attr.diaryColorMain700), PorterDuff.Mode.SRC_ATOP);
		root = inflater.inflate(R.layout.fragment_editor_v14, container, false);
		root.findViewById(R.id.layout_root_edit).setOnClickListener(this);
		initBars(root);
		initToolbar(root);
		bindDiaryToViews(mDiaryItem);
		initEditor(root);
		initReceivers();
		initScrollView(root);
		return root;
	}

	@Override
	protected void onWebpagePageFinished(WebView webView, String url) {
		setEditorOption();
		setDiary(mDiaryItem);
		onEdit();
	}

	@Override
	public void onFocusChange(final View v, boolean hasFocus) {
		// Losing focus and focus changes while reading are ignored; otherwise the focused view is
		// recorded and the keyboard mode follows it.
		if (!hasFocus || mode == MODE.OFF) {
			return;
		}

		Logging.e("onFocusChange to %s", v == mEditor ? "Content" : "Title");
		focusView = v;

		if (v == titleEdit) {
			updateKeyboardMode(MODE.TITLE);
		} else {
			updateKeyboardMode(MODE.CONTENT);
		}
	}

	@Override
	protected void updateKeyboardMode(MODE mode) {
		EditorActivity host = getEditorActivity();
		if (host == null) {
			return;
		}
		if (mode == MODE.TITLE) {
			mLastEditableMode = MODE.TITLE;
			titleEdit.requestFocus();
			host.onFocusChange(titleEdit, true);
		} else if (mode == MODE.CONTENT) {
			mLastEditableMode = MODE.CONTENT;
			titleEdit.clearFocus();
			mEditor.requestFocus();
			mEditor.requestFocusFromTouch();
			host.onFocusChange(mEditor, true);
		}

		host.updateKeyboardMode(mode);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title:
				mode = MODE.TITLE;
				canSave = true;
				mDirty = true;
				updateEditMode();
				break;

			// Tapping the empty area while editing moves to content editing with the cursor at the
			// end, unless the editor already has focus.
			case R.id.layout_root_edit:
				if (mode != MODE.OFF && !mEditor.isFocused()) {
					mode = MODE.CONTENT;
					updateEditMode();
					mEditor.setEnabled(true);
					mEditor.moveCursorToEnd();
					mEditor.requestFocusFromTouch();
					Logging.e("layout_root_edit %s", mEditor.getBottom());
				}
				break;

			case R.id.created:
				onChangeCreatedDate();
				break;

			// The soft keyboard is hidden before the mood keyboard, looked up by name, is shown in
			// its place.
			case R.id.feeling:
				mode = MODE.MOOD;
				updateEditMode();
				EditorActivity activity = getEditorActivity();
				if (activity != null) {
					activity.getKeyboardHandler().hideSoftKeyboard();
					activity.getKeyboardHandler().activeKeyboard("MoodKeyboard");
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
	public void onDownMotionEvent() {
	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
	}

	@Override
	public void onMoodPicked(int pickedMood) {
		mDiaryItem.setMoodId(pickedMood);
		updateMoods();
		mDirty = true;
	}

	@Override
	public void showSoftKeyboard(MODE type) {
		// EDITING reopens the keyboard on whichever view last had focus; any other type does
		// nothing. SHOW_IMPLICIT asks for the keyboard without forcing it.
		View v = null;
		if (type == MODE.CONTENT) {
			v = mEditor;
		} else if (type == MODE.TITLE) {
			v = titleEdit;
		} else if (type == MODE.EDITING) {
			v = focusView;
		}
		if (v != null) {
			v.requestFocus();
			v.requestFocusFromTouch();
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
			scrollToEndSelection(v);
		}

	}

	protected void onJsItemClick(String text) {
		if ("mood".equals(text)) {
		}
	}

	@Override
	public void onTagsChange(Tags tag) {
		for (Tags _tag : mDiaryItem.getArrayListTags()) {
			if (_tag.getId() == tag.getId()) {
				_tag.setKey(tag.getKey());
			}
		}
		updateTags();
	}

	/**
	 * Exposed to the page under the name App by initEditor.
	 */
	class JsDiaryEditor extends JsObjectV14 {

		public JsDiaryEditor(DiaryEditorV14 mEditor) {
			super(mEditor);
		}

		@JavascriptInterface
		public void focusin(String text) {
		}

		@JavascriptInterface
		public void onItemClick(final String name) {
			getEditorActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					onJsItemClick(name);
				}
			});
		}

		@JavascriptInterface
		public void finishEditing(final String title, final String html, final String data, final boolean dirty) {
			// The bridge runs off the UI thread, so saving is posted to the UI thread.
			getEditorActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// OR-ing keeps an earlier native change marked dirty even when the page
					// reports no change.
					mDirty |= dirty;
					try {
						EditorFragmentV14.this.onFinishEditing(title, html, convertJsonToMedia(data), mDirty, null);

					} catch (Throwable e) {
						// If converting the media JSON fails, the entry is still saved, with an
						// empty media list and the error passed along.
						EditorFragmentV14.this.onFinishEditing(title, html, new ArrayList<MediaData>(), mDirty, e);
					}
				}
			});
		}
	}

	@Override
	public void onTagsPicked(ArrayList<Tags> tags) {
		// Replaces the whole tag list, redraws it and marks the entry dirty.
		mDiaryItem.setArrayListTags(tags);
		updateTags();
		mDirty = true;
	}
}
