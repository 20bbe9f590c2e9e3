/*
 * Weather chooser that pairs a header, showing location, weather name and icon, and temperature,
 * with a list of weather types. Header values come from intent extras at start and are replaced
 * whenever an "update_infor_weather" broadcast arrives while the screen is open. The broadcast
 * then refreshes both the list highlight and the header. A selection returns "mid" with RESULT_OK
 * through setFinish, as MoodPicker does. The receiver is registered in onCreate and unregistered
 * in onDestroy.
 */
package com.mivavan.diary.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavan.diary.R;
import com.mivavan.diary.core.model.Weather;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.util.EditorHelper;
import com.mivavan.diary.util.Logging;
import com.mivavan.diary.weather.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class WeatherPicker extends BaseDialogWhenLarge {

	private ListView mListView;
	WeatherAdapter mAdapter;
	private ArrayList<Weather> mData;
	/**
	 * Comes from the "mid" extra or a broadcast; setDataWeather uses it as an index into mData,
	 * getView compares it with row positions, and a negative value shows the unknown-weather
	 * header.
	 */
	int weather_id;
	/**
	 * Holds -1000 when no temperature is known, which is also the default when the extra is
	 * missing.
	 */
	float temperature;
	String address;
	private View mHeadView;
	private ImageView mIconWeather;
	private TextView mLocationWeather;
	private TextView mTextTemWeather;
	private TextView mTextDetailWeather;
	private Config mConf;

	private BroadcastReceiver broadcastUpdateWeather = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("update_infor_weather")) {
				// All three fields are overwritten, so a broadcast without "Temperature" resets it
				// to -1000 and blanks the temperature text.
				address = intent.getStringExtra("ADDRESS");
				weather_id = intent.getIntExtra("mid", 0);
				temperature = intent.getFloatExtra("Temperature", -1000);
				// The list is refreshed first so the highlight moves to the new weather_id, then
				// the header is redrawn.
				mAdapter.notifyDataSetChanged();
				setDataWeather();
			}
		}
	};

	private String getAddress() {
		// Turns a null or empty address into an empty string.
		return TextUtils.isEmpty(address) ? "" : address;
	}

	/**
	 * With unit 0 the Celsius value is truncated toward zero, so 21.7 gives "21°C"; any other unit
	 * uses the NetworkUtils conversion with "°F". A negative status blanks the text just as the
	 * sentinel does.
	 */
	private CharSequence getTextTemperature(float temperature, int status) {
		// -1000 marks an unknown temperature
		if (status < 0 || temperature == -1000) {
			return "";
		}
		if (mConf.getWeatherTemperatureUnit() == 0) {
			return (int) temperature + "\u00b0C";
		} else {
			return NetworkUtils.convertCelciusToFahrenheit(temperature)
					+ "\u00b0F";
		}
	}

	final void setDataWeather() {
		String location = getAddress();
		if (!TextUtils.isEmpty(location)) {
			mLocationWeather.setText(location);
			mLocationWeather.setVisibility(View.VISIBLE);
		} else {
			mLocationWeather.setVisibility(View.GONE);
		}

		// A non-negative id is read directly as an index into mData.
		if (weather_id >= 0) {
			mTextDetailWeather.setText(mData.get(weather_id).mName);
			mIconWeather.setImageResource(mData.get(weather_id).mIconResId);
		} else {
			mTextDetailWeather.setText(R.string.can_not_load_weather);
			mIconWeather.setImageResource(R.drawable.weather_icon_unknown);
		}

		// Example: temperature 21.7, weather_id 2 and unit 0 give "21°C - "; with a negative
		// weather_id the inner text is empty and only " - " shows.
		if (temperature == -1000) {
			mTextTemWeather.setText("");
		} else {
			mTextTemWeather.setText(getTextTemperature(temperature, weather_id)
					+ " - ");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_content_simple);
		mConf = Config.get(this);
		address = getIntent().getStringExtra("ADDRESS");
		weather_id = getIntent().getIntExtra("mid", 0);
		temperature = getIntent().getFloatExtra("Temperature", -1000);
		mData = EditorHelper.getWeathers(getApplicationContext());
		mAdapter = new WeatherAdapter(getApplicationContext(), mData);
		mListView = (ListView) findViewById(R.id.listview);
		mHeadView = getLayoutInflater().inflate(R.layout.head_weather, null);
		mIconWeather = (ImageView) mHeadView.findViewById(R.id.image_weather);
		mLocationWeather = (TextView) mHeadView
				.findViewById(R.id.location_weather);
		mTextTemWeather = (TextView) mHeadView.findViewById(R.id.status_weather);
		mTextDetailWeather = (TextView) mHeadView.findViewById(R.id.text_weather);
		// The header is filled before it is attached, and it is added before setAdapter because
		// older ListView versions require that order.
		setDataWeather();
		mListView.addHeaderView(mHeadView);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Position 0 is the header view
				if (pos > 0) {
					// Rows shift by one because of the header, so list position 3 selects adapter
					// item 2; a tap on the header returns the current weather_id.
					setFinish(pos - 1);
				} else {
					setFinish(weather_id);
				}
			}
		});

		registerReceiver(broadcastUpdateWeather, new IntentFilter(
				"update_infor_weather"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_remove, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any failure while unregistering is only logged and never rethrown from onDestroy.
		try {
			unregisterReceiver(broadcastUpdateWeather);
		} catch (Throwable e) {
			Logging.e(e);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_remove:
			setFinish(-1);
			return true;
		case android.R.id.home:
			setFinish(weather_id);
			return true;

		default:
			return false;
		}

	}

	protected void setFinish(int pos) {
		Intent intent = new Intent();
		// A non-negative pos is an adapter position mapped to its mId; -1 from the remove action
		// is passed through unchanged.
		if (pos >= 0) {
			intent.putExtra("mid", mAdapter.getItem(pos).mId);
		} else {
			intent.putExtra("mid", pos);
		}
		setResult(RESULT_OK, intent);
		finish();
	}

	class WeatherAdapter extends ArrayAdapter<Weather> {
		public WeatherAdapter(Context context, List<Weather> objects) {
			// The resource ids are 0 because getView inflates item_mood itself.
			super(context, 0, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_mood,
						null);
				holder = new ViewHolder();
				holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
				holder.titleView = (TextView) convertView.findViewById(R.id.title);
				holder.view = convertView.findViewById(R.id.layout_temp);
				convertView.setTag(holder);
			} else {
				// Recycled rows bring their holder back from the tag set in the branch above.
				holder = (ViewHolder) convertView.getTag();
			}
			Weather item = getItem(position);
			holder.iconView.setImageResource(item.mIconResId);
			holder.titleView.setText(item.mName);
			// The row is highlighted when its position equals weather_id, and the background is
			// reset otherwise so recycled rows don't keep a stale highlight.
			if (position == weather_id) {
				holder.view.setBackgroundColor(getResources().getColor(
						R.color.bg_color_select));
			} else {
				holder.view.setBackgroundColor(getResources().getColor(
						android.R.color.transparent));
			}
			return convertView;
		}

		class ViewHolder {
			ImageView iconView;
			TextView titleView;
			View view;
		}
	}
}
