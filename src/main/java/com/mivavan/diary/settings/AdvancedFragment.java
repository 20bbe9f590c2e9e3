/*
 * Advanced settings screen. It checks and applies the cache size limit, and it sends a broadcast
 * when the invite setting changes. A cache edit goes through onPreferenceChange, which applies the
 * limit to CacheManager and then stores it in Config; the edit is rejected if either step throws.
 * The shared-preference listener is live only between onResume and onPause, so invite changes
 * saved while the screen is paused send no broadcast.
 */
package com.mivavan.diary.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.mivavan.diary.R;
import com.mivavan.diary.core.cache.CacheManager;
import com.mivavan.diary.core.util.Logging;
import com.mivavan.diary.core.Config;

public class AdvancedFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    private Activity context;
    private Config mConf;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        mConf = Config.get(context);
        addPreferencesFromResource(R.xml.pref_advanced);
        // Both preferences route here, but only the cache key is acted on; the invite key always
        // returns true.
        findPreference(getString(R.string.key_limit_size_cache)).setOnPreferenceChangeListener(this);
        findPreference(getString(R.string.key_invite)).setOnPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(context)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        if (key.equals(getString(R.string.key_limit_size_cache))) {
            String value = (String) newValue;
            // The value arrives as a string, so "2.5" becomes 2.5f. Non-numeric input makes
            // parseFloat throw, and returning false keeps the old value. If setMaxSizeCache
            // succeeds and the Config write then throws, the cache already uses the new limit.
            try {
                CacheManager.getInstance().setMaxSizeCache(Float.parseFloat(value));
                mConf.setDataSizeLimitCache(value);
            } catch (Throwable e) {
                Logging.e(e);
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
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
        if (getString(R.string.key_invite).equalsIgnoreCase(key)) {
            // The broadcast carries only a plain action string, with no extras.
            context.sendBroadcast(new Intent("listener_setting_invite_change"));
        }
    }

}
