/*
 * Uploads pending diary media to the server on the IntentService worker thread. postAllUploadMedia
 * queues an upload of every media awaiting upload. postUploadMediaDiaryItem, like
 * ACTION_UPLOAD_PENDING_MEDIA, queues an upload of one diary item's media. onHandleIntent routes
 * these requests to uploadAllMediaItem or uploadMediaItemDiary, and each of those checks its own
 * flag on the application object so it skips work while a run of the same kind is marked in
 * progress. Both paths pass their list to uploadMediaItem, which uploads and verifies items in
 * order and stops at the first failure.
 */
package com.mivavan.diary.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.mivavan.diary.core.api.ApiHelper;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.model.DiaryMedia;
import com.mivavan.diary.core.util.Logging;
import com.mivavan.diary.sync.SyncService;

import java.util.ArrayList;

public class TaskMediaService extends DiaryTaskService {

    public TaskMediaService() {
        // The name passed to IntentService becomes the name of its worker thread.
        super("worker");
    }

    public static void postAllUploadMedia(Context context) {
        Intent intent = new Intent(context, TaskMediaService.class);
        intent.setAction("action.upload_media");
        context.startService(intent);
    }

    public static void postUploadMediaDiaryItem(Context context, long diaryItemId) {
        Intent intent = new Intent(context, TaskMediaService.class);
        intent.setAction("action.upload_media_diary_item");
        // uploadMediaItemDiary reads the item id back from extra_id.
        intent.putExtra("extra_id", diaryItemId);
        context.startService(intent);
    }

    private void uploadAllMediaItem(Intent intent) {
        DbHelper dbHelper = DbHelper.getInstance(getApplicationContext());
        ArrayList<DiaryMedia> backup_list_data = dbHelper.getAllMediaDataNeedUpload();
        ApiHelper apiHelper = ApiHelper.get(this, false);
        // Upload
        Log.e("upload All Media Item", "count all media not yet upload "
                + backup_list_data.size());
        // If another all-media run is still flagged, this request is only logged and dropped, not
        // queued.
        if (!getDiaryApp().isPostingMediaAll()) {
            getDiaryApp().setPostingMediaAll(true);
            uploadMediaItem(backup_list_data, apiHelper, dbHelper);
            getDiaryApp().setPostingMediaAll(false);
        } else
            Log.e("No upload media", "UPLOAD ALL MEDIA IN PROCESS");
    }

    /**
     * Uploads each media in list order, then confirms it by hash. A success resets the app's
     * network fail count. The first upload or verify failure raises that count, asks SyncService
     * for a next sync and stops, leaving later items for another run. Example: with three items
     * where the second fails, the first is uploaded and the third is never tried.
     */
    private void uploadMediaItem(ArrayList<DiaryMedia> backup_data,
                                 ApiHelper apiHelper, DbHelper dbHelper) {
        Logging.e("uploadMediaItem: %s items", backup_data.size());

        if (backup_data != null) {
            for (DiaryMedia media_data : backup_data) {
                boolean success = apiHelper.uploadImage(dbHelper, media_data);
                // Verify
                if (success) {
                    // Verification runs only after the upload reports success and checks the
                    // media's hash.
                    success = apiHelper.verifyUploadedFile(media_data.mHash);
                }
                if (success) {
                    getDiaryApp().resetNetworkFailCount();
                } else {
                    getDiaryApp().increaseNetworkFailCount();
                    SyncService.requestNextSync(getDiaryApp());
                    return;
                }
            }
        }
    }

    private void uploadMediaItemDiary(Intent intent) {
        try {
            // While another per-item upload is flagged as running, this request is dropped rather
            // than queued.
            if (!getDiaryApp().isPostingMedia()) {
                getDiaryApp().setPostingMedia(true);

                DbHelper dbHelper = DbHelper
                        .getInstance(getApplicationContext());

                // A missing extra_id reads as 0. Missing extras throw, and the catch below then
                // clears the flag.
                ArrayList<DiaryMedia> backup_data = dbHelper
                        .getMediaDataNeedUpload(intent.getExtras().getLong(
                                "extra_id"));
                ApiHelper apiHelper = ApiHelper.get(this, false);
                Logging.e("uploadMediaItemDiary: %s items", backup_data.size());

                uploadMediaItem(backup_data, apiHelper, dbHelper);
                getDiaryApp().setPostingMedia(false);
            } else
                Logging.e("uploadMediaItemDiary: 0 item");
        } catch (Throwable t) {
            // Clearing the flag here keeps one failure from blocking later per-item uploads.
            getDiaryApp().setPostingMedia(false);
            t.printStackTrace();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and empty actions are ignored.
        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            String action = intent.getAction();

            if ("action.upload_media_diary_item".equals(action)
                    || "com.mivavan.diary.ACTION_UPLOAD_PENDING_MEDIA".equals(action)) {
                uploadMediaItemDiary(intent);
            } else if ("action.upload_media".equals(action)) {
                uploadAllMediaItem(intent);
            }
        }

    }
}
