/*
 * Shows the weather choices from EditorHelper in a single-choice grid and highlights the one
 * matching the diary item's weather value. Clicking a cell sends that Weather object through
 * sendData, and the overridden sendData then re-reads the diary item's weather so the highlight
 * follows the value held after the data has been passed on.
 */
package com.mivavan.diary.keyboard;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.diary.R;
import com.mivavan.diary.core.model.Weather;
import com.mivavan.diary.util.EditorHelper;

import java.util.ArrayList;
import java.util.List;

public class WeatherKeyboard extends DiaryBaseKeyboard {

	WeatherAdapter mAdapter;
	private GridView mGridView;

	public WeatherKeyboard(Context context) {
		super(context);
	}

	private void updateSelectedWeather() {
		// Does nothing until initData has created the adapter, or when there is no diary item.
		if (mDiaryItem != null && mAdapter != null) {
			mAdapter.setWeather_id(mDiaryItem.getWeather());
		}
	}

	@Override
	public boolean canSupportEditor() {
		return true;
	}

	@Override
	public void inflatLayout() {
		mLayoutInflater.inflate(R.layout.keyboard_grid, this);
		mGridView = (GridView) findViewById(R.id.listview);
	}

	@Override
	public void initData() {
		ArrayList<Weather> listWeather = EditorHelper.getWeathers(getContext());
		// -1 matches no position, so nothing is highlighted without a diary item.
		mAdapter = new WeatherAdapter(getContext(), listWeather, mDiaryItem == null ? -1 : mDiaryItem.getWeather());
		mGridView.setAdapter(mAdapter);
		mGridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				if (position >= 0 && position < mAdapter.getCount()) {
					sendData(mAdapter.getItem(position));
				}
			}
		});

		updateSelectedWeather();
	}

	@Override
	public <T> void sendData(T data) {
		super.sendData(data);
		updateSelectedWeather();
	}

	@Override
	protected void setName() {
		mName = "WeatherKeyboard";
	}

	@Override
	public void updateData() {

	}

	class WeatherAdapter extends ArrayAdapter<Weather> {

		/**
		 * Compared against grid positions, so the weather value acts as an index into the weather
		 * list; -1 highlights nothing.
		 */
		private int weather_id;

		public WeatherAdapter(Context context, List<Weather> objects, int weather_id) {
			super(context, 0, 0, objects);
			this.weather_id = weather_id;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {

			ViewHolder holder;
			if (v == null) {
				v = mLayoutInflater.inflate(R.layout.item_mood, null);
				holder = new ViewHolder();
				holder.iconView = (ImageView) v.findViewById(R.id.icon);
				holder.titleView = (TextView) v.findViewById(R.id.title);
				holder.view = v.findViewById(R.id.layout_temp);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			Weather m = getItem(position);
			holder.iconView.setImageResource(m.mIconResId);
			holder.titleView.setText(m.mName);

			// For example, weather_id 2 highlights the third cell; both branches set a colour so a
			// recycled cell never keeps an old highlight.
			if (position == weather_id) {
				holder.view.setBackgroundColor(getResources().getColor(R.color.bg_color_select));
			} else {
				holder.view.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			}

			return v;
		}

		public void setWeather_id(int weather_id) {
			this.weather_id = weather_id;
			// Redraws the visible cells so the old highlight is cleared and the new one is drawn.
			notifyDataSetChanged();
		}

		class ViewHolder {
			ImageView iconView;
			TextView titleView;
			View view;
		}

	}

}
