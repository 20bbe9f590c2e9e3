/*
 * Main settings screen loaded from main_preference. onPreferenceChange handles the cache size
 * limit and the reminder switch, and onPreferenceClick handles the about screen, the reminder time
 * picker and changing the PIN. Turning PIN security on or off takes two steps. The security list
 * listener only opens PINActivity and rejects the change. onActivityResult then writes the
 * security setting, list value and change-PIN state once PINActivity returns RESULT_OK. While
 * resumed, the fragment listens to shared preferences and relaunches MainActivity when font size,
 * theme or language changes.
 */
package com.mivavan.diary.fragment;

import static com.mivavan.diary.core.Config.SECURITY;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.TimePicker;

import com.mivavan.about.About;
import com.mivavan.diary.R;
import com.mivavan.diary.activity.MainActivity;
import com.mivavan.diary.activity.PINActivity;
import com.mivavan.diary.core.cache.CacheManager;
import com.mivavan.diary.service.ReminderReceiver;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.util.ThemeUtil;
import com.mivavan.util.LocaleUtil;

public class SettingFragment extends PreferenceFragment implements
        OnSharedPreferenceChangeListener, OnPreferenceChangeListener,
        OnPreferenceClickListener {

    /**
     * These request codes let onActivityResult tell the three PIN flows apart.
     */
    private static final int REQUEST_CODE_SET_PIN_ENABLED = 100;
    private static final int REQUEST_CODE_CHANGE_PIN = 101;
    private static final int REQUEST_CODE_SET_PIN_DISABLED = 102;

    Config mConf;
    Activity context;
    /**
     * Kept as a field so the time picker callback can update its summary.
     */
    Preference mTimeReminder;

    private Preference mChangePinPref;
    private ListPreference mListSecurityPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        mConf = Config.get(context);
        addPreferencesFromResource(R.xml.main_preference);
        LocaleUtil.locale(this);
        // preference about
        findPreference(getString(R.string.key_about))
                .setOnPreferenceClickListener(this);

        // preference change pin
        mChangePinPref = findPreference(getString(R.string.key_change_pin));
        mChangePinPref.setOnPreferenceClickListener(this);
        // Enabled only while PIN security is on; onActivityResult keeps this in step when security
        // is switched.
        mChangePinPref.setEnabled(SECURITY.isPinSecurity(context));

        // preference data size
        findPreference(getString(R.string.key_limit_size_cache))
                .setOnPreferenceChangeListener(this);

        findPreference(getString(R.string.key_reminder)).setOnPreferenceChangeListener(this);
        mTimeReminder = findPreference(getString(R.string.key_reminder_time));
        mTimeReminder.setOnPreferenceClickListener(this);
        mTimeReminder.setSummary(mConf.getReminderTime());
        mListSecurityPref = (ListPreference) findPreference(getString(R.string.key_security));
        mListSecurityPref.setDefaultValue("0");
        mListSecurityPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // "0" turns security off: PINActivity opens in VERIFICATION mode only if a PIN is
                // currently set, and otherwise nothing happens.
                if (newValue.equals("0")) {
                    // disabled
                    if(SECURITY.isPinSecurity(context)){
                        Intent intentPassword = new Intent(context, PINActivity.class).putExtra("extra_mode",
                                PINActivity.MODE.VERIFICATION.name());
                        startActivityForResult(intentPassword,
                                REQUEST_CODE_SET_PIN_DISABLED);
                    }

                } else if (newValue.equals("1")) {
                    // enabled pin
                    if(!SECURITY.isPinSecurity(context)){
                        Intent intentPassword = new Intent(context, PINActivity.class).putExtra("extra_mode",
                                PINActivity.MODE.CREATION.name());
                        startActivityForResult(intentPassword, REQUEST_CODE_SET_PIN_ENABLED);
                    }
                }
                // Always rejects the change, so the list keeps its old value until
                // onActivityResult applies the new one after the PIN activity succeeds.
                return false;
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode==REQUEST_CODE_SET_PIN_ENABLED) {
            // On success, the new PIN arrives in the RAW_PIN extra. Any other result writes
            // security as "0" and leaves the list and the change-PIN preference untouched.
            if(resultCode==Activity.RESULT_OK){
                // new PIN code created
                SECURITY.setSecurity(context, "1");
                String pin = data.getStringExtra("RAW_PIN");
                SECURITY.setPIN(context, pin);
                mListSecurityPref.setValue("1");
                mChangePinPref.setEnabled(true);
            }else{
                SECURITY.setSecurity(context, "0");
            }
        }else if(requestCode==REQUEST_CODE_CHANGE_PIN){
            // A cancelled change keeps the existing PIN.
            if(resultCode==Activity.RESULT_OK){
                String pin = data.getStringExtra("RAW_PIN");
                SECURITY.setPIN(context, pin);
            }
        }else if(requestCode==REQUEST_CODE_SET_PIN_DISABLED){
            if(resultCode==Activity.RESULT_OK){
                SECURITY.setSecurity(context, "0");
                mListSecurityPref.setValue("0");
                mChangePinPref.setEnabled(false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with registration in onResume, so relaunch only fires while this screen is in the
        // foreground.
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
        // Only font size, theme or language keys rebuild the UI; all other keys are ignored here.
        if (getString(R.string.key_font_size).equals(key)
                || getString(R.string.key_theme).equals(key)
                || LocaleUtil.LANGUAGE.equals(key)) {
            relaunch();
        }
    }

    /**
     * Resets ThemeUtil, then starts MainActivity with CLEAR_TOP and NEW_TASK, which clears any
     * activities above an existing MainActivity in the task.
     */
    private void relaunch() {
        ThemeUtil.reset(context);
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        if (key.equals(getString(R.string.key_limit_size_cache))) {
            String value = (String) newValue;
            mConf.setDataSizeLimitCache(value);
            // The value is saved as a string first and then parsed; for example, "50" becomes
            // 50.0f for CacheManager.
            float sizeLimitCache = Float.parseFloat(value);
            CacheManager.getInstance().setMaxSizeCache(sizeLimitCache);
        } else if(key.equals(getString(R.string.key_reminder))){
            // The reminder switch delivers a Boolean: false cancels all alarms, and true schedules
            // the reminder.
            boolean val = (Boolean) newValue;

            if(!val)
                ReminderReceiver.cancleAllAlarm(context);
            else
                ReminderReceiver.startAlarmReminder(context);

        }
        // Returning true lets every change handled here be persisted.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        String key = p.getKey();

        if (key.equals(getString(R.string.key_about))) {
            About.show(getActivity(), false);
            ThemeUtil.setPendingTransitionLeftInLeftOut(getActivity());
        } else if (key.equals(getString(R.string.key_reminder_time))) {
            // The stored time is "HH:mm"; for example, "08:30" splits into hour 8 and minute 30 to
            // seed the 24-hour picker.
            String time = mConf.getReminderTime();
            String[] split = time.split(":");
            int hour = Integer.parseInt(split[0]);
            int min = Integer.parseInt(split[1]);
            TimePickerDialog dlg = new TimePickerDialog(context, new OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // Zero-pads both parts; for example, hour 7 and minute 5 give "07:05", the
                    // same format parsed above.
                    String time = "" + (hourOfDay < 10 ? "0" + hourOfDay : hourOfDay) + ":" + (minute < 10 ? "0" + minute : minute);
                    mConf.setTimeReminder(time);
                    mTimeReminder.setSummary(time);
                    // Reschedules after the new time has been saved, so the alarm reads the
                    // updated value.
                    ReminderReceiver.startAlarmReminder(context);
                }
            }, hour, min, true);
            dlg.show();
        }else if (key.equals(getString(R.string.key_change_pin))) {
            Intent intent = new Intent(context, PINActivity.class).putExtra("extra_mode",
                    PINActivity.MODE.CHANGE_PIN.name());
            startActivityForResult(intent, REQUEST_CODE_CHANGE_PIN);
            ThemeUtil.setPendingTransitionLeftInLeftOut(context);
        }
        return true;
    }

}
