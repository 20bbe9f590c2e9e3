/*
 * Connects the reminder preferences loaded from pref_notification to the alarm scheduling in
 * ReminderReceiver. Switching the reminder on schedules the alarm, and switching it off cancels
 * all alarms. Tapping the time entry opens a 24-hour picker seeded from the stored time. The
 * chosen time is saved through Config and shown as the summary, and the alarm is rescheduled if
 * the reminder is on.
 */
package com.mivavan.diary.settings;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.TimePicker;

import com.mivavan.diary.R;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.service.ReminderReceiver;

import java.util.Locale;

/**
 * Settings page 2: the daily reminder (on/off, time, week days) and the notice when an entry is
 * created. The values are the preferences Config reads.
 */
public class NotificationFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {
    private Config mConf;
    private Preference mTimeReminder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConf = Config.get(getActivity());
        addPreferencesFromResource(R.xml.pref_notification);
        findPreference(getString(R.string.key_reminder)).setOnPreferenceChangeListener(this);
        mTimeReminder = findPreference(getString(R.string.key_reminder_time));
        mTimeReminder.setOnPreferenceClickListener(this);
        mTimeReminder.setSummary(mConf.getReminderTime());
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference.getKey().equals(getString(R.string.key_reminder))) {
            if ((Boolean) newValue)
                ReminderReceiver.startAlarmReminder(getActivity());
            else
                ReminderReceiver.cancleAllAlarm(getActivity());
        }
        // Returning true lets the preference store its new value.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The stored time is read in the "HH:mm" form written below; for example, "07:05" seeds
        // the picker with hour 7 and minute 5.
        String[] split = mConf.getReminderTime().split(":");
        new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Locale.US keeps the digits ASCII so that the split and parseInt above can read
                // the value back; 7 and 5 become "07:05".
                String time = String.format(Locale.US, "%02d:%02d", hourOfDay, minute);
                mConf.setTimeReminder(time);
                mTimeReminder.setSummary(time);
                if (mConf.hasReminder())
                    ReminderReceiver.startAlarmReminder(getActivity());
            }
        }, Integer.parseInt(split[0]), Integer.parseInt(split[1]), true).show();
        return true;
    }
}
