package com.mivavan.diary.activity;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavan.diary.R;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.model.Diary;
import com.mivavan.diary.core.model.Widget44Infor;
import com.mivavan.diary.util.IapUtil;
import com.mivavan.diary.widget.DiaryWidget4x3;

import java.util.ArrayList;
import java.util.Calendar;

public class PickDiaryActivity extends BaseActivity implements View.OnClickListener{  
	 private Button mBtnCancel;
	 private ListView mListDiaries;
	 Context mContext;
	 DbHelper mDbHelper;
	 ArrayList<Diary> mArrayDiaries;
	 /** android widget id */
	 int mAppWidgetId = 0;
	   public static CharSequence formatShortDate(Context context, long time) {
	       if (time < 9999999999L) { // given in seconds, convert to milliseconds
	           time *= 1000;
	       }

	       long delta = System.currentTimeMillis() - time;

	       if (delta < 0) {
	           // this is a future date, so show it as a relative span
	           return DateUtils.getRelativeTimeSpanString(time);
	       } else if (DateUtils.isToday(time)) {
	           // today, so show time
	           return DateUtils.formatDateTime(context, time,
	                   DateUtils.FORMAT_SHOW_TIME);
	       } else if (delta < 7 * 24 * 60 * 60 * 1000) {
	           // less than a week ago, so show name of week
	           return DateUtils.formatDateTime(context, time,
	                   DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
	       } else {
	           // in all other cases, show the date
	           return DateUtils.formatDateTime(context, time,
	                   DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
	       }
	   }

	   public static CharSequence getCharFromLongTime(Context context, long time) {
	       Calendar rightNow = Calendar.getInstance();
	       long differenceSecs = rightNow.getTimeInMillis() - time;
	       if (differenceSecs < DateUtils.WEEK_IN_MILLIS) {
	           // This week
	           return DateUtils.getRelativeTimeSpanString(time);
	       } else {
	           return DateUtils.getRelativeDateTimeString(context, time,
	                   DateUtils.DAY_IN_MILLIS, DateUtils.WEEK_IN_MILLIS,
	                   DateUtils.FORMAT_ABBREV_RELATIVE);

	       }
	   }
	public class PickDiaryAdapter extends ArrayAdapter<Diary>{
		private Context mContext;
		private LayoutInflater mInflater;
		ViewHolder viewHolder;

		public PickDiaryAdapter(Context ctx, ArrayList<Diary> objects) {
			super(ctx, 0, objects);
			mContext = ctx;
			mInflater = LayoutInflater.from(mContext);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.item_pick_diary, null);
				viewHolder = new ViewHolder(convertView); 
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.bind(getItem(position));
			return viewHolder.mViews;
		}

		public class ViewHolder {
			private TextView mTxtNameDiary;
			private TextView mTxtIsOwer;
			private TextView mTxtDateDiary;
			private View mViews;
			public ViewHolder(View v){
				mViews = v;
				mTxtNameDiary = (TextView) mViews.findViewById(R.id.txtNameDiaryItemPickDiary);
				mTxtIsOwer = (TextView) mViews.findViewById(R.id.txtIsOwnerItemPickDiary);
				mTxtDateDiary = (TextView) mViews.findViewById(R.id.txtDateDiaryItemPickDiary);
				mViews.setTag(this);
			}
			public void bind(Diary diary){
				String unknown = mContext.getString(R.string.unknown);
				String name = TextUtils.isEmpty(diary.getTitle()) ? unknown : diary.getTitle();
				String yes =  mContext.getString(R.string.item_owner);
				String is_owner = diary.isOwner() ? yes : mContext
						.getString(R.string.item_share);
				diary.setStatusShareToView(getContext(), mTxtIsOwer);
				mTxtNameDiary.setText(name);
				mTxtIsOwer.setText(is_owner);
				mTxtDateDiary.setText(getCharFromLongTime(getContext(), diary.getTimeCreate()));
			}
		}

	}
	private void initContent() {
		mArrayDiaries = mDbHelper.getAllDiary(true);
		mAdapter = new PickDiaryAdapter(this, mArrayDiaries);
		mAdapter.notifyDataSetChanged();
		mListDiaries.setAdapter(mAdapter);
		mBtnCancel.setOnClickListener(this);
		mListDiaries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Diary diary = mArrayDiaries.get(position);
				Widget44Infor info = new Widget44Infor();
				info._widget_id = mAppWidgetId;
				info._diary_id = diary.getId();
				info._current_diary_item = 0;
				mDbHelper.insertWidgetInformation(info);
				DiaryWidget4x3.updateAllWidget43(mContext);
				setOkFinish();
			}
		});
	}
	private void initView(){
		mListDiaries = (ListView)findViewById(R.id.listDiariesPickDiaryActivity);
		mBtnCancel = (Button)findViewById(R.id.btnCancelPickDiaryActivity);
	}
	private PickDiaryAdapter mAdapter;
	final void setOkFinish() {
		Intent i = new Intent();
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_OK, i);
		finish();
	}
	@Override
	public void onClick(View v) {
		 switch (v.getId()) {
		case R.id.btnCancelPickDiaryActivity:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!IapUtil.isPremium(this)) {
			IapUtil.requestPremiumUpgrade(this);
			finish();
			return;
		}
		setContentView(R.layout.acitivty_pick_diary_for_widget);
		mContext = this;
		Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if(mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID){
        	finish();
        }
		mDbHelper = DbHelper.getInstance(this);
		initView();
		initContent();
		initBannerAd();
	}
	



}
