/*
 * Fetches one media asset in the background and records it for a diary item. The static download
 * packs the item id, uid and mine string into an intent and starts the service. onHandleIntent
 * routes that action to the private download, which streams the asset from the CDN into the file
 * CacheManager returns, unless that file already exists. When the file exists afterwards, it
 * inserts a synced DiaryMedia row for the item, broadcasts the request's extras and refreshes the
 * 4x3 widget for that item.
 */
package com.mivavan.diary.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.mivavan.diary.core.cache.CacheManager;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.model.DiaryMedia;
import com.mivavan.diary.util.Logging;
import com.mivavan.diary.widget.DiaryWidget4x3;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class MediaDownloader extends IntentService {

    public MediaDownloader() {
        super(MediaDownloader.class.getName());
    }

    /**
     * Does nothing when context is null. The three extra keys set here must match the keys the
     * private download reads back.
     */
    public static void download(Context context, long diaryItemId, String uid, String mine) {
        if (context != null) {
            Intent intent = new Intent(context, MediaDownloader.class);
            intent.setAction("com.mivavan.diary.ACTION_DOWNLOAD");
            intent.putExtra("EXTRA_DIARY_ITEM_ID", diaryItemId);
            intent.putExtra("_EXTRA_UID", uid);
            intent.putExtra("extra_mine", mine);
            context.startService(intent);
        }
    }

    private void download(Intent intent) {
        // -1 stands for a missing item id and is passed unchanged to the insert and the widget
        // update below.
        long diary_item_id = intent.getLongExtra("EXTRA_DIARY_ITEM_ID", -1);
        String uid = intent.getStringExtra("_EXTRA_UID");
        String mine = intent.getStringExtra("extra_mine");
        // The asset URL is the CDN root followed by "assets/" and the uid, so a null uid yields
        // a URL ending in "null".
        String urlString = String.format("%sassets/%s", com.mivavan.diaryapiclient.DiaryApi.getCdnUrl(), uid);
        // Download
        File file = CacheManager.getInstance().getFile(getApplicationContext(), uid, mine);
        Logging.e("download: %s", urlString);
        // A file that already exists is not fetched again, but it still goes through the insert
        // and broadcast below. A null file skips both steps and ends in the failure log.
        if (file != null && !file.exists()) {
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(urlString);
                URLConnection connection = url.openConnection();
                connection.connect();
                input = new BufferedInputStream(connection.getInputStream());
                output = new FileOutputStream(file);
                byte data[] = new byte[4024];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                // On success the streams are closed here. The finally block closes them again and
                // ignores errors, so a failure partway through still releases both streams.
                output.flush();
                output.close();
                input.close();
            } catch (Throwable t) {
                // Drop a partially written file so it is not taken as downloaded
                file.delete();
            } finally {
                closeQuietly(output);
                closeQuietly(input);
            }
        }
        // Reached after a fresh download and also when the file was already cached.
        if (file != null && file.exists()) {
            // Insert
            DiaryMedia diaryMedia = new DiaryMedia("image/*", uid);
            diaryMedia.sync = 1;
            DbHelper.getInstance(this).insertMediaList(diaryMedia, diary_item_id);
            // Send broadcast
            Intent intentResult = new Intent("_UPDATE_PHOTO_LOAD_FROM_CLOUD_RECEIVER");
            // Receivers get every extra the request carried, including the item id, uid and mine
            // values.
            intentResult.putExtras(intent.getExtras());
            sendBroadcast(intentResult);
            DiaryWidget4x3.updateWidget4x3ByDiaryItemId(MediaDownloader.this, diary_item_id);
            Logging.e("downloaded: %s", file.getAbsolutePath());
        } else {
            Logging.e("download fail: %s", urlString);
        }
    }

    /**
     * Swallows any error from close, including one from closing a stream that the try block
     * already closed.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // A null intent or any other action is ignored.
            if ("com.mivavan.diary.ACTION_DOWNLOAD".equals(action)) {
                download(intent);
            }
        }
    }
}
