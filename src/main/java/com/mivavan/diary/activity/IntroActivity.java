/*
 * Runs a four-page intro pager whose background color animates between one color per page, with
 * the status bar tint following that color. initData builds the IntroItem list and a matching
 * mColors array before the pager and the animation view are wired up. Each page is an IntroFragment
 * built from its item. All pages share onClickListenerNext, which moves one page forward
 * or closes the intro on the last page.
 */
package com.mivavan.diary.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.diary.R;
import com.mivavan.diary.fragment.IntroFragment;
import com.mivavan.diary.fragment.IntroItem;
import com.mivavan.diary.util.SystemBarTintManager;
import com.mivavan.diary.view.ColorAnimationView;
import com.mivavan.diary.view.ColorAnimationView.OnColorChange;
import com.mivavan.diary.view.SmoothScrollViewPager;

import java.util.ArrayList;

public class IntroActivity extends BaseActivity {

	public OnClickListener onClickListenerNext;
	private MyFragmentStatePager adapter;
	/**
	 * Holds one resolved color per intro item, in the same order as mData; it is passed to
	 * ColorAnimationView and supplies the first tint.
	 */
	private int[] mColors;

	/**
	 * List order is page order, and each item's position field equals its index.
	 */
	ArrayList<IntroItem> mData = new ArrayList<IntroItem>();

	private void addItem(int bannerResId, int colorResId, int titleResId,
			int sumResId, int position) {
		IntroItem item = new IntroItem();
		item.bannerResId = bannerResId;
		item.colorResId = colorResId;
		item.titleResId = titleResId;
		item.sumResId = sumResId;
		item.position = position;
		mData.add(item);
	}

	private void initData() {
		addItem(R.drawable.intro_00, R.color.deeppurle_main, R.string.slide0_title,
				R.string.app_slogan, 0);
		addItem(R.drawable.intro_01, R.color.deep_orange_main, R.string.slide1_title,
				R.string.slide1_sum, 1);
		addItem(R.drawable.intro_02, R.color.indigo_main, R.string.slide2_title,
				R.string.slide2_sum, 2);
		addItem(R.drawable.intro_03, R.color.green_main, R.string.slide3_title,
				R.string.slide3_sum, 3);

		// Sized from mData, so the color array always has one entry per page, four here.
		mColors = new int[mData.size()];
		for (int i = 0; i < mData.size(); i++) {
			mColors[i] = getResources().getColor(mData.get(i).colorResId);
		}
	}

	SmoothScrollViewPager viewPager;

	/**
	 * Does nothing below API 19 or when the manager is null.
	 */
	final void setStatusBarTintColor(SystemBarTintManager mTintManager,
			int color) {
		if (mTintManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			mTintManager.setStatusBarTintColor(color);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before the content view is set, so this call comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_intro);
		getSupportActionBar().hide();
		initData();
		onClickListenerNext = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (viewPager != null) {
					int i = viewPager.getCurrentItem();
					// Index 3 is treated as the last page: a click there finishes the activity,
					// and on any other page it scrolls with animation to the next one, e.g. from 1
					// to 2.
					if (i == 3) {
						finish();
					} else {
						i++;
						viewPager.setCurrentItem(i, true);
					}
				}
			}
		};

		adapter = new MyFragmentStatePager(getSupportFragmentManager());

		ColorAnimationView mColorAnim = (ColorAnimationView) findViewById(R.id.ColorAnimationView);
		viewPager = (SmoothScrollViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(adapter);

		// With four pages, a limit of 4 keeps every page's fragment alive during swipes.
		viewPager.setOffscreenPageLimit(4);
		viewPager.setScrollDurationFactor(4);

		inject(IntroActivity.this, false);
		mTintManager.setStatusBarTintEnabled(true);
		// Starts with page 0's color so the status bar matches before any scrolling.
		setStatusBarTintColor(mTintManager, mColors[0]);

		// Each intermediate color from the animation goes to the status bar, so the tint blends
		// along with the background while swiping.
		mColorAnim.setOnColorChange(new OnColorChange() {

			@Override
			public void onColorChanged(int mCurrentColor) {
				if (mTintManager != null) {
					setStatusBarTintColor(mTintManager, mCurrentColor);
				}
			}
		});

		mColorAnim.setViewPager(viewPager, mData.size(), mColors);
	}

	class MyFragmentStatePager extends FragmentStatePagerAdapter {
		/**
		 * All four fragments are created up front, and getItem returns these same instances
		 * instead of building new ones.
		 */
		private Fragment[] mFrags = new Fragment[4];

		public MyFragmentStatePager(FragmentManager fm) {
			super(fm);
			for (int i = 0; i < mFrags.length; i++) {
				mFrags[i] = IntroFragment.newInstance(mData.get(i));
			}
		}

		@Override
		public int getCount() {
			// The count comes from mData, but getItem indexes the fixed four-slot mFrags, so mData
			// must not grow beyond four items.
			return mData.size();
		}

		@Override
		public Fragment getItem(int position) {
			return mFrags[position];
		}

	}

	public class MyFragment extends Fragment {
		private int position;
		private TextView mNext;

		public MyFragment(int position) {
			this.position = position;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Keeps this fragment instance across configuration changes.
			setRetainInstance(true);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View root = inflater.inflate(R.layout.page_intro, null);
			ImageView img = (ImageView) root.findViewById(R.id.banner);
			IntroItem item = mData.get(position);
			img.setImageResource(item.bannerResId);

			TextView mHeader = (TextView) root.findViewById(R.id.text_title);
			TextView mSumary = (TextView) root.findViewById(R.id.text_sum);
			mNext = (TextView) root.findViewById(R.id.next);
			mHeader.setText(item.titleResId);
			mSumary.setText(item.sumResId);
			// Only the first and last pages change the button label and color; pages 1 and 2 keep
			// the layout's defaults.
			if (position == 0) {
				mNext.setText(R.string.next);
				mNext.setTextColor(getResources().getColor(R.color.text_hint));

			} else if (position == 3) {
				mNext.setText(R.string.start_writing);
				mNext.setTextColor(getResources().getColor(
						R.color.text_secondary));
			}
			
			mNext.setOnClickListener(onClickListenerNext);
			return root;
		}
	}
}
