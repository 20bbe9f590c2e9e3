/*
 * Runs the app's background diary work, each piece asked for by an intent whose action string
 * picks a private handler in onHandleIntent, while the public static helpers build and start those
 * intents. The handlers read pending rows from DbHelper, send them through ApiHelper and write
 * results back. Success or failure is reported through broadcasts, toasts and the application's
 * network fail count. Posting diaries, items and tags is guarded by flags held on
 * DiaryApplication, so a second request of the same kind is dropped while one is running. Item
 * posting and diary posting also queue a tag post.
 */
package com.mivavan.diary.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.mivavan.diary.DiaryApplication;
import com.mivavan.diary.R;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.core.api.ApiException;
import com.mivavan.diary.core.api.ApiHelper;
import com.mivavan.diary.core.api.ResultListener;
import com.mivavan.diary.core.api.ResultListenerMore;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.model.Diary;
import com.mivavan.diary.core.model.DiaryItem;
import com.mivavan.diary.core.model.DiaryMedia;
import com.mivavan.diary.core.model.ShareItem;
import com.mivavan.diary.core.model.Tags;
import com.mivavan.diary.core.util.Logging;
import com.mivavan.diary.core.util.RunnableToast;
import com.mivavan.diary.sync.SyncService;
import com.mivavan.diary.util.IapUtil;
import com.mivavan.diary.util.NotificationUtil;
import com.mivavan.util.PrefUtils;

import java.util.ArrayList;
import java.util.List;

public class TaskService extends DiaryTaskService {
    private int countPostingItem = 0;
    private int countPresentItem = 0;
    private int countPostingDiary = 0;
    private int countPresentDiary = 0;
    /**
     * Created in the constructor, so it is bound to the looper of the thread that builds the
     * service; toasts are shown through it so they run there and not on the thread that runs the
     * handler.
     */
    private Handler mHandler = new Handler();
    /**
     * Application object that keeps the posting flags and the network fail count shared across
     * requests; it is read again for every intent, not only in the constructor.
     */
    private DiaryApplication mApp;

    public TaskService() {
        super("worker");
        mApp = getDiaryApp();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with a null or unknown action does nothing.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            mApp = getDiaryApp();
            if ("action.post_diarys".equals(action)) {
                postDiarys(intent);
            } else if ("action.delete_diarys".equals(action)) {
                deleteDiarys(intent);
            } else if ("action.post_diary_items".equals(action) || "com.mivavan.diary.ACTION_POST_PENDING_ITEMS".equals(action)) {
                postDiaryItems(intent);
            } else if ("action.delete_diary_item".equals(action)) {
                deleteDiaryItem(intent);
            } else if ("sync_diary".equals(action)) {
                syncDiary(intent);
            } else if ("action.accept_diary_share".equals(action)) {
                acceptDownloadDiary(intent);
            } else if ("action.reject_diary_share".equals(action)) {
                rejectDownloadDiary(intent);
            } else if ("action.post_remove_share".equals(action)) {
                removeShareDiary(intent);
            } else if ("update_diary_ui".equals(action)) {
                // No work is done here; the request only becomes a reload broadcast for listeners
                // of diary item data.
                sendBroadcast(new Intent("load_data_diary_item"));
            } else if ("action.load_more_diary_item".equals(action)) {
                loadmoreDiaryItem(intent);
            } else if ("action.sync_all_diary".equals(action)) {
                syncAllDiarys(intent);
            } else if ("action.verify_uploaded".equals(action)) {
                verifyUploadedFiles();
            } else if ("action.download_all_tags".equals(action)) {
                downloadDiariesTags(intent);
            } else if ("action.delete_tag".equals(action)) {
                deleteTag(intent);
            } else if ("action.post_tag".equalsIgnoreCase(action)) {
                postTag(intent);
            }else if ("action.load_info_account".equals(action)) {
                loadInfoAccount();
            }else if ("action.update_premium".equals(action)) {
                updatePremium();
            }
        }
    }

    /**
     * Sets the new-diary flag in Config before broadcasting, so a receiver that reads Config on
     * the broadcast already sees the flag set.
     */
    protected void sendUpdateActionUpdateDiary() {
        com.mivavan.diary.core.Config.get(this).setNewDiary(true);
        sendBroadcast(new Intent("listerner_change_setting_diary"));
    }

    /**
     * The toast text is passed to RunnableToast, which is shown through mHandler.
     */
    protected void showToast(String toast) {
        new RunnableToast(this, toast).show(mHandler);
    }

    /**
     * Removes every diary item DbHelper lists as pending deletion; the intent is not read.
     */
    private void deleteDiaryItem(Intent intent) {
        DbHelper db = DbHelper.getInstance(getApplicationContext());
        ArrayList<DiaryItem> items = db.getListDiaryItemDelete();
        ApiHelper helper = ApiHelper.get(this, false);
        // deleteItem
        for (DiaryItem item : items) {
            try {
                // Only an item with a positive server id is deleted through the server; one never
                // posted is removed locally alone.
                if (item.getServerId() > 0) {
                    helper.deleteDiaryItem(item, db);
                } else {
                    // delete local
                    db.deleteOneDiaryItem(item);
                }
                Log.e("deleteDiary", " success - " + item.getTitle());
            } catch (ApiException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Same pattern as deleteDiaryItem, applied to diaries marked for deletion; the intent is not
     * read.
     */
    private void deleteDiarys(Intent intent) {
        DbHelper db = DbHelper.getInstance(getApplicationContext());
        ArrayList<Diary> diarys = db.getListDiaryDelete();
        ApiHelper helper = ApiHelper.get(this, false);
        // deleteDiarys
        for (Diary diary : diarys) {
            try {
                // Only a diary with a positive server id goes through the server delete. A diary
                // never posted is removed from the local database alone.
                if (diary.getServerId() > 0) {
                    helper.deleteDiary(diary, db);
                } else {
                    // delete local
                    db.deleteDiary(diary);
                    Log.e("deleteDiary local", " " + diary.getTitle());
                }
            } catch (ApiException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Start a task to delete the diary items marked as deleted
     *
     * @param context
     */
    public static void deletePendingDiaryItems(Context context) {
        Intent intent = new Intent(context, TaskService.class)
                .setAction("action.delete_diary_item");
        context.startService(intent);
    }

    public static void deletePendingDiarys(Context context) {
        Intent intent = new Intent(context, TaskService.class)
                .setAction("action.delete_diarys");
        context.startService(intent);
    }

    public static void deletePendingTags(Context context) {
        Intent intent = new Intent(context, TaskService.class)
                .setAction("action.delete_tag");
        context.startService(intent);
    }

    /**
     * Posts every diary item waiting for upload, in list order, and stops at the first failure.
     */
    private void postDiaryItems(Intent intent) {
        // If another post run holds the flag, this request is only logged and dropped, not queued.
        if (!mApp.isPostingItem()) {
            mApp.setPostingItem(true);
            DbHelper db = DbHelper.getInstance(getApplicationContext());
            ArrayList<DiaryItem> items = db.getListDiaryItemPendingPost();
            if (items != null) {
                Logging.e("postDiaryItems: %s", items.size());
                ApiHelper helper = ApiHelper.get(this, false);
                for (DiaryItem item : items) {
                    // A successful post resets the fail count and queues the media upload for the
                    // item by its local id.
                    if (helper.postOrUpdateDiaryItem(item, db)) {
                        mApp.resetNetworkFailCount();
                        TaskMediaService.postUploadMediaDiaryItem(this, item.getId());
                    } else {
                        mApp.increaseNetworkFailCount();
                        SyncService.requestNextSync(mApp);
                        // After a failed post the loop stops, so later items wait for the sync
                        // that requestNextSync schedules.
                        break;
                    }
                }
            }
            // The flag is cleared whether the list was null, fully posted or cut short by a
            // failure.
            mApp.setPostingItem(false);
        } else {
            Log.e("no post", "posting in process");
        }
    }

    public static void postDiaryItems(Context context) {
        if (context != null) {
            // Tag posting is queued before item posting, so its intent is started first.
            postPendingTags(context);
            Intent intent = new Intent(context, TaskService.class)
                    .setAction("action.post_diary_items");
            context.startService(intent);
        }
    }

    /**
     * Posts every diary that needs posting, stopping at the first failure with the same fail count
     * and resync rules as postDiaryItems.
     */
    private void postDiarys(Intent intent) {
        if (!mApp.isPostingDiary()) {
            mApp.setPostingDiary(true);
            DbHelper db = DbHelper.getInstance(getApplicationContext());
            ArrayList<Diary> diarys = db.getListDiaryNeedPost();
            Log.e("post Diarys", "diarys.size = " + diarys.size());
            ApiHelper helper = ApiHelper.get(this, false);
            // An empty list skips the loop but still clears the posting flag below.
            if (!diarys.isEmpty()) {
                for (Diary diary : diarys) {
                    countPresentDiary++;

                    if (helper.postDiarys(diary, db)) {
                        mApp.resetNetworkFailCount();
                    } else {
                        mApp.increaseNetworkFailCount();
                        SyncService.requestNextSync(mApp);
                        break;
                    }
                }
            }
            mApp.setPostingDiary(false);
        } else {
            Log.e("no post", "posting diary in process");
        }
    }

    /**
     * Queues the diary post first, then a tag post for the current diary.
     */
    public static void postPendingDiarys(Context context) {
        Intent intent = new Intent(context, TaskService.class)
                .setAction("action.post_diarys");
        context.startService(intent);

        postPendingTags(context);
    }

    public static void postPendingTags(Context context) {
        // The tags posted are those of the diary Config holds as the present one; postTag ignores
        // the request when that id is -1.
        long diaryId = Config.get(context).getDiaryPresent();
        Intent intent = new Intent(context, TaskService.class).setAction("action.post_tag")
                .putExtra("EXTRA_DIARY_ID", diaryId);
        context.startService(intent);
    }

    /**
     * Start a task to sync a diary by its server id
     *
     * @param context
     */
    public static void syncDiary(Context context, long diaryId) {
        Intent intent = new Intent(context, TaskService.class).setAction("sync_diary")
                .putExtra("extra_id", diaryId);
        context.startService(intent);
    }

    /**
     * The server id is sent as extra_id; removeShareDiary uses it to pick the share rows to
     * remove.
     */
    public static void postRemoveShareDiary(Context context, long diaryServerId) {
        Intent intent = new Intent(context, TaskService.class)
                .setAction("action.post_remove_share").putExtra("extra_id", diaryServerId);
        context.startService(intent);
    }

    /**
     * Syncs one diary by the server id in extra_id, which defaults to 0, and reports the outcome
     * on update_ui_sync_diary_from_task_service.
     */
    private void syncDiary(Intent intent) {
        ApiHelper helper = ApiHelper.get(getApplicationContext(), false);
        DbHelper db = DbHelper.getInstance(getApplicationContext());
        long diaryId = intent.getLongExtra("extra_id", 0);
        helper.syncDiary(diaryId, db, new ResultListener() {
            @Override
            public void fail(Exception ex) {
                // Code 0 means success, so a failure that is not an ApiException is sent as 1,
                // while an ApiException passes on its own error code.
                int errorCode = 1;
                if (ex instanceof ApiException) {
                    errorCode = ((ApiException) ex).getErrorCode();
                }
                sendBroadcast(new Intent("update_ui_sync_diary_from_task_service").putExtra(
                        "extra_success_code", errorCode));
            }

            @Override
            public void success() {
                sendBroadcast(new Intent("update_ui_sync_diary_from_task_service").putExtra(
                        "extra_success_code", 0));
                // After a successful sync the pending tags and items are queued for posting.
                postDiaryItems(getApplicationContext());
            }
        });
    }

    /**
     * Accepts a share invitation: the local share row is looked up by extra_id, its notification
     * is cancelled and the acceptance, code 1, is sent to the server.
     */
    private void acceptDownloadDiary(Intent intent) {
        long idShare = intent.getLongExtra("extra_id", 0);
        final DbHelper db = DbHelper.getInstance(getApplicationContext());
        final ShareItem item = db.getShareItemById(idShare);
        ApiHelper helper = ApiHelper.get(this, false);

        if (item != null) {
            Log.e("acceptDownloadDiary", "acceptDownloadDiary with id invitation " + idShare + " and serverid diary: " + idShare);
            NotificationUtil.cancelNotification(this, item.getId());
            // The server call uses the share's server id, not the local id read from the intent.
            helper.callBackShare(item.getId_server_share(), 1, new ResultListener() {

                @Override
                public void success() {
                    if (item != null) {
                        Diary d = new Diary(false);
                        d.setServerId(item.getDiary_server_id());
                        d.setPermmisson(item.getPermission());
                        // Looking up by server id first keeps an accepted diary from being
                        // inserted twice; an existing row keeps its local id and is overwritten.
                        d.convertJsontoContext(item.convertContextToJson());
                        Diary existDiary = db.getDiaryByserverID(d.getServerId());
                        if (existDiary == null) {
                            d.setId(db.insertDiary(d));
                        } else {
                            d.setId(existDiary.getId());
                            db.updateDiary(d);
                        }
                        // After the diary row is saved, the share row is reset to notify state 0
                        // and permission 0, so it no longer counts as a pending invitation.
                        item.setNotify_share(0);
                        item.setPermission(0);
                        db.updateShareItem(item);
                        sendUpdateActionUpdateDiary();
                        // The diary's content is then loaded through a queued sync_diary request,
                        // which in turn queues posting of pending tags and items.
                        TaskService.syncDiary(getApplicationContext(), d.getServerId());
                    }
                }

                @Override
                public void fail(Exception ex) {
                    ex.printStackTrace();
                    if (ex instanceof ApiException) {
                        int err = ((ApiException) ex).getErrorCode();
                        // Error code 7 or 3 sets notify state 2 on the share row and saves it; any
                        // other ApiException only shows a toast and leaves the row unchanged.
                        if (err == 7 || err == 3) {
                            item.setNotify_share(2);
                            db.updateShareItem(item);
                            showToast("DATA_NOT_EXISTS or INVALID_DATA");
                        } else {
                            showToast("null parameter");
                        }
                    } else {
                        showToast(ex.getMessage());
                    }
                }
            });
        } else {
            // When the share row is missing, every notification is cancelled, since the one to
            // remove cannot be found by id.
            Log.e("some bug", "can not load share item with id " + idShare);
            NotificationUtil.cancelAllNotification(this);
        }
    }

    /**
     * Rejects a share invitation by sending code 2 for its server share id; the local row ends
     * with notify state 2 on success.
     */
    private void rejectDownloadDiary(Intent intent) {
        long idShare = intent.getLongExtra("extra_id", 0);
        final DbHelper db = DbHelper.getInstance(getApplicationContext());
        final ShareItem item = db.getShareItemById(idShare);
        final ApiHelper helper = ApiHelper.get(this, false);
        if (item != null) {
            Log.e("rejectDownloadDiary", "rejectDownloadDiary with id " + item.getId_server_share());
            NotificationUtil.cancelNotification(this, item.getId());
            helper.callBackShare(item.getId_server_share(), 2, new ResultListener() {

                @Override
                public void success() {
                    if (item != null) {
                        item.setNotify_share(2);
                        db.updateShareItem(item);
                        showToast(TaskService.this.getString(R.string.reject));
                    }
                }

                @Override
                public void fail(Exception ex) {
                    ex.printStackTrace();
                    if (ex instanceof ApiException) {
                        int err = ((ApiException) ex).getErrorCode();
                        // The same two error codes as in acceptDownloadDiary are treated as a
                        // finished rejection: the row is marked 2 and the reject toast is shown.
                        if (err == 7 || err == 3) {
                            item.setNotify_share(2);
                            db.updateShareItem(item);
                            showToast(TaskService.this.getString(R.string.reject));
                        } else {
                            showToast("null parameter");
                        }
                    } else {
                        showToast(ex.getMessage());
                    }
                }
            });
        } else {
            Log.e("some bug", "can not load share item with id " + idShare);
        }

    }

    /**
     * Removes the share rows DbHelper returns for the diary id in extra_id, choosing the action
     * from each row's state.
     */
    private void removeShareDiary(Intent intent) {
        ApiHelper helper = ApiHelper.get(this, false);
        DbHelper db = DbHelper.getInstance(getApplicationContext());
        long diaryId = intent.getLongExtra("extra_id", 0);
        ArrayList<ShareItem> listRemoveShare = db.getListRemoveShare(diaryId);
        Log.e("success", "sync diary  success and size remove = " + listRemoveShare.size());
        for (ShareItem item : listRemoveShare) {
            // A row without a positive diary server id exists only locally and is deleted from the
            // database alone.
            if (item.getDiary_server_id() > 0) {
                // Status 1 removes the diary permission on the server, status 0 deletes the
                // pending invitation, and any other status is deleted locally.
                if (item.getStatusShare() == 1) {
                    helper.removePermissionDiary(db, item.getDiary_server_id(), item);
                } else if (item.getStatusShare() == 0) {
                    //invited status
                    helper.deleteIntivitionDiary(db, item);
                } else {
                    db.deleteShareItem(item);
                }
            } else {
                db.deleteShareItem(item);
            }
        }
    }

    /**
     * Start a task to sync all diaries
     *
     * @param context
     */
    public static void syncAllDiary(Context context, boolean isNotify) {
        Intent intent = new Intent(context, TaskService.class).setAction("action.sync_all_diary")
                .putExtra("extra_notifi", isNotify);
        context.startService(intent);
    }

    /**
     * Downloads the account's diaries into the database; broadcasts on update_ui_sync_diary are
     * sent only when extra_notifi is true, and it defaults to true when absent.
     */
    private void syncAllDiarys(Intent intent) {
        ApiHelper helper = ApiHelper.get(this, false);
        DbHelper db = DbHelper.getInstance(getApplicationContext());
        final boolean isNotifi = intent.getBooleanExtra("extra_notifi", true);
        helper.getDiarys(db, new ResultListener() {

            @Override
            public void success() {
                if (isNotifi) {
                    sendBroadcast(new Intent("update_ui_sync_diary").putExtra("extra_success", true));
                }
            }

            @Override
            public void fail(Exception ex) {
                if (isNotifi) {
                    sendBroadcast(new Intent("update_ui_sync_diary").putExtra("extra_success",
                            false));
                }
            }
        });
    }

    /**
     * Checks uploaded media files against the server, at most once for each stored LastVerCode
     * below the fixed threshold.
     */
    private void verifyUploadedFiles() {
        Logging.e("verifyUploadedFiles");
        try {
            // With nothing stored the default 0 is below the threshold, so the check runs;
            // afterwards the stored value is the installed version code.
            if (PrefUtils.getInt(this, "LastVerCode", 0) < 2716) {
                doVerifyUploadFiles();
                // The version code is stored only after doVerifyUploadFiles returns, so a run that
                // throws is retried by the next request.
                PrefUtils.setInt(this, "LastVerCode", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);//mark verified
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Each uploaded media whose hash the server does not confirm gets sync set to 0 and is saved,
     * which marks it for upload again.
     */
    private void doVerifyUploadFiles() {
        DbHelper db = DbHelper.getInstance(getApplicationContext());
        ApiHelper helper = ApiHelper.get(this, false);
        ArrayList<DiaryMedia> medias = db.getAllUploadedMedias();
        if (medias != null) {
            for (DiaryMedia media : medias) {
                if (!helper.verifyUploadedFile(media.mHash)) {
                    media.sync = 0;
                    db.updateMediaData(media);

                    Logging.e("  resync: %s", media.mHash);
                }
            }
        }
    }

    /**
     * Downloads tags for every diary; extra_notifi, true by default, decides whether
     * update_ui_download_all_tags is broadcast.
     */
    private void downloadDiariesTags(Intent intent) {
        ApiHelper helper = ApiHelper.get(this, false);
        DbHelper db = DbHelper.getInstance(getApplicationContext());
        final boolean isNotifi = intent.getBooleanExtra("extra_notifi", true);
        helper.getTagsForDiaries(db, new ResultListener() {

            @Override
            public void success() {
                Logging.e("download tags for diaries success");
                if (isNotifi) {
                    sendBroadcast(new Intent("update_ui_download_all_tags").putExtra("extra_success", true));
                }
            }

            @Override
            public void fail(Exception ex) {
                Logging.e("download tags for diaries fail: %s", ex.getMessage());
                if (isNotifi) {
                    sendBroadcast(new Intent("update_ui_download_all_tags").putExtra("extra_success",
                            false));
                }
            }
        });
    }

    /**
     * Start a task to download all tags for the diaries of the account
     *
     * @param context
     */

    public static void downloadDiariesTags(Context context, boolean isNotifi) {
        Intent intent = new Intent(context, TaskService.class).setAction("action.download_all_tags")
                .putExtra("extra_notifi", isNotifi);
        context.startService(intent);
    }

    /**
     * Posts and then updates the tags of one diary by local id, guarded by the tag posting flag on
     * the application.
     */
    private void postTag(Intent intent) {
        if (!mApp.isPostingTag()) {
            mApp.setPostingTag(true);
            // Without EXTRA_DIARY_ID the value is -1 and nothing is sent, though the flag is still
            // set and cleared.
            long diaryId = intent.getLongExtra("EXTRA_DIARY_ID", -1);
            boolean status = false;
            if (diaryId != -1) {
                DbHelper db = DbHelper.getInstance(getApplicationContext());
                Diary diary = db.getDiaryById(diaryId, false);
                // A missing diary or one with no positive server id is skipped, and the fail count
                // is left as it was.
                if (diary != null && diary.getServerId() > 0) {
                    ApiHelper helper = ApiHelper.get(this, false);
                    // The && short-circuits, so updateTags runs only after postTag succeeds; if
                    // postTag fails, status is false, the fail count goes up and a resync is
                    // requested.
                    status = helper.postTag(diary, db) && helper.updateTags(diary, db);
                    if (status) {
                        mApp.resetNetworkFailCount();
                    } else {
                        mApp.increaseNetworkFailCount();
                        SyncService.requestNextSync(mApp);
                    }

                }
            }
            mApp.setPostingTag(false);
        } else {
            Logging.e("Can not create a new posting tag process, another is running");
        }
    }







    private void deleteTag(Intent intent) {
        DbHelper db = DbHelper.getInstance(getApplicationContext());
        List<Tags> tags = db.getMarkedDeleteTags();
        // A null or empty list returns before ApiHelper is fetched.
        if (tags == null || tags.isEmpty()) {
            return;
        }
        ApiHelper helper = ApiHelper.get(this, false);
        // deleteTags
        for (Tags tag : tags) {
            // Each tag marked for deletion goes to deleteTags; its return value is not checked, so
            // one failure does not stop the loop.
            helper.deleteTags(db, tag);
        }
    }

    /**
     * Syncs account info for the rows DbHelper marks as needing it, reporting on the same action
     * and code rules as syncDiary.
     */
    private void loadInfoAccount(){
        ApiHelper helper = ApiHelper.get(this, false);
        DbHelper db = DbHelper.getInstance(getApplicationContext());
        helper.getAccountInfo(db.getListAccountInfoNeedSync(), db, new ResultListener() {
            @Override
            public void success() {
                sendBroadcast(new Intent("update_ui_sync_diary_from_task_service").putExtra(
                        "extra_success_code", 0));
            }

            @Override
            public void fail(Exception ex) {
                int errorCode = 1;
                if (ex instanceof ApiException) {
                    errorCode = ((ApiException) ex).getErrorCode();
                }
                sendBroadcast(new Intent("update_ui_sync_diary_from_task_service").putExtra(
                        "extra_success_code", errorCode));
            }
        });
    }

    /**
     * Start a task to load more DiaryItem from a Diary from a ServerId Diary
     *
     * @param context
     * @param diaryServerId
     */
    public static void loadMoreDiaryItem(Context context, long diaryServerId) {
        com.mivavan.diary.util.Logging.e("loadMoreDiaryItem %s", diaryServerId);
        Intent intent = new Intent(context, TaskService.class)
                .setAction("action.load_more_diary_item").putExtra("extra_id", diaryServerId);
        context.startService(intent);
    }

    /**
     * Fetches more items of the diary whose server id is in extra_id, looked up in the local
     * database first.
     */
    private void loadmoreDiaryItem(Intent intent) {
        ApiHelper helper = ApiHelper.get(this, false);
        DbHelper db = DbHelper.getInstance(getApplicationContext());
        long diaryId = intent.getLongExtra("extra_id", 0);
        Diary diary = db.getDiaryByserverID(diaryId);
        helper.getDiaryItems(diary, db, new ResultListenerMore() {

            @Override
            public void success() {
                sendBroadcast(new Intent("update_ui_load_from_task_service").putExtra(
                        "extra_success_code", 0));
            }

            @Override
            public void fail(Exception e) {
                int errorCode = 1;
                if (e != null && e instanceof ApiException) {
                    errorCode = ((ApiException) e).getErrorCode();
                }
                sendBroadcast(new Intent("update_ui_load_from_task_service").putExtra(
                        "extra_success_code", errorCode));
            }

            // A result that carries data adds the data code and the diary's local id to the
            // success broadcast, so the receiver knows which diary to refresh.
            @Override
            public void successData(int dataCode, long diaryLocalId) {
                Intent in = new Intent("update_ui_load_from_task_service").putExtra(
                        "extra_success_code", 0);
                in.putExtra("extra_has_data_code", dataCode);
                in.putExtra("extra_diary_load_more", diaryLocalId);
                sendBroadcast(in);
            }
        });

    }


    public static void updatePremiumKey(Context context) {
        Intent intent = new Intent(context, TaskService.class)
                .setAction("action.update_premium");
        context.startService(intent);
    }

    /**
     * Sends the premium string to the server only when it is not null and differs from the last
     * value stored as uploaded.
     */
    private void updatePremium(){
        String premiumValue = PrefUtils.getString(this, "upload_premium_value", "");
        final String premiumString = IapUtil.getPremiumString(this);
        if(premiumString!=null && !premiumString.equals(premiumValue)) {
            com.mivavan.diary.util.Logging.e("updatePremium: %s",premiumString);
            ApiHelper helper = ApiHelper.get(this, false);
            helper.setAccountPremium(premiumString, new ResultListener() {
                @Override
                public void success() {
                    // The value is stored only on success, so a failed upload leaves the old value
                    // in place and the next request tries again.
                    PrefUtils.setString(getApplicationContext(), "upload_premium_value", premiumString);
                }

                @Override
                public void fail(Exception ex) {

                }
            });
        }
    }

}
