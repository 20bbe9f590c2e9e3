/*
 * Shows a diary entry's images and videos full screen in a swipeable pager, with a strip of
 * thumbnails below, and lets the user rotate, save or delete items. The media list comes from the
 * launching intent and is shared by the thumbnail strip, the pager adapter and the delete handler,
 * so an item's index in mArrayMediaData, mArrayView and the gallery layout must stay the same.
 * Page bitmaps and thumbnails are cached in two maps keyed by media hash. Rotations reported by
 * the fragments are collected as the user works and written back to the cache only in finish(),
 * which returns the deleted items and old/new uid pairs as the activity result.
 */
package com.mivavan.diary.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.mivavan.about.transformer.DepthPageTransformer;
import com.mivavan.diary.DiaryApplication;
import com.mivavan.diary.R;
import com.mivavan.diary.core.cache.CacheManager;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.model.DiaryMedia;
import com.mivavan.diary.core.model.MediaData;
import com.mivavan.diary.core.util.StorageUtil;
import com.mivavan.diary.fragment.MediaItemFragment;
import com.mivavan.diary.util.BitmapUtil;
import com.mivavan.diary.util.EditorHelper;
import com.mivavan.diary.util.ThemeUtil;
import com.mivavan.diary.util.transformer.TransformerUtil;
import com.mivavan.diary.view.LazyAnimationListener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class MediaViewerActivity extends BaseActivity implements MediaItemFragment.MediaCallBack {

	/**
	 * Media shown by the pager; the adapter holds this same list object, so removing an item here
	 * also shrinks the adapter's count.
	 */
	ArrayList<MediaData> mArrayMediaData;
	/**
	 * Index of the page to open first, read from the intent; it must be a valid index into
	 * mArrayMediaData because init() uses it directly on mArrayView.
	 */
	private int mCurrentPhoto;
	Context mContext;

	ViewPager mViewPager;
	PagerAdapter mPageAdapter;

	LinearLayout mLinearGallery;
	/**
	 * Thumbnail views in the same order as mArrayMediaData, so a thumbnail's index is also its
	 * page position.
	 */
	ArrayList<View> mArrayView;
	private Menu mMenu;
	/**
	 * Live page fragments keyed by pager position; entries are added in getItem and dropped in
	 * destroyItem, so only pages the pager currently holds are found.
	 */
	private HashMap<Integer, MediaItemFragment> mReferencesMap;

	private ProgressBar mProgressbar;
	/**
	 * Full-size page bitmaps keyed by media hash, reused by getItem and evicted when a page is
	 * destroyed or its item deleted or rotated.
	 */
	private HashMap<String, Bitmap> hashBitMapLarge = new HashMap<String, Bitmap>();
	/**
	 * Thumbnail bitmaps keyed by media hash; a null value may be stored when a thumbnail could not
	 * be made.
	 */
	private HashMap<String, Bitmap> hashBitMapSmall = new HashMap<String, Bitmap>();
	
	/**
	 * Diary entry the media belongs to; -1 means there is none, so database rows are not deleted.
	 */
	long mDiaryItemId;
	/**
	 * Items the user deleted, returned in the result so the caller can drop them too.
	 */
	ArrayList<MediaData> mArrayMediaDelete;
	/**
	 * At most one rotation setting per media uid, merged in transferSetting.
	 */
	private ArrayList<MediaItemFragment.MySettingRolate> mArraySettingRolate;
	/**
	 * Holds the uids replaced by rotated copies; index i here pairs with index i in
	 * mArrayMediaNewUid.
	 */
	private ArrayList<MediaData> mArrayMediaOldUid;
	private ArrayList<MediaData> mArrayMediaNewUid;

	
	@Override
	protected void inject(Activity activity, boolean finishOnCreate) {
		super.inject(activity, finishOnCreate);
		// Status bar tint 0 is fully transparent, matching the transparent action bar set in
		// onCreate.
		mTintManager.setStatusBarTintColor(0);
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		// Goes full screen, reads the media list and start index from the intent extras, builds
		// the gallery and pager, then hides the gallery and toolbar so the viewer opens with only
		// the media visible.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media_viewer);
		if (DiaryApplication.API19) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getSupportActionBar().setTitle("");
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0));
		showToolbar(null);
		mContext = this;
		mViewPager = (ViewPager) findViewById(R.id.main_content);
		mLinearGallery = (LinearLayout) findViewById(R.id.linearGallery);
		mProgressbar = (ProgressBar) findViewById(R.id.progressbarMediaViewerAcitivty);
		mArrayMediaData = getIntent().getExtras().getParcelableArrayList(
				"_EXTRA_ARRAY_MEDIADATA_VIEWER_ACTIVITY");
		mDiaryItemId = getIntent().getExtras().getLong(
				"_EXTRA_DIARY_ITEM_ID_VIEWER_ACTIVITY", -1);
		mCurrentPhoto = getIntent().getExtras().getInt(
				"_EXTRA_CURRENT_PHOTO_VIEWER_ACTIVITY", 0);
		mArrayMediaDelete = new ArrayList<MediaData>();
		mArrayMediaOldUid= new ArrayList<MediaData>();
		mArrayMediaNewUid = new ArrayList<MediaData>();
		mArraySettingRolate = new ArrayList<MediaItemFragment.MySettingRolate>();
		// With nothing to show the activity finishes at once; finish() still sets a result with
		// empty lists.
		if (mArrayMediaData == null || mArrayMediaData.isEmpty()) {
			finish();
		} else {
			try {
				init();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		// The start state is hidden, so isShowView is false and the first tap on a page shows the
		// controls.
		animationLinearDown();
		hideToolbar(null);
		isShowView = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Save, rotate and delete all act on the fragment for the pager's current item, looked up
		// through mReferencesMap.
		int id = item.getItemId();

		if (id == android.R.id.home) {
			// Leaving through the home button goes through the overridden finish(), so rotations
			// are saved and the result is set.
			finish();
			return true;
		}
		if (id == R.id.action_save_viewer_actiivity) {
			mPageAdapter.getFragment(mViewPager.getCurrentItem()).saveBitmapToSdCard();
			return true;
		}
		if(id == R.id.action_delete_viewer_acitivty){
			new android.app.AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(getString(R.string.delete))
			.setMessage(getString(R.string.msg_confirm_delete))
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Deletion runs only after the user confirms; if the current index is past the
					// list end, the activity just closes.
					int currentItem = mViewPager.getCurrentItem();
					if (mArrayMediaData.size() <= currentItem) {
						finishActivity();
					}else{
						MediaData mediaData = mArrayMediaData.get(currentItem);
						mArrayMediaDelete.add(mediaData);
						// Removes the item's cached page bitmap and its cache file before any
						// database rows, whether or not a diary entry exists.
						removeBitmapFromHashLarge(mediaData.mHash);
						StorageUtil.deleteFile(mediaData.getCacheFile(mContext));
						if(mediaData.isVideo()){
							// A video's poster is stored as its own image/png media whose hash is
							// the host part of the poster URI, so its cache file and row are
							// deleted too.
							String posterHash = mediaData.mPosterHash;
							if(!TextUtils.isEmpty(posterHash)){
								Uri posterUri = Uri.parse(posterHash);
								String hash = posterUri.getHost();
								DiaryMedia diaryMedia = new DiaryMedia("image/png", hash);
								StorageUtil.deleteFile(diaryMedia.getCacheFile(mContext));
								if (mDiaryItemId != -1) {
									DbHelper.getInstance(mContext).deleteMediaData(hash, mDiaryItemId);
								}
							}
						}
						if (mDiaryItemId != -1) {
							DbHelper.getInstance(mContext).deleteMediaData(mediaData.mHash, mDiaryItemId);
						}
						// The item is removed from the data list, the thumbnail list and the
						// layout at the same index, keeping all three aligned.
						mArrayMediaData.remove(currentItem);
						mArrayView.remove(currentItem);
						mLinearGallery.removeViewAt(currentItem);
						mPageAdapter.getFragment(currentItem).setBitmapEditNull();
						// Because getItemPosition returns POSITION_NONE, this rebuilds every page
						// so each fragment rebinds to the shifted list.
						mPageAdapter.notifyDataSetChanged();
						if (mArrayMediaData.size() == 0) {
							finishActivity();
						}else{
							clearSelectedView();
						}
					}
				}
			})
			.setNegativeButton(android.R.string.no, null).show();
			return true;
		}
		if(id==R.id.action_rolate_left){
			// The left item passes 1 to rolate and the right item passes 2; the fragment reports
			// the result back through transferSetting.
			mPageAdapter.getFragment(mViewPager.getCurrentItem()).rolate(1);
			return true;
		}
		if(id==R.id.action_rolate_right){
			mPageAdapter.getFragment(mViewPager.getCurrentItem()).rolate(2);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	final void finishActivity() {
		finish();
	}

	/**
	 * Once the slide-down ends, the strip is set to GONE so it no longer takes layout space or
	 * touches.
	 */
	LazyAnimationListener mAnimationListenerDown = new LazyAnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			mLinearGallery.setVisibility(View.GONE);
		}

	};
	/**
	 * The strip is made visible as the slide-up starts and, once it ends, a delayed auto-hide is
	 * scheduled.
	 */
	LazyAnimationListener mAnimationListenerUp = new LazyAnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			mLinearGallery.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			animationAfter5Sencond();
		}

	};
	/**
	 * Delay in milliseconds before the shown controls hide themselves: a show that starts at 0 ms
	 * ends its 250 ms slide at 250 ms and hides at about 5250 ms.
	 */
	private int mDelayValue = 5000;
	/**
	 * True while the toolbar and gallery are shown; the delayed hide checks it so it does nothing
	 * if the user has already hidden them.
	 */
	boolean isShowView;

	final void animationAfter5Sencond() {
		// Each call creates a new Handler on the calling thread's looper, so several pending hides
		// can exist; each one rechecks isShowView before acting.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Hide the gallery again unless it was shown back or has focus
				if (isShowView && !mLinearGallery.isFocused()) {
					animationLinearDown();
					hideToolbar(null);
					isShowView = false;
				}
			}
		}, mDelayValue);
	}

	final void animationLinearDown() {
		// Slides the strip down by its own height; setFillAfter keeps it at the end position until
		// the listener sets it GONE.
		TranslateAnimation animationLayout = new TranslateAnimation(0, 0, 0,
				mLinearGallery.getHeight());
		animationLayout.setDuration(250);
		animationLayout.setFillAfter(true);
		animationLayout.setAnimationListener(mAnimationListenerDown);
		mLinearGallery.startAnimation(animationLayout);
	}

	private void animationLinearUp() {
		// The reverse of animationLinearDown: the strip starts one height below its place and
		// slides back to 0 over 250 ms.
		TranslateAnimation animationLayout = new TranslateAnimation(0, 0,
				mLinearGallery.getHeight(), 0);
		animationLayout.setDuration(250);
		animationLayout.setFillAfter(true);
		animationLayout.setAnimationListener(mAnimationListenerUp);
		mLinearGallery.startAnimation(animationLayout);
	}

	private void init() {
		// The thumbnails must exist before the page listener and the selection lines below read
		// mArrayView by index.
		createGallery();
		// The reference map is created before setAdapter, because the adapter's getItem writes
		// into it.
		mReferencesMap = new HashMap<Integer, MediaItemFragment>();
		mPageAdapter = new PagerAdapter(getSupportFragmentManager(),
				mArrayMediaData);
		mViewPager.setAdapter(mPageAdapter);
		// Keeps up to three pages on each side of the current one, so getItem is not called on
		// every swipe.
		mViewPager.setOffscreenPageLimit(3);
		mViewPager.setPageTransformer(true, new DepthPageTransformer());
		TransformerUtil.setTransformerStyle(mContext, mViewPager);
		mViewPager.setCurrentItem(mCurrentPhoto);
		mPageAdapter.notifyDataSetChanged();
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Swiping keeps the strip in step: every thumbnail is cleared, the new one is
				// highlighted and the menu is adjusted for image or video.
				clearSelectedView();
				mArrayView.get(position).setSelected(true);
				createOptionMenu(position);
				setBGLinearGallery(true, mArrayView.get(position));

			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		mArrayView.get(mCurrentPhoto).setSelected(true);
		setBGLinearGallery(true, mArrayView.get(mCurrentPhoto));
	}

	final void setBGLinearGallery(boolean selected, View view) {
		// A selected thumbnail gets the theme's main color as its background; otherwise the
		// background is color 0, which is transparent.
		if (selected) {
			view.setBackgroundDrawable(new ColorDrawable(ThemeUtil.getColor(
					mContext, R.attr.diaryColorMain700)));
		} else {
			view.setBackgroundDrawable(new ColorDrawable(0));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void showAndHideView() {
		if (toolbarIsShown()) {
			animationLinearDown();
			hideToolbar(null);
			isShowView = false;
		} else {
			animationLinearUp();
			showToolbar(null);
			isShowView = true;
		}
	}

	@Override
	public void finish() {
		// Before the result is built, each rotated and not-deleted item is re-encoded from its
		// edited bitmap into a new cache entry, and its old entry is removed.
		mProgressbar.setVisibility(View.VISIBLE);

		// Replace the cached files of rotated media with the edited bitmaps
		ArrayList<MediaItemFragment.MySettingRolate> arrayDeleteSettingRolate = mArraySettingRolate;
		for(MediaItemFragment.MySettingRolate mySettingRolate : arrayDeleteSettingRolate){
			int valueRolate = mySettingRolate._valueRolate;
			Bitmap bitmapEdited = mySettingRolate._bitmapEdited;
			String uid = mySettingRolate._uid;
			String mimeType = mySettingRolate._type;
			// Settings with zero rotation or no edited bitmap are skipped, as are items the user
			// deleted, so no cache file is written for them.
			if(valueRolate !=0 && bitmapEdited !=null && !isExistsInListDelete(mArrayMediaDelete, uid)){
				try {
				InputStream inputstreamTemp = BitmapUtil.bitmapToInputStream(bitmapEdited);
				String newUid = CacheManager.getInstance().putInputStream(inputstreamTemp,MediaData.getCacheExt(mimeType));
				inputstreamTemp.close();
				removeBitmapFromHashLarge(uid);
				removeBitmapFromHashSmall(uid);
				// The old cache file is deleted only after the new one is written, and both uids
				// are added together, so the two lists stay in step.
				CacheManager.getInstance().deleteFile(mContext, uid,MediaData.getCacheExt(mimeType));
				mArrayMediaOldUid.add(new MediaData("", mimeType, uid));
				mArrayMediaNewUid.add(new MediaData("", mimeType, newUid));
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		Intent result = new Intent();
		// The caller receives three lists: deleted items, and old and new uids matched by index.
		result.putExtra("_EXTRA_ARRAY_MEDIADATA_DELETE", mArrayMediaDelete);
		result.putParcelableArrayListExtra("_EXTRA_ARRAY_MEDIADATA_OLDUID", mArrayMediaOldUid);
		result.putParcelableArrayListExtra("_EXTRA_ARRAY_MEDIADATA_NEWUID", mArrayMediaNewUid);
		setResult(Activity.RESULT_OK, result);
		mProgressbar.setVisibility(View.GONE);
		super.finish();
	}
	
	/**
	 * Removing a key that is not present leaves the map unchanged.
	 */
	private void removeBitmapFromHashLarge(final String uid) {
		try {
			hashBitMapLarge.remove(uid);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	private void removeBitmapFromHashSmall(final String uid) {
		try {
			hashBitMapSmall.remove(uid);
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}
	/**
	 * Linear search by hash; returns true as soon as one deleted item's hash equals uid.
	 */
	private boolean isExistsInListDelete(final ArrayList<MediaData> arrayDelete, final String uid){
		boolean exist = false;
		for(MediaData mediaData : arrayDelete){
			if(mediaData.mHash.equals(uid)){
				exist = true;
				break;
			}
		}
		return exist;
	}
	/**
	 * Returns the index of the first rotation setting whose uid matches, or -1 if none does.
	 */
	private int isExiststInList(final ArrayList<MediaItemFragment.MySettingRolate> arraySettingRolate, final String uid){
		int index = -1;
		for (int i=0; i< mArraySettingRolate.size(); i++) {
			if(mArraySettingRolate.get(i)._uid.equals(uid)){
				index = i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * Builds one thumbnail per media item, in list order, taking the bitmap from the small cache
	 * when present; images are loaded through EditorHelper, and videos use the first frame of the
	 * cache file.
	 */
	private void createGallery() {
		mArrayView = new ArrayList<View>();
		for (MediaData mimeData : mArrayMediaData) {
			String mimetype = mimeData.mMimetype;
			String uid = mimeData.mHash;
			String url = mimeData.getCacheFile(mContext).getAbsolutePath();
			Bitmap bitmap = getExistsBitMapSmall(mimeData);
			if (bitmap == null) {
				if (EditorHelper.getTag(mimetype).equals("img")) {
					bitmap = EditorHelper.loadMediaToBitmap(this, mDiaryItemId, mimeData);
				} else {
					if (EditorHelper.getTag(mimetype).equals("video")) {
						// HANDLE BITMAP VIDEO

						bitmap = BitmapUtil.getFirstFrameVideo(mContext,Uri.parse(url));

					}
				}
				// For a tag other than img or video the bitmap stays null; it is still cached and
				// added, leaving an empty thumbnail.
				hashBitMapSmall.put(uid, bitmap);
			}
			addImageToGallery(bitmap, mimetype);
		}

	}

	private Bitmap getExistsBitMapSmall(MediaData mimeData) {
		// A stored null and a missing key both return null, so the caller loads the thumbnail
		// again.
		Bitmap result = null;
		String uidKey = mimeData.mHash;
		if (hashBitMapSmall.containsKey(uidKey)) {
			result = hashBitMapSmall.get(uidKey);
		}
		return result;
	}
	
	final void clearSelectedView() {
		// Resets every thumbnail's activated, selected and focusable state and background, so at
		// most one is highlighted once the caller marks the new one.
		for (View view : mArrayView) {
			view.setActivated(false);
			view.setSelected(false);
			view.setFocusable(false);
			setBGLinearGallery(false, view);
		}
	}

	private void addImageToGallery(Bitmap bitmap, String mimetype) {
		View view = getLayoutInflater().inflate(R.layout.item_iamge_gallery,
				null);
		ImageView imageView = (ImageView) view
				.findViewById(R.id.img_item_gallery);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Images are cropped to fill the thumbnail; videos are stretched and get a play-button
		// drawable layered over the frame.
		if (EditorHelper.getTag(mimetype).equals("img")) {
			imageView.setImageBitmap(bitmap);
		} else {
			if (EditorHelper.getTag(mimetype).equals("video")) {
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				BitmapDrawable mainImage = new BitmapDrawable(getResources(), bitmap);
				Drawable[] drawables = new Drawable[] {mainImage, getResources().getDrawable(R.drawable.btn_playvideo_cover) };
				LayerDrawable show = new LayerDrawable(drawables);
				imageView.setImageDrawable(show);
			}
		}
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearSelectedView();
				v.setActivated(true);
				v.setFocusable(true);
				// The index is found by view identity in mArrayView, which matches the page
				// position; moving the pager fires onPageSelected, which also updates the
				// highlight and menu.
				int indexs = mArrayView.indexOf(v);
				mViewPager.setCurrentItem(indexs);

				setBGLinearGallery(true, v);
			}
		});
		mLinearGallery.addView(view);
		mArrayView.add(view);

	}

	/**
	 * Pager adapter that builds a MediaItemFragment for each media item, reusing cached large
	 * bitmaps and recording live fragments by position.
	 */
	public class PagerAdapter extends FragmentStatePagerAdapter {
		ArrayList<MediaData> mMedias;

		public PagerAdapter(FragmentManager fragmentManager,
				ArrayList<MediaData> urls) {
			super(fragmentManager);
			mMedias = urls;
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes every notifyDataSetChanged destroy and recreate all
			// pages, which a deletion needs because positions shift.
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position) {
			MediaData mimeData = mMedias.get(position);
			String mimetype = mimeData.mMimetype;
			String url = mimeData.getCacheFile(mContext).getAbsolutePath();
			String uid = mimeData.mHash;
			// Large bitmaps are loaded the same way as thumbnails and cached by hash, so a page
			// rebuilt after notifyDataSetChanged reuses its bitmap.
			Bitmap bitmap = getExistsBitMapLarge(mimeData);
			if (bitmap == null) {
				if (EditorHelper.getTag(mimetype).equals("img")) {
					bitmap = EditorHelper.loadMediaToBitmap(mContext, mDiaryItemId, mimeData);
				} else {
					if (EditorHelper.getTag(mimetype).equals("video")) {
						// HANDLE BITMAP VIDEO
						bitmap = BitmapUtil.getFirstFrameVideo(mContext,Uri.parse(url));
					}
				}
				hashBitMapLarge.put(uid, bitmap);
			}

			MediaItemFragment fragment = MediaItemFragment.getInstance(bitmap, mimetype, url, uid, (MediaViewerActivity)mContext);
			mReferencesMap.put(position, fragment);
			return fragment;
		}

		public MediaItemFragment getFragment(int position) {
			return mReferencesMap.get(position);
		}

		@Override
		public int getCount() {
			return mMedias.size();
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			super.destroyItem(container, position, object);
			mReferencesMap.remove(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			mReferencesMap.remove(position);
			// The range check is needed because after a deletion the destroyed position can equal
			// the shortened list's size.
			if (position < mMedias.size()) {
				removeBitmapFromHashLarge(mMedias.get(position).mHash);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_photo_viewer_acitivty, menu);
		// The menu is kept so the page listener can show or hide items later; until this runs
		// mMenu is null.
		mMenu = menu;
		createOptionMenu(mCurrentPhoto);
		return super.onCreateOptionsMenu(menu);
	}

	final void createOptionMenu(int position) {
		// Video pages hide the rotate and delete items. The save item is shown only when external
		// storage is writable.
		if (EditorHelper.getTag(mArrayMediaData.get(position).mMimetype).equals("video")) {
			hideOrShowRolateSetting(false);
		} else {
			hideOrShowRolateSetting(true);
		}
		boolean isStorageEnable = BitmapUtil.isExternalStorageWritable();
		hideOrShowSaveBitmapSdcard(isStorageEnable);
	}

	private void hideOrShowSaveBitmapSdcard(boolean result) {
		if (mMenu != null) {
			MenuItem menuItem = mMenu.findItem(R.id.action_save_viewer_actiivity);
			try {
				Drawable drawable = getResources().getDrawable(R.drawable.icon_saveimage);
				// Color -1 is opaque white; SRC_ATOP tints the icon's visible pixels white.
				drawable.setColorFilter(-1,PorterDuff.Mode.SRC_ATOP);
				menuItem.setIcon(drawable);

				menuItem.setVisible(result);
			} catch (Exception e) {
				menuItem.setVisible(false);
			}
		}

	}

	@Override
	public void transferSetting(MediaItemFragment.MySettingRolate setRolate) {
		int index = isExiststInList(mArraySettingRolate,setRolate._uid);
		if(index!=-1){
			mArraySettingRolate.get(index)._bitmapEdited = setRolate._bitmapEdited;
			mArraySettingRolate.get(index)._valueRolate = setRolate._valueRolate;
		}else{
			mArraySettingRolate.add(setRolate);
		}
	}

	private Bitmap getExistsBitMapLarge(MediaData mimeData) {
		Bitmap result = null;
		String uidKey = mimeData.mHash;
		if (hashBitMapLarge.containsKey(uidKey)) {
			result = hashBitMapLarge.get(uidKey);
		}
		return result;
	}

	private void hideOrShowRolateSetting(boolean result) {
		// This one method also sets the delete item. If mMenu is still null or an item is missing,
		// the exception is swallowed and the items stay as inflated.
		try {
			MenuItem itemRolateLeft = mMenu
					.findItem(R.id.action_rolate_left);
			Drawable drawable = getResources().getDrawable(
					R.drawable.icon_rotateleft);
			drawable.setColorFilter(-1,
					PorterDuff.Mode.SRC_ATOP);
			itemRolateLeft.setIcon(drawable);

			itemRolateLeft.setVisible(result);

			MenuItem itemRolateRight = mMenu
					.findItem(R.id.action_rolate_right);
			Drawable drawable2 = getResources().getDrawable(
					R.drawable.icon_rotateright);
			drawable2.setColorFilter(-1,
					PorterDuff.Mode.SRC_ATOP);
			itemRolateRight.setIcon(drawable2);
			itemRolateRight.setVisible(result);
			
			MenuItem itemDelete = mMenu
					.findItem(R.id.action_delete_viewer_acitivty);
			Drawable drawable3 = getResources().getDrawable(
					R.drawable.icon_delete);
			drawable3.setColorFilter(-1,
					PorterDuff.Mode.SRC_ATOP);
			itemDelete.setIcon(drawable3);
			itemDelete.setVisible(result);
		} catch (Throwable e) {

		}
	}
	
}
