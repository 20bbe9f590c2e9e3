/*
 * Shows a grid of theme packs to choose from. It holds a built-in entry made from resource arrays,
 * installed theme packages read in the background and, when online, entries fetched from a server.
 * All three feed the shared list mArrayApk that the adapter displays, and each addition is
 * followed by notifyDataSetChanged. After the installed packages are scanned, the entry whose
 * package matches the stored preference gets the selected marker. Tapping an entry opens
 * ThemeActivity with that entry as a Parcelable extra.
 */
package com.mivavan.diary.theme;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.mivavan.diary.R;
import com.mivavan.diary.activity.BaseActivity;
import com.mivavan.diary.core.util.AppUtil;
import com.mivavan.diary.core.util.Logging;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.util.ThemeUtil;
import com.mivavan.diary.util.ViewUtil;
import com.mivavan.util.PrefUtils;

import java.util.ArrayList;
import java.util.HashSet;

public class ApkThemeActivity extends BaseActivity{
	private GridView mGridApkTheme;
	ArrayList<ApkThemeModel> mArrayApk;
	MyApkThemeAdapter mAdapter;
	Context mContext;
	private HashSet<String> mHashApk;
	private ThemeApiHelper mThemeApiHelper;
	int mSelected;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apk_theme);
		mContext = this;
		// Must run before initDate, which hands this set to the background scan; the same set is
		// also passed to the server request.
		mHashApk = ThemeUtil.getAllExternalTheme(this);
		Config.get(mContext).setShowAdscustomTheme(false);
		// initDate starts the scan before initGridView creates mAdapter. This works because the
		// scan's progress and completion callbacks are posted to the main thread and only run
		// after onCreate returns.
		initDate();
		initView();
		initGridView();
		mThemeApiHelper = ThemeApiHelper.getInstance(this);
		if (AppUtil.checkInternetConnection(this)) {
			// Server results are appended after whatever entries are already in the list, in the
			// order the callbacks arrive.
			mThemeApiHelper.getJsonFromSever (new ThemeApiHelper.ParseJsonListener() {
				
				@Override
				public void finished(ArrayList<ApkThemeModel> list) {
					mArrayApk.addAll(list);
					mAdapter.notifyDataSetChanged();
				}
			}, mHashApk);
		}

		setOnClick();
	}
	private void initDate() {
		 mArrayApk = new ArrayList<ApkThemeModel>();
		 mArrayApk.add(createThemeDefault());
		 // The list holds only the built-in entry here, so mSelected starts at 0.
		 mSelected = mArrayApk.size()==0?-1:0;
		 addExternalTheme(mHashApk);
	}
	private void initView() {
		mGridApkTheme = (GridView) findViewById(R.id.gridApkThemeActivityApkTheme);
	}
	private void initGridView() {
		mAdapter = new MyApkThemeAdapter(this, mArrayApk);
		mAdapter.notifyDataSetChanged();
		mGridApkTheme.setAdapter(mAdapter);
		// Marks the built-in entry until the scan's onPostExecute picks the stored theme.
		mAdapter.setSelectedApkTheme(mSelected);
		 mAdapter.notifyDataSetChanged();
	}
	private void setOnClick() {
		mGridApkTheme.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ApkThemeModel model = mAdapter.getItem(position);
				// The extra carries the whole model through its Parcelable implementation.
				startActivity(new Intent(mContext, ThemeActivity.class).putExtra("extra_array_theme_color", model));
			}
		});
	}
	private ApkThemeModel createThemeDefault() {
		ApkThemeModel model = new ApkThemeModel();
		// mResFrom 1 with mDefault 2 makes the adapter show the plain-color thumbnail instead of
		// loading a drawable from a package.
		model.mResFrom = 1;
		model.mDefault = 2;
		ArrayList<ThemeColorModel> array = new ArrayList<ThemeColorModel>();
		TypedArray colorArray = getResources().obtainTypedArray(R.array.theme_colors);
		TypedArray valueArray = getResources().obtainTypedArray(R.array.theme_values);
		int length = colorArray.length();
		// Reads theme_colors and theme_values as parallel arrays by index; entries with color 0 or
		// an empty value are dropped.
		for (int i = 0; i < length; i++) {
			int color = colorArray.getColor(i, 0);
			String value = valueArray.getString(i);
			if (color != 0 && !TextUtils.isEmpty(value)) {
				ThemeColorModel themeModel = new ThemeColorModel();
				themeModel.mValueColor = color;
				themeModel.mSet = value;
				themeModel.mRandom = 2;
				array.add(themeModel);
			}
		}
		colorArray.recycle();
		valueArray.recycle();
		// -1 stands for the random color scheme
		ThemeColorModel random = new ThemeColorModel();
		random.mSet = String.valueOf(-1);
		random.mRandom = 1;
		// Added last, so the random option follows all fixed colors.
		array.add(random);
		model.mArrayTheme = array;
		// The app's own package name lets the stored-selection lookup match this entry.
		model.mPackgeName = getApplicationContext().getPackageName();
		return model;
	}
	class MyApkThemeAdapter extends ArrayAdapter<ApkThemeModel> {
		private LayoutInflater mLayoutInflater;
		private ViewHolder mViewHolder;
		private int mSelectedApkTheme;

		public MyApkThemeAdapter(Context context, ArrayList<ApkThemeModel> list) {
			super(context, 0, list);

			mLayoutInflater = LayoutInflater.from(context);
			// -1 matches no position, so no marker shows until setSelectedApkTheme is called.
			mSelectedApkTheme = -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the ViewHolder stored in the row view's tag; the mViewHolder field only
			// tracks the row being bound at the moment.
			if (convertView == null) {
				View view = mLayoutInflater.inflate(R.layout.item_apk_theme, null);
				mViewHolder = new ViewHolder(view);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}

			mViewHolder.bind(getItem(position), position);

			return mViewHolder.mView;
		}

		public void setSelectedApkTheme(int selectedApkTheme) {
			this.mSelectedApkTheme = selectedApkTheme;
		}

		class ViewHolder {
			private View mView;
			private ImageView mImgArgent;
			private ImageView mImgSelected;
			ImageView mImgDownload;
			ProgressBar mProgess;

			public ViewHolder(View view) {
				mView = view;
				mImgArgent = (ImageView) mView.findViewById(R.id.imgApkItemApkTheme);
				mImgSelected = (ImageView) mView.findViewById(R.id.imgSelectedItemApkTheme);
				mImgDownload = (ImageView) mView.findViewById(R.id.imgDownloadItemApktheme);
				mProgess = (ProgressBar) mView.findViewById(R.id.progrssItemApkTheme);
				mView.setTag(this);
			}

			@SuppressWarnings("deprecation")
			public void bind(ApkThemeModel model, int position) {
				if (position == mSelectedApkTheme) {
					mImgSelected.setVisibility(View.VISIBLE);
				} else {
					mImgSelected.setVisibility(View.GONE);
				}
				
				if(model.mResFrom == 1){
					// Cancels any Picasso load still aimed at this recycled image view, so a late
					// remote result cannot overwrite the local image.
					Picasso.with(getContext()).cancelRequest(mImgArgent);
					mProgess.setVisibility(View.GONE);
					if(model.mDefault == 2){
						mImgArgent.setImageResource(R.drawable.thumbnail_purecolor);
					}else{
						// Looks up the preview drawable in the theme package by its package name
						// with dots turned into underscores, plus the "_prototype" suffix; e.g.
						// package a.b.c gives a_b_c with _prototype.
						final Drawable drawableAgent = ThemeUtil.getDrawableFromApk(ApkThemeActivity.this.mContext, model.mPackgeName, model.mPackgeName.replace('.', '_'), "_prototype");
						if(drawableAgent!=null){
							mImgArgent.setImageDrawable(drawableAgent);
						}else{
							// When no preview exists, the broken-image drawable is set as the
							// background instead.
							ViewUtil.setBackground(mImgArgent, getContext().getResources().getDrawable(R.drawable.ic_image_broken));
						}
					}
					
					mImgDownload.setVisibility(View.GONE);
				}else{
					mProgess.setVisibility(View.VISIBLE);
					// Remote entries load their preview from mUriAgent; the download icon appears
					// only after a successful load, and the progress bar hides either way.
					Picasso.with(getContext()).load(model.mUriAgent).into(mImgArgent, new Callback() {
						
						@Override
						public void onSuccess() {
							mImgDownload.setVisibility(View.VISIBLE);
							mProgess.setVisibility(View.GONE);
						}
						
						@Override
						public void onError() {
							mProgess.setVisibility(View.GONE);
						}
					});
				}

			}
		}

	}
	private void addExternalTheme(final HashSet<String> set) {
		AsyncTask<Void, ApkThemeModel, Void> asyn = new AsyncTask<Void, ApkThemeModel, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				ArrayList<String> array = new ArrayList<String>(set);
				PackageManager pm = mContext.getPackageManager();
				for (String data : array) {
					try {
						Resources res = pm.getResourcesForApplication(data);
						// The array name comes from R.string.theme_set; a package without that
						// array yields no colors, so onProgressUpdate drops its entry.
						int id = res.getIdentifier(mContext.getString(R.string.theme_set), "array", data);
						String[] colors = new String[0];
						if (id != 0) {
							colors = res.getStringArray(id);
						}
						ArrayList<ThemeColorModel> listColor = new ArrayList<ThemeColorModel>();
						for (String color : colors) {
							ThemeColorModel colorModel = new ThemeColorModel();
							colorModel.mSet = color;
							Logging.e(color + "_hightlight_color");
							// Each set name is paired with a color resource named after the set
							// plus "_hightlight_color"; sets lacking that color are left out.
							int id2 = res.getIdentifier(color + "_hightlight_color", "color", data);
							if (id2 != 0) {
								int valuesColor = res.getColor(id2);
								colorModel.mValueColor = valuesColor;
								listColor.add(colorModel);
							}
						}
						ApkThemeModel apkTheme = new ApkThemeModel();
						apkTheme.mPackgeName = data;
						apkTheme.mResFrom = 1;// extenal theme
						apkTheme.mArrayTheme = listColor;
						// Published one package at a time, so each appears as soon as it is read.
						publishProgress(apkTheme);
					} catch (PackageManager.NameNotFoundException e) {
						// A package that cannot be found is skipped and the loop goes on.
						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(ApkThemeModel... list) {
				ApkThemeModel model = list[0];
				// Only packages with at least one usable color set are shown.
				if(!model.mArrayTheme.isEmpty()){
					mArrayApk.add(model);
					mAdapter.notifyDataSetChanged();
				}
				
			}

			@Override
			protected void onPostExecute(Void result) {
				// Defaults to the app's own package, which the built-in entry carries, so without
				// a stored choice the selection stays on it.
				String currentTheme = PrefUtils.getString(mContext, R.string.selected_themeex,
						mContext.getApplicationContext().getPackageName());
				for (int i = 0; i < mArrayApk.size(); i++) {
					// Later matches overwrite earlier ones, so the last entry with the stored
					// package wins; the comparison ignores case.
					if (mArrayApk.get(i).mPackgeName.equalsIgnoreCase(currentTheme)) {
						mSelected = i;
					}
				}
				mAdapter.setSelectedApkTheme(mSelected);
				mAdapter.notifyDataSetChanged();

			}
		};
		asyn.execute();

	}
	
	
}
