/*
 * Runs the diary's upload work whenever the sync framework calls onPerformSync. It logs the time,
 * then pushes pending diaries, diary items and upload media, and finally deletes pending tags, all
 * with the context given at construction.
 */
package com.mivavan.diary.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.mivavan.diary.core.util.Logging;
import com.mivavan.diary.service.TaskMediaService;
import com.mivavan.diary.service.TaskService;

import java.util.Date;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
    private Context mContext;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContext = context;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Logging.e("onPerformSync: %s", new Date());
        // Steps run in this fixed order on the adapter's sync thread; account, extras, authority
        // and provider are not consulted.
        TaskService.postPendingDiarys(mContext);
        TaskService.postDiaryItems(mContext);
        TaskMediaService.postAllUploadMedia(mContext);
        TaskService.deletePendingTags(mContext);
    }
}
