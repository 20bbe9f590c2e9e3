/*
 * Theme settings screen loaded from the theme preference XML. The font entry shows the current
 * font name and opens FontPicker for a result; a RESULT_OK return relaunches the app. While
 * resumed, changes to font size or theme in shared preferences trigger the same relaunch. The
 * relaunch resets ThemeUtil and starts MainActivity with CLEAR_TOP and NEW_TASK.
 */
package com.mivavan.diary.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.mivavan.diary.R;
import com.mivavan.diary.activity.FontPicker;
import com.mivavan.diary.activity.MainActivity;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.util.ThemeUtil;

public class ThemeFragment extends PreferenceFragment implements
		OnSharedPreferenceChangeListener, OnPreferenceClickListener {

	/**
	 * Distinct from SettingFragment's codes 100 to 102.
	 */
	private static final int REQUEST_CODE_SELECT_FONT = 103;

	private Config mConf;
	private Activity context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getActivity();
		mConf = Config.get(context);
		addPreferencesFromResource(R.xml.theme);
		Preference fontPref = findPreference(getString(R.string.key_font_name));
		fontPref.setOnPreferenceClickListener(this);
		fontPref.setSummary(mConf.getFont().name);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled font pick leaves the screen as it is.
		if (requestCode==REQUEST_CODE_SELECT_FONT && resultCode == Activity.RESULT_OK) {
			relaunch();
		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onPause() {
		super.onPause();
		// Listening only between onResume and onPause means changes made while paused do not
		// relaunch.
		PreferenceManager.getDefaultSharedPreferences(context)
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		PreferenceManager.getDefaultSharedPreferences(context)
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Unlike SettingFragment, language changes are not watched here.
		if (getString(R.string.key_font_size).equals(key)
				|| getString(R.string.key_theme).equals(key)) {
			relaunch();
		}
	}

	private void relaunch() {
		ThemeUtil.reset(context);
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public boolean onPreferenceClick(Preference p) {
		String key = p.getKey();

		if (key.equals(getString(R.string.key_font_name))) {
			startActivityForResult(new Intent(context, FontPicker.class), REQUEST_CODE_SELECT_FONT);
            // The transition is applied right after starting the picker so it affects that
            // activity's entry.
            ThemeUtil.setPendingTransitionLeftInLeftOut(context);
		}
		return true;
	}

}
