/*
 * Posts and removes the diary-share notifications. showNotificationShare builds a sticky,
 * max-priority notification for one ShareItem. Tapping it opens MainActivity, and its accept and
 * reject buttons send the item's id to TaskService under two distinct actions. The notification id
 * is the item's id narrowed to int, and cancelNotification narrows its Long the same way, so the
 * same item id removes the matching notification.
 */
package com.mivavan.diary.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.mivavan.diary.R;
import com.mivavan.diary.activity.MainActivity;
import com.mivavan.diary.core.model.ShareItem;
import com.mivavan.diary.service.TaskService;

public class NotificationUtil {

    public static void showNotificationShare(Context context, ShareItem item) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        // The large icon comes from the item's image URL, and a null bitmap is passed straight to
        // setLargeIcon below.
        Bitmap bitmap = BitmapUtil.getBitmapFromURL(item.getImage_url());
        Log.e("have avatar", "" + (bitmap == null) + " and idIntervation " + item.getId_server_share()
                + " ,diary server id" + item.getDiary_server_id());
        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Both service intents carry the same extra_id and differ only by action; since the action
        // takes part in PendingIntent matching, the two buttons get separate PendingIntents even
        // though both use request code 0.
        Intent intentAccept = new Intent(context, TaskService.class);
        intentAccept.putExtra("extra_id", item.getId());
        intentAccept.setAction("action.accept_diary_share");
        Intent intentReject = new Intent(context, TaskService.class);
        intentReject.putExtra("extra_id", item.getId());
        intentReject.setAction("action.reject_diary_share");
        // Ongoing and not auto-cancelled, the notification stays until it is cancelled by id, so
        // handling accept or reject needs cancelNotification with this item's id.
        mBuilder.setContentTitle(context.getString(R.string.notifacation_tit_share_diary, item.getName(), item.getNameDiary()))
                .setContentText(context.getString(R.string.notifacation_mess_share_diary, item.getTextPermisson(context)))
                .setLargeIcon(bitmap)
                .setSmallIcon(R.drawable.icon_notification)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, mainIntent, 0))
                .setPriority(Notification.PRIORITY_MAX)
                .addAction(0, context.getString(R.string.accept), PendingIntent.getService(context, 0,
                        intentAccept.setAction("action.accept_diary_share"), PendingIntent.FLAG_CANCEL_CURRENT));
        mBuilder.addAction(0, context.getString(R.string.reject), PendingIntent.getService(context, 0,
                intentReject.setAction("action.reject_diary_share"), PendingIntent.FLAG_CANCEL_CURRENT));
        Notification notification = mBuilder.build();
        Log.e("show notification", "id " + item.getId());
        // The cast keeps the low 32 bits, so ids past Integer.MAX_VALUE wrap, yet they still match
        // cancelNotification because intValue narrows the same way.
        mNotificationManager.notify((int) item.getId(), notification);
    }

    public static void cancelNotification(Context context, Long id) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // id must not be null, since intValue is called on it twice.
        Log.e("cancel notification", "id " + id.intValue());
        mNotificationManager.cancel(id.intValue());
    }

    public static void cancelAllNotification(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
    }
}
