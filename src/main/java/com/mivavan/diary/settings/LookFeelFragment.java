/*
 * Look-and-feel settings screen. Clicking the font or theme preference opens a picker activity. A
 * successful font pick (request 103), or a saved change to language or font size, relaunches the
 * app through SuperUtil. The shared-preference listener is live only between onResume and onPause.
 * The transformer list gets a default that depends on whether AppUtil detects CyanogenMod.
 */
package com.mivavan.diary.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.mivavan.diary.R;
import com.mivavan.diary.activity.FontPicker;
import com.mivavan.diary.core.util.AppUtil;
import com.mivavan.diary.theme.ApkThemeActivity;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.util.SuperUtil;
import com.mivavan.util.LocaleUtil;

public class LookFeelFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private Activity context;
    private Config mConf;
    ListPreference mTransformers;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 103 matches the font picker launch in onPreferenceClick.
            case 103:
                // The app relaunches only when a font was actually picked.
                if (resultCode == Activity.RESULT_OK) {
                    SuperUtil.relaunch(getActivity(), true);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        mConf = Config.get(context);
        addPreferencesFromResource(R.xml.pref_look_feel);
        LocaleUtil.locale(this);
        Preference pref = findPreference(getString(R.string.key_font_name));
        pref.setOnPreferenceClickListener(this);
        // The summary shows the font name that Config currently holds.
        pref.setSummary(mConf.getFont().name);
        findPreference(getString(R.string.key_theme_selector)).setOnPreferenceClickListener(this);
        mTransformers = (ListPreference) findPreference(getString(R.string.key_transformer));
        // The default is "0" when AppUtil reports CyanogenMod and "1" otherwise.
        mTransformers.setDefaultValue(AppUtil.isCyanogenMod()?"0":"1");
    }

    @Override
    public void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(context)
        .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (key.equals(getString(R.string.key_font_name))) {
            startActivityForResult(new Intent(context, FontPicker.class), 103);
        } else if (key.equals(getString(R.string.key_theme_selector))) {
            // No result is awaited here, so returning from the theme screen triggers no relaunch
            // from this fragment.
            startActivity(new Intent(getActivity(), ApkThemeActivity.class));
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(context)
        .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Language and font-size changes both relaunch with true, the same as a successful font
        // pick.
        if (LocaleUtil.LANGUAGE.equals(key)) {
            SuperUtil.relaunch(getActivity(), true);
        } else if (getString(R.string.key_font_size).equals(key)) {
            SuperUtil.relaunch(getActivity(), true);
        }

    }



}
