/*
 * Lists the diaries from the database and serves two modes, chosen by an action code from the
 * launching intent or the saved state. In mode 1 the tapped diary becomes the current one; in mode
 * 2 its id is returned to the caller. createAdapter loads the list and makes sure Config has a
 * current diary. A tap goes through selectedDiary, which sets the result and finishes. Leaving
 * without a tap broadcasts the change action and, in mode 2, reports cancellation. The adapter
 * marks the current diary only in mode 1.
 */
package com.mivavan.diary.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavan.diary.R;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.model.Diary;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.util.ThemeUtil;
import com.mivavan.diary.widget.DiaryWidgetUtil;

import java.util.ArrayList;

public class DiaryManager extends BaseDialogWhenLarge implements AdapterView.OnItemClickListener {

	private ListView mListViewDiary;
	private ArrayList<Diary> mListDiary = new ArrayList<Diary>();
	private DiaryAdapter mAdapterDiary;

	private Diary mDiarySelected;
	private DbHelper mDb;

	// 1 = manage the current diary, 2 = pick a diary and return its id
	private int mAction;

	private Context mContext;
	private Config mConf;

	/**
	 * Refills the shared list in place so the adapter, which holds the same list object, sees the
	 * new rows; the adapter is created only once. If no diary is current yet (a negative id), the
	 * first listed diary becomes current.
	 */
	private void createAdapter() {
		mListDiary.clear();
		mListDiary.addAll(mDb.getListDiary(-1, false));
		if (mAdapterDiary == null) {
			mAdapterDiary = new DiaryAdapter(this, mListDiary, mAction);
		}

		if (!mListDiary.isEmpty() && mConf.getDiaryPresent() < 0) {
			Diary diary = mListDiary.get(0);
			mConf.setDiaryPresent(diary.getId());
		}

        mAdapterDiary.notifyDataSetChanged();

	}

	private void selectedDiary(Diary diary) {
		if (mAction == 2) {
			// In pick mode the id goes back under extra_result and the current diary is left
			// unchanged.
			Intent intent = new Intent().putExtra("extra_result", diary.getId());
			setResult(RESULT_OK, intent);
		} else {
			// In manage mode the choice becomes the current diary, and listeners and home-screen
			// widgets are told before the activity closes.
			setResult(RESULT_OK);
			mConf.setDiaryPresent(diary.getId());
			mAdapterDiary.notifyDataSetChanged();
			sendBroadcast(new Intent("listerner_change_diary"));
			DiaryWidgetUtil.updateAllWidget(mContext);
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		// This is sent on every back press in either mode, so listeners refresh even when nothing
		// was picked.
		sendBroadcast(new Intent("listerner_change_diary"));
		if (mAction == 2) {
			setResult(RESULT_CANCELED);
		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super .onCreate(savedInstanceState);
		setContentView(R.layout.activity_diary_manager);
		mContext = this;
		mConf = Config.get(this);
		mDb = DbHelper.getInstance(this);

		// A restore falls back to mode 1 if the saved bundle lacks the action; a fresh start reads
		// extra_action, which also defaults to 1.
		if (savedInstanceState != null) {
			mAction = 1;
			if (savedInstanceState.containsKey("SavedAction")) {
				mAction = savedInstanceState.getInt("SavedAction");
			}
		} else {
			Intent intent = getIntent();
			if (intent == null) {
				finish();
			}
			mAction = intent.getIntExtra("extra_action", 1);
		}

		mListViewDiary = (ListView) findViewById(R.id.listview);
		mListViewDiary.setEmptyView(findViewById(R.id.txtEmptyViewDiaryManagerActivity));
		// The list is filled before the adapter is attached, and the empty view appears while the
		// list has no diaries.
		createAdapter();
		mListViewDiary.setAdapter(mAdapterDiary);
		mListViewDiary.setOnItemClickListener(this);

        initBannerAd();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions outside the current list are ignored.
		if (position < 0 || position >= mListDiary.size())
			return;
		mDiarySelected = mListDiary.get(position);
		if (mDiarySelected != null) {
			selectedDiary(mDiarySelected);
		}
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {
			// The up button behaves like back: it broadcasts, cancels in pick mode, and closes the
			// activity.
			case android.R.id.home:
				sendBroadcast(new Intent("listerner_change_diary"));
				if (mAction == 2) {
					setResult(RESULT_CANCELED);
				}
				finish();
				break;

			default:
				return super .onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the mode across recreation so onCreate can restore it without the intent.
		outState.putInt("SavedAction", mAction);
	}

	/**
	 * Binds one row per diary, reusing recycled row views through a ViewHolder stored as the
	 * view's tag.
	 */
	class DiaryAdapter extends ArrayAdapter<Diary> {

		public class ViewHolder {
			View mView;
			TextView mTxt_title_diary;
			CheckBox mCheck;
			TextView mShareStatus;
			View temp;

			public ViewHolder(View view) {
				mView = view;
				mTxt_title_diary = (TextView) view.findViewById(R.id.txt_title_diary);
				mCheck = (CheckBox) view.findViewById(R.id.check);
				mShareStatus = (TextView) view.findViewById(R.id.share_status);
				temp = view.findViewById(R.id.temp);
				mView.setTag(this);
			}

			public void bind(Diary diary) {
				mTxt_title_diary.setText(diary.getTitle());
				diary.setStatusShareToView(getContext(), mShareStatus);
				// Only in manage mode does the current diary get selected, activated, checked and
				// tinted with the accent colour. Every other row, and all rows in pick mode, are
				// reset, which matters because row views are reused.
				boolean mIsDiaryPresent = diary.getId() == mConf.getDiaryPresent();
				mView.setSelected(mIsDiaryPresent && mAction == 1);
				mView.setActivated(mIsDiaryPresent && mAction == 1);
				mCheck.setVisibility(mIsDiaryPresent && mAction == 1 ? View.VISIBLE : View.INVISIBLE);
				if (mIsDiaryPresent && mAction == 1) {
					temp.setBackgroundColor(ThemeUtil.getColor(getContext(), R.attr.diaryColorAccent));
				} else {
					temp.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				}
			}

		}

		private LayoutInflater mLayoutInflater;
		private ViewHolder holder;
		private int mAction;

		public DiaryAdapter(Context context, ArrayList<Diary> listDiary, int action) {
			super(context, 0, listDiary);
			mLayoutInflater = LayoutInflater.from(context);
			mAction = action;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// A newly inflated row gets a holder that tags itself on the view; a recycled row
				// reuses that tag.
				view = mLayoutInflater.inflate(R.layout.item_list_diary, null);
				holder = new ViewHolder(view);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			Diary diary = getItem(position);
			holder.bind(diary);
			return holder.mView;
		}
	}

}
