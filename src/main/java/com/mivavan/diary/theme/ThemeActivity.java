/*
 * Lets the user pick one colour flavour of a single theme package, preview it, and then either
 * apply it or get the package from the store. onCreate runs init, which reads the theme from the
 * intent and restores the saved flavour, then initView, initGridView and setOnClick. Grid taps
 * change mSelected, repaint the adapter and call reloadImage. mSelected is the state shared by the
 * grid, the preview and the button, and -1 means the theme has no flavours. When mResFrom is not
 * 1, the button opens the store with request code 111, and onActivityResult switches to apply mode
 * once the package is installed.
 */
package com.mivavan.diary.theme;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Bundle;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mivavan.diary.R;
import com.mivavan.diary.activity.BaseActivity;
import com.mivavan.diary.util.BitmapUtil;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.util.FabricHelper;
import com.mivavan.diary.util.SuperUtil;
import com.mivavan.diary.util.ThemeUtil;
import com.mivavan.diary.util.ViewUtil;
import com.mivavan.diary.view.CircleImageView;
import com.mivavan.util.PrefUtils;

import java.util.ArrayList;

public class ThemeActivity extends BaseActivity implements View.OnClickListener {

	private ArrayList<ThemeColorModel> mArrayColor;
	private GridView mGridColor;
	private Button mBtnApply;
	private ImageView mImgPrototypeColorTheme;
	ProgressBar mProgress;
	int mSelected;
	ApkThemeModel mData;
	MyColorAdapter mAdapter;
	public int mPhotoWidth;
	public int mPhotoHeight;
	private Context mContext;

	/**
	 * Tries the market: scheme first. If starting that activity throws, for instance because no
	 * app handles the scheme, the same package is opened as a Play Store web page instead. Both
	 * paths use request code 111, which onActivityResult matches.
	 */
	private void callIntentOpenMarket(String pkg, int id) {
		try {
			String url = "market://details?id=" + pkg;
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivityForResult(intent, 111);
		} catch (Exception e) {
			String url = "https://play.google.com/store/apps/details?id=" + pkg;
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivityForResult(intent, 111);
		}
		
	}
	
	private void init() {
		mArrayColor = new ArrayList<ThemeColorModel>();
		Intent intentbundle = getIntent();
		if (intentbundle == null)
			finish();

		// Any failure while reading the extra is swallowed here, including calling it on a missing
		// intent, and leaves mData null, so the default ApkThemeModel below is used.
		try {
			mData = (ApkThemeModel) intentbundle.getParcelableExtra("extra_array_theme_color");
		} catch (Throwable e) {
		}
		if (mData == null)
			mData = new ApkThemeModel();

		mArrayColor = mData.mArrayTheme;
		// Defaults to the first flavour, or to -1 when the list is empty; reloadImage and onClick
		// both check for -1 before indexing.
		mSelected = mArrayColor.size() == 0 ? -1 : 0;
		String pkg = PrefUtils.getString(this, R.string.selected_themeex, "");
		String set = PrefUtils.getString(this, R.string.selected_theme_set, "");
		// Restores the saved flavour only when the saved package matches this theme, compared
		// without case. The loop does not stop at a match, so the last matching set wins: sets [a,
		// B, b] with saved b give mSelected 2.
		if (!TextUtils.isEmpty(pkg) && mData.mPackgeName.equalsIgnoreCase(pkg) && !TextUtils.isEmpty(set))
			for (int i = 0; i < mArrayColor.size(); i++) {
				if (mArrayColor.get(i).mSet.equalsIgnoreCase(set)) {
					mSelected = i;
				}
			}

	}

	/**
	 * Needs mGridColor from initView and mSelected from init, so it must run after both.
	 */
	private void initGridView() {
		mAdapter = new MyColorAdapter(this, mArrayColor);
		mAdapter.setSelectedColor(mSelected);
		mAdapter.notifyDataSetChanged();
		mGridColor.setAdapter(mAdapter);

	}

	private void initView() {
		mGridColor = (GridView) findViewById(R.id.gridColor);
		mBtnApply = (Button) findViewById(R.id.btnApplyFragmentTheme);
		mImgPrototypeColorTheme = (ImageView) findViewById(R.id.imgPrototypeActivityTheme);
		mProgress = (ProgressBar) findViewById(R.id.progressActivityTheme);
		// Starts hidden; reloadImage shows it only while a remote prototype is loading.
		mProgress.setVisibility(View.GONE);
		reloadImage();
		// Only mResFrom 2 labels the button as download, but onClick applies only when mResFrom is
		// 1 and opens the store for every other value.
		if(mData.mResFrom == 2)
			mBtnApply.setText(R.string.download);
		else
			mBtnApply.setText(R.string.apply);

	}

	/**
	 * Picks the preview source from mResFrom and mDefault. It uses a bundled pure-colour picture
	 * over the flavour's colour or random background, a drawable named set + "_prototype" inside
	 * the installed theme package, or the flavour's remote prototype URI. Every request is resized
	 * to mPhotoWidth by mPhotoHeight with onlyScaleDown, so smaller images keep their own size.
	 */
	final void reloadImage() {
		if (mData.mResFrom == 1) {
			if (mData.mDefault == 2) {
				Picasso.with(this)
						.load(R.drawable.prototype_purecolor).noPlaceholder()
						.resize(mPhotoWidth, mPhotoHeight).onlyScaleDown()
						.into(mImgPrototypeColorTheme);
				// The picture is the image and the flavour colour is the view background behind
				// it; random flavours get a drawable background instead of a single colour.
				if (mSelected != -1 && mArrayColor.get(mSelected).mRandom == 1)
					ViewUtil.setBackground(mImgPrototypeColorTheme, getResources().getDrawable(R.drawable.bg_random_theme));
				else
					if (mSelected != -1)
						mImgPrototypeColorTheme.setBackgroundColor(mArrayColor.get(mSelected).mValueColor);
			} else {
				if (mSelected != -1) {
					Drawable loadDrawable = ThemeUtil.getDrawableFromApk(this, mData.mPackgeName, mArrayColor.get(mSelected).mSet, "_prototype");
					// A null drawable from the theme package means the resource is missing, so a
					// broken-image background is shown. Otherwise the drawable is the placeholder
					// while Picasso loads the same resource through an android.resource URI.
					if (loadDrawable != null)
						Picasso.with(this)
								.load("android.resource://" + mData.mPackgeName + "/drawable/" + mArrayColor.get(mSelected).mSet + "_prototype")
								.placeholder(loadDrawable)
								.resize(mPhotoWidth, mPhotoHeight).onlyScaleDown()
								.into(mImgPrototypeColorTheme);
					else
						ViewUtil.setBackground(mImgPrototypeColorTheme, getResources().getDrawable(R.drawable.ic_image_broken));
				}
			}
		} else
		{
			if (mSelected != -1) {
				// The spinner is hidden only in onSuccess; onError leaves it showing.
				mProgress.setVisibility(View.VISIBLE);
				Picasso.with(this)
						.load(mArrayColor.get(mSelected).mUriPrototype).noPlaceholder()
						.centerInside()
						.resize(mPhotoWidth, mPhotoHeight).onlyScaleDown()
						.into(mImgPrototypeColorTheme, new Callback() {

							@Override
							public void onSuccess() {
								mProgress.setVisibility(View.GONE);
							}

							@Override
							public void onError() {
							}
						});
			}
		} 
	}

	private void setOnClick() {
		mGridColor.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap on the already selected cell does nothing, which avoids a redundant
				// repaint and image reload.
				if (mSelected != position) {
					mSelected = position;
					mAdapter.setSelectedColor(mSelected);
					mAdapter.notifyDataSetChanged();
					reloadImage();
				}

			}
		});
		mBtnApply.setOnClickListener(this);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is ignored. Returning from the store switches to apply mode only if the
		// package now appears among the external themes.
		if (requestCode == 111 && ThemeUtil.checkPackageExists(ThemeUtil.getAllExternalTheme(this), mData.mPackgeName)) {
			mData.mResFrom = 1;
			mBtnApply.setText(R.string.apply);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnApplyFragmentTheme:
				if (mData.mResFrom == 1) {
					if (mSelected == -1)
						break;
					// ThemeManager is initialised before setTheme. setTheme saves the package and
					// set, rebuilds the theme and refreshes the widgets, and relaunch then
					// restarts the screen under the new theme.
					Config.get(mContext).setUseFontTheme(true);
					ThemeManager.init(ThemeActivity.this);
					// mSelected is a valid index here; an empty flavour list (-1) leaves the
					// switch above without applying anything.
					ThemeManager.setTheme(ThemeActivity.this, mData.mPackgeName, mAdapter.getItem(mSelected).mSet);
					SuperUtil.relaunch(this, true);
				} else
					callIntentOpenMarket(mData.mPackgeName, 111);
				break;

			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theme);
		mContext = this;
		// The preview size must be known before initView, because reloadImage passes it to
		// Picasso's resize.
		mPhotoWidth = SuperUtil.getTimelineWidth(mContext, false);
		mPhotoHeight = getResources().getDimensionPixelSize(R.dimen.timeline_banner_height);
		// init must run before initView, because reloadImage and the button label read mData and
		// mSelected.
		try {
			init();
		} catch (Throwable e) {
			FabricHelper.report(this, "init theme error", e);
			Toast.makeText(this, R.string.error_try_again, Toast.LENGTH_SHORT).show();
			finish();
		}
		initView();
		initGridView();
		setOnClick();
	}

	@Override
	protected void onDestroy() {
		// Drops the drawable so the view no longer references the loaded preview bitmap.
		if (mImgPrototypeColorTheme != null)
			mImgPrototypeColorTheme.setImageDrawable(null);
		super.onDestroy();
	}

	/**
	 * Shows one circular swatch per flavour. mSelectedColor holds the grid position that gets the
	 * selected mark, not a colour value.
	 */
	class MyColorAdapter extends ArrayAdapter<ThemeColorModel> {

		private LayoutInflater mLayoutInflater;
		private ViewHolder mViewHolder;
		private int mSelectedColor;

		public MyColorAdapter(Context context, ArrayList<ThemeColorModel> arrayList) {
			super(context, 0, arrayList);
			mLayoutInflater = LayoutInflater.from(context);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view carries its ViewHolder as a tag, set in the ViewHolder constructor,
			// so only new rows inflate the layout and look up the image view.
			if (convertView == null) {
				View view = mLayoutInflater.inflate(R.layout.item_theme_color, null);
				mViewHolder = new ViewHolder(view);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			mViewHolder.bind(getItem(position), position);
			return mViewHolder.mView;
		}

		class ViewHolder {

			private View mView;
			private CircleImageView mImgColor;

			public ViewHolder(View view) {
				mView = view;
				mImgColor = (CircleImageView) mView.findViewById(R.id.imgColorTheme);
				mView.setTag(this);
			}

			/**
			 * Random flavours (mRandom 1) show a fixed icon, and all others show an oval filled
			 * with mValueColor. At the selected position, that layer and the ic_selectedtheme
			 * drawable go to BitmapUtil.createIcon, and the returned bitmap is shown.
			 */
			public void bind(ThemeColorModel themeColorModel, int position) {
				Drawable[] drawableArray;
				LayerDrawable layerDrawable;
				if (themeColorModel.mRandom == 1)
					drawableArray = new Drawable[]{
							mContext.getResources().getDrawable(R.drawable.ic_random_purecolor)
					};
				else {
					ShapeDrawable shapeDrawable = new ShapeDrawable();
					shapeDrawable.setShape(new OvalShape());
					shapeDrawable.getPaint().setColor(themeColorModel.mValueColor);
					drawableArray = new Drawable[]{
							shapeDrawable
					};
				}
				layerDrawable = new LayerDrawable(drawableArray);
				if (position == mSelectedColor)
					mImgColor.setImageDrawable(new BitmapDrawable(
							getResources(),
							BitmapUtil.createIcon(
									getResources(),
									layerDrawable,
									getResources().getDrawable(R.drawable.ic_selectedtheme))));
				else
					mImgColor.setImageDrawable(layerDrawable);
			}
		}

		/**
		 * Takes a grid position, or -1 for none; the caller must call notifyDataSetChanged before
		 * rows redraw with the new mark.
		 */
		public void setSelectedColor(int colorInt) {
			mSelectedColor = colorInt;
		}
	}

}
