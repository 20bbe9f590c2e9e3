/*
 * Security settings for modes "0", "1" (PIN) and "2". The security list never accepts a change
 * directly. Its listener starts a verify or create step whose request code selects a case in
 * onActivityResult. Only a RESULT_OK there writes the new mode to Config.SECURITY, sets the list
 * value, enables or disables Change PIN, and in most cases relaunches. Some switches take two
 * steps, and the first step's OK result starts the second.
 */
package com.mivavan.diary.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.mivavan.diary.R;
import com.mivavan.diary.activity.PINActivity;
import com.mivavan.diary.core.cache.CacheManager;
import com.mivavan.diary.core.util.Logging;
import com.mivavan.diary.service.ReminderReceiver;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.util.SuperUtil;
import com.mivavan.util.LocaleUtil;
import com.haibison.android.lockpattern.widget.a;

public class SecurityFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    Activity context;
    private Config mConf;
    private Preference mChangePinPref;
    private ListPreference mListSecurityPref;
    /**
     * Holds this fragment so the anonymous list listener can pass it to helper a; inside that
     * listener, this would be the listener.
     */
    Fragment mFragment;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 100:
                // Every cancelled flow leaves the security mode as it was.
                if (resultCode == Activity.RESULT_OK) {
                    com.mivavan.diary.core.Config.SECURITY.setSecurity(context, "1");
                    // The new PIN comes back in the "RAW_PIN" extra. Mode and PIN are saved before
                    // the list is updated and the app relaunched.
                    com.mivavan.diary.core.Config.SECURITY.setPIN(context, data.getStringExtra("RAW_PIN"));
                    mListSecurityPref.setValue("1");
                    mChangePinPref.setEnabled(true);
                    SuperUtil.relaunch(getActivity(), false);
                }
                break;
            // Change PIN: only the PIN is replaced, and the mode stays the same.
            case 101:
                if (resultCode == Activity.RESULT_OK) {
                    com.mivavan.diary.core.Config.SECURITY.setPIN(context, data.getStringExtra("RAW_PIN"));
                    SuperUtil.relaunch(getActivity(), false);
                }
                break;
            // Switching to "0": Change PIN is disabled, and no relaunch follows.
            case 102:
                if (resultCode == Activity.RESULT_OK) {
                    com.mivavan.diary.core.Config.SECURITY.setSecurity(context, "0");
                    mListSecurityPref.setValue("0");
                    mChangePinPref.setEnabled(false);
                }
                break;
            // First step of leaving mode "2" for PIN succeeded, so PIN creation starts and its
            // result arrives as case 100. If creation is cancelled, the mode stays "2".
            case 103:
                if (resultCode == Activity.RESULT_OK) {
                    startActivityForResult(new Intent(context, PINActivity.class).putExtra("extra_mode", PINActivity.MODE.CREATION.name()), 100);
                }
                break;
            case 104:
                if (resultCode == Activity.RESULT_OK) {
                    com.mivavan.diary.core.Config.SECURITY.setSecurity(context, "2");
                    mListSecurityPref.setValue("2");
                    mChangePinPref.setEnabled(true);
                    SuperUtil.relaunch(getActivity(), false);
                }
                break;
            // PIN check passed while switching from "1" to "2", so helper a is called with 104 and
            // case 104 completes the switch.
            case 105:
                if (resultCode == Activity.RESULT_OK) {
                    a.a(mFragment, 104);
                }
                break;
            // Request 106 comes from Change PIN in mode "2"; its OK chains to 107, which only
            // relaunches.
            case 106:
                if (resultCode == Activity.RESULT_OK) {
                    a.a(mFragment, 107);
                }
                break;
            case 107:
                if (resultCode == Activity.RESULT_OK) {
                    SuperUtil.relaunch(getActivity(), false);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        mFragment = this;
        mConf = Config.get(context);
        addPreferencesFromResource(R.xml.pref_security);
        mChangePinPref = findPreference(getString(R.string.key_change_pin));
        mChangePinPref.setOnPreferenceClickListener(this);
        // Change PIN is usable only while some security mode is set.
        mChangePinPref.setEnabled(!com.mivavan.diary.core.Config.SECURITY.isNoneSecirity(context));
        mListSecurityPref = ((ListPreference) findPreference(getString(R.string.key_security)));
        mListSecurityPref.setDefaultValue("0");
        mListSecurityPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // Example: choosing "0" while in PIN mode opens PIN verification under 102.
                // Choosing "1" from none opens PIN creation under 100. Choosing the mode already
                // set matches no inner branch and does nothing.
                if (o.equals("0")) {
                    if (com.mivavan.diary.core.Config.SECURITY.isPinSecurity(context)) {
                        startActivityForResult(new Intent(context, PINActivity.class).putExtra("extra_mode", PINActivity.MODE.VERIFICATION.name()), 102);
                    } else if (com.mivavan.diary.core.Config.SECURITY.isPatternSecurity(context)) {
                        a.b(mFragment, 102);
                    }
                } else if (o.equals("1")) {
                    if (com.mivavan.diary.core.Config.SECURITY.isNoneSecirity(context)) {
                        startActivityForResult(new Intent(context, PINActivity.class).putExtra("extra_mode", PINActivity.MODE.CREATION.name()), 100);
                    } else if (com.mivavan.diary.core.Config.SECURITY.isPatternSecurity(context)) {
                        a.b(mFragment, 103);
                    }
                } else if (o.equals("2")) {
                    if (com.mivavan.diary.core.Config.SECURITY.isNoneSecirity(context)) {
                        a.a(mFragment, 104);
                    } else if (com.mivavan.diary.core.Config.SECURITY.isPinSecurity(context)) {
                        startActivityForResult(new Intent(context, PINActivity.class).putExtra("extra_mode", PINActivity.MODE.VERIFICATION.name()), 105);
                    }
                }

                // Returning false keeps the old selection shown; onActivityResult sets the new
                // value only after the step succeeds.
                return false;
            }
        });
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
            try {
                CacheManager.getInstance().setMaxSizeCache(Float.parseFloat(value));
                mConf.setDataSizeLimitCache(value);
            } catch (Throwable e) {
                Logging.e(e);
                return false;
            }
        } else if (key.equals(getString(R.string.key_reminder))) {
            // Turning the reminder off cancels every alarm, and turning it on schedules the
            // reminder alarm again.
            if (!(Boolean) newValue) {
                ReminderReceiver.cancleAllAlarm(context);
            } else {
                ReminderReceiver.startAlarmReminder(context);
            }
        }
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (key.equals(getString(R.string.key_change_pin))) {
            // In mode "0" the preference is disabled (see onCreate), so a click reaches here only
            // when PIN or mode "2" is set.
            if (com.mivavan.diary.core.Config.SECURITY.isPinSecurity(context)) {
                startActivityForResult(new Intent(context, PINActivity.class).putExtra("extra_mode", PINActivity.MODE.CHANGE_PIN.name()), 101);
            } else if (com.mivavan.diary.core.Config.SECURITY.isPatternSecurity(context)) {
                a.b(this, 106);
            }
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
        if (LocaleUtil.LANGUAGE.equals(key)) {
            SuperUtil.relaunch(getActivity(), true);
        } else if (getString(R.string.pref_pin).equals(key)) {
            SuperUtil.relaunch(getActivity(), false);
        } else if (getString(R.string.key_font_size).equals(key) || getString(R.string.key_theme).equals(key)) {
            SuperUtil.relaunch(getActivity(), true);
        }
    }

}
