/*
 * Schedules and handles the daily diary reminder, its snooze, a delayed auto-sync request and
 * several app events, all through this one receiver. Each alarm is a broadcast PendingIntent aimed
 * at this class and told apart only by its action string, so cancelling an alarm means rebuilding
 * the same intent. startAlarmReminder clears the reminder alarms and sets one for the next
 * configured hour and minute. When that alarm fires, onReceive shows the reminder if today is a
 * chosen day and then sets the next alarm. The notification's snooze and later buttons come back
 * here as actions of their own.
 */
package com.mivavan.diary.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.mivavan.diary.DiaryApplication;
import com.mivavan.diary.R;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.model.DiaryItem;
import com.mivavan.diary.editor.EditorActivity;
import com.mivavan.diary.sync.SyncService;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.util.Logging;
import com.mivavan.diary.widget.DiaryWidget4x3;

import java.util.Calendar;
import java.util.Set;

public class ReminderReceiver extends BroadcastReceiver {

    /**
     * Notification id shared by the reminder notification and cancelNotificationReminder, and also
     * used as the request code of the reminder's content PendingIntent.
     */
    public static int ID_NOTIFIACTION_REMINDER = 1011001;

    /**
     * Removes the reminder notification after snooze or later is tapped.
     */
    private static void cancelNotificationReminder(Context context) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(ID_NOTIFIACTION_REMINDER);
    }

    /**
     * Cancle all alarm set
     */
    public static void cancleAllAlarm(Context ctx) {
        // Cancels the three reminder-related alarms. The auto-sync alarm is left in place.
        ReminderReceiver.removeBroadcastRefresh(ctx,
                "diary_start_reminder");
        ReminderReceiver.removeBroadcastRefresh(ctx,
                "diary_start_snooze_reminder");
        ReminderReceiver.removeBroadcastRefresh(ctx,
                "diary_show_snooze_reminder");
    }

    /**
     * Returns the time from now until the next clock time future_hour:future_minute, in
     * milliseconds. Seconds are ignored, and the result lies between 1 and 1440 minutes, so it is
     * never zero. When the target equals the current minute, the wait is a full day. Example: now
     * 22:40, target 08:15. Here now_hour > future_hour and future_minute < now_minute, so 1440 -
     * ((22-1-8)*60 + (40+60-15)) = 1440 - 865 = 575 minutes, which is 9h35.
     */
    private static long getDurationInMiliSecondToNextReminder(int future_hour,
                                                              int future_minute) {
        Calendar now = Calendar.getInstance();
        int now_hour = now.get(Calendar.HOUR_OF_DAY);
        int now_minute = now.get(Calendar.MINUTE);

        long duration_in_minute;
        if (now_hour < future_hour) {
            if (now_minute <= future_minute) {
                duration_in_minute = (future_hour - now_hour) * 60
                        + (future_minute - now_minute);
            } else {
                // Borrows an hour when the target minute is earlier than the current one. For
                // 07:50 to 08:10 this gives (8-1-7)*60 + (10+60-50) = 20 minutes.
                duration_in_minute = (future_hour - 1 - now_hour) * 60
                        + (future_minute + 60 - now_minute);
            }
        } else {
            if (now_hour > future_hour) {
                if (future_minute <= now_minute) {
                    duration_in_minute = 24 * 60 - ((now_hour - future_hour)
                            * 60 + (now_minute - future_minute));
                } else {
                    duration_in_minute = 24 * 60 - ((now_hour - 1 - future_hour)
                            * 60 + (now_minute + 60 - future_minute));
                }
            } else {
                if (future_minute <= now_minute) {
                    // Within the same hour, once the target minute has been reached or passed, the
                    // wait is nearly a day. For 09:30 to 09:30 it is 1440 minutes.
                    duration_in_minute = 24 * 60 - (now_minute - future_minute);
                } else {
                    duration_in_minute = future_minute - now_minute;
                }
            }
        }

        // Minutes to milliseconds. duration_in_minute is a long, so the product is computed as a
        // long.
        return duration_in_minute * 60 * 1000;
    }

    /**
     * Request code 0 and FLAG_UPDATE_CURRENT make each action map to one PendingIntent, so a later
     * set for that action replaces the earlier alarm and cancel removes it.
     */
    private static PendingIntent getPendingIntent(Context context, String action) {
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction(action);

        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Errors from the alarm service are swallowed, so cancelling never throws to the caller.
     */
    private static void removeBroadcastRefresh(Context context, String action) {
        try {
            AlarmManager am = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);

            am.cancel(getPendingIntent(context, action));
        } catch (Throwable e) {
        }
    }

    /**
     * Posts a notification for a new diary item that opens EditorActivity on that item with
     * EXTRA_EDIT false. Any error is printed and dropped.
     */
    private static void showNotificationAddNewITem(Context context,
                                                   DiaryItem diaryItem) {
        try {
            // Goi notification
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            // The app-wide counter is raised before building, so setNumber below shows the new
            // count.
            DiaryApplication.increaseNumMessagerNotification();
            // Action
            Intent intent = new Intent(context, EditorActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("EXTRA_DIARY_ITEM_ID", diaryItem.getId());
            intent.putExtra("EXTRA_EDIT", false);
            intent.putExtra("EXTRA_START_ON_NOTIFICATION", true);
            intent.putExtra("EXTRA_DIARY_ID", diaryItem.getIdDiary());

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

            String tit = diaryItem.getTitle();

            // Falls back to the app name when the item has no title.
            builder.setContentTitle(TextUtils.isEmpty(tit) ? context.getString(R.string.app_name) : tit)
                    .setContentText(diaryItem.getContent_visible())
                    .setSmallIcon(R.drawable.icon_notification).setAutoCancel(true)
                    .setContentIntent(pendingIntent).setDefaults(
                    Notification.DEFAULT_ALL)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(diaryItem.getContent_visible()))
                    .setNumber(DiaryApplication.getNumMessagerNotification());
            builder.setSound(RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // This fixed id is separate from the reminder id, so new-item and reminder
            // notifications do not replace each other. Each new item replaces the previous
            // new-item notification.
            notificationManager.notify(
                    1000101, notification);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Show reminder notification
     */
    private static void showNotificationReminder(Context context) {
        // Opens EditorActivity with item id -1 and EXTRA_EDIT true. The two action buttons send
        // this receiver's snooze and later actions. Posting under ID_NOTIFIACTION_REMINDER lets a
        // repeat replace it and lets cancelNotificationReminder remove it.
        try {
            // Goi notification
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            // Action
            Intent intent = new Intent(context, EditorActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("EXTRA_DIARY_ITEM_ID", -1L);
            intent.putExtra("EXTRA_EDIT", true);
            intent.putExtra("relaunch", false);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, ID_NOTIFIACTION_REMINDER,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentTitle(
                    context.getString(R.string.notifacation_tit))
                    .setContentText(
                            context.getString(R.string.notifacation_mes))
                    .setSmallIcon(R.drawable.icon_notification).setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setPriority(Notification.PRIORITY_MAX)
                    .addAction(
                            0,
                            context.getString(R.string.snooze), getPendingIntent(
                                    context, "diary_start_snooze_reminder"))
                    .addAction(
                            0,
                            context.getString(R.string.later), getPendingIntent(
                                    context, "action_later"));
            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(ID_NOTIFIACTION_REMINDER, notification);
        } catch (Throwable t) {
            Logging.e(t);
        }
    }

    /**
     * Reads the reminder time from Config as text of the form hour:minute. A value that does not
     * split into two integers throws, and the error is swallowed. Because all reminder alarms were
     * cancelled first, no reminder is then pending.
     */
    public static void startAlarmReminder(Context context) {
        try {
            // Also drops any pending snooze alarms, leaving only the new daily one.
            cancleAllAlarm(context);
            Config config = Config.get(context);

            AlarmManager am = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);

            String data[] = config.getReminderTime().split(":");
            int hour = Integer.parseInt(data[0]);
            int minute = Integer.parseInt(data[1]);

            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // RTC_WAKEUP fires at that wall-clock time even when the device is asleep.
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                    + getDurationInMiliSecondToNextReminder(hour, minute),
                    getPendingIntent(context, "diary_start_reminder"));
        } catch (Throwable t) {
        }
    }

    /**
     * Shows the reminder again 30 minutes from now through diary_show_snooze_reminder. A second
     * snooze replaces the first alarm because the PendingIntent is the same.
     */
    private static void startAlarmReminderSnooze(Context context) {
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        int diff = 30 * 60 * 1000;// half hour
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis() + diff);
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                getPendingIntent(context, "diary_show_snooze_reminder"));
    }

    /**
     * diff is in milliseconds from now. RTC does not wake the device, so a sleeping device
     * delivers the alarm only when it next wakes. Any earlier auto-sync alarm is cancelled first.
     */
    public static void startAlarmRequestAutoSync(Context ctx, long diff) {
        ReminderReceiver.removeBroadcastRefresh(ctx,
                "action_request_auto_sync");

        AlarmManager alarmManager = (AlarmManager) ctx
                .getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC,
                System.currentTimeMillis() + diff, getPendingIntent(ctx,
                        "action_request_auto_sync"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // getAction may be null. The isEmpty check below guards every equals call on it.
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            if (action.equals("diary_start_reminder")) {
                Config config = Config.get(context);
                // When the reminder is turned off, no new alarm is set, so the daily chain of
                // alarms stops here.
                if (config.hasReminder()) {
                    // DAY_OF_WEEK runs 1 (Sunday) to 7; the configured set of day numbers is
                    // checked for that number.
                    int date_of_the_week = Calendar.getInstance().get(
                            Calendar.DAY_OF_WEEK);
                    Set<String> day_reminder = config.getDayReminder();
                    // Day numbers are stored as strings, so the int is concatenated with an empty
                    // string before the lookup.
                    if (day_reminder.contains(date_of_the_week + "")) {
                        showNotificationReminder(context);
                    }
                    // Sets the alarm for the next occurrence even on days that showed no
                    // notification, so the day check runs again each day.
                    startAlarmReminder(context);
                }
            } else if (action.equals("diary_start_snooze_reminder")) {
                // Snooze hides the current reminder and shows it again in half an hour.
                cancelNotificationReminder(context);
                startAlarmReminderSnooze(context);
            } else if (action.equals("diary_show_snooze_reminder")) {
                // Shown without the day-of-week check that the daily alarm applies.
                showNotificationReminder(context);
            } else if (action.equals("action_later")) {
                cancelNotificationReminder(context);
            } else if (action.equals("action_request_auto_sync")) {
                SyncService.requestAutoSync(context);
            } else if (action.equals("com.mivavan.diary.ACTION_SHOW_NEW_ITEM")) {
                // A missing or negative id is ignored. Items with neither a title nor visible
                // content get no notification.
                long id_diary_item = intent.getLongExtra("extra_id", -1);
                if (id_diary_item >= 0) {
                    DbHelper dbHelper = DbHelper.getInstance(context);
                    DiaryItem diaryItem = dbHelper.getDiaryItemByDiaryItemId(
                            id_diary_item, false);
                    if (!TextUtils.isEmpty(diaryItem.getTitle()) || !TextUtils.isEmpty(diaryItem.getContent_visible())) {
                        showNotificationAddNewITem(context, diaryItem);
                    }
                }
            } else if ("com.mivavan.diary.ACTION_UPDATE_WIDGET_34_BY_ID".equals(action)) {
                long id_diary = intent.getLongExtra("EXTRA_DIARY_ID", -1);
                long id_diary_item = intent.getLongExtra("extra_id", -1);
                // Both ids are required. If either is missing, the widget is left as it is.
                if (id_diary != -1 && id_diary_item != -1) {
                    DiaryWidget4x3.updateWidget4x3ByDiaryId(context, id_diary, id_diary_item);
                }
            } else if ("com.mivavan.diary.ACTION_POST_PENDING_ITEMS".equals(action)) {
                // Forwards the same action and all extras to TaskService.
                Intent intent1 = new Intent(context, TaskService.class);
                intent1.setAction(action);
                if (intent.getExtras() != null)
                    intent1.putExtras(intent.getExtras());
                context.startService(intent1);
            } else if ("com.mivavan.diary.ACTION_UPLOAD_PENDING_MEDIA".equals(action)) {
                // TaskMediaService handles this action the same way as
                // action.upload_media_diary_item and reads the item id from extra_id.
                Intent intent1 = new Intent(context, TaskMediaService.class);
                intent1.setAction(action);
                if (intent.getExtras() != null)
                    intent1.putExtras(intent.getExtras());
                context.startService(intent1);
            }
        }

    }
}
