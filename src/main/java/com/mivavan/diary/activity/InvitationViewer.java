/*
 * An activity that shows the diary-share invitations stored in the local database and lets the
 * user tick which ones to accept. Pressing OK sends one server response per invitation: status 1
 * for ticked items and 2 for the rest. Each callback then updates the local database, and accepted
 * invitations also create or refresh a local Diary and start its sync. The callbacks share
 * mListShareItem and the count field, and the callback that brings count up to the list size
 * closes the progress dialog and the activity. Cancel and the home button lead through a
 * confirmation dialog to rejectAll.
 */
package com.mivavan.diary.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavan.diary.R;
import com.mivavan.diary.core.api.ApiHelper;
import com.mivavan.diary.core.api.ResultListener;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.model.Diary;
import com.mivavan.diary.core.model.ShareItem;
import com.mivavan.diary.service.TaskService;
import com.mivavan.diary.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class InvitationViewer extends BaseDialogWhenLarge implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    DbHelper mDb;
    private ListView mListView;
    private AdapterFriendShare mAdapter;
    /**
     * Self reference used wherever a Context or this activity is needed from inside the anonymous
     * listeners.
     */
    InvitationViewer context = this;
    private ApiHelper mApi;
    private ProgressDialog mProgressDialog;
    /**
     * Number of server responses received since OK was last pressed; success and failure callbacks
     * both add to it.
     */
    int count = 0;

    private ImageLoader imageLoader;

    /**
     * Sends status 2 for every invitation, whatever its checkbox state. Every callback calls
     * finish, so the first response to arrive ends the activity. A successful response also marks
     * the item with notify_share 2 and saves it. With an empty list no request is sent and the
     * activity stays open.
     */
    final void rejectAll() {
        for (int i = 0; i < mListShareItem.size(); i++) {
            final ShareItem item = mListShareItem.get(i);
            mApi.callBackShare(item.getId_server_share(), 2, new ResultListener() {

                @Override
                public void success() {
                    item.setNotify_share(2);
                    mDb.updateShareItem(item);
                    finish();
                }

                @Override
                public void fail(Exception e) {
                    e.printStackTrace();
                    finish();
                }
            });
        }
    }
    /**
     * Backing list shared by the adapter, the OK handler and rejectAll; it is filled once in
     * onCreate. Each item's accept flag records the user's choice for that invitation.
     */
    final ArrayList<ShareItem> mListShareItem = new ArrayList<ShareItem>();

    /**
     * One row per ShareItem, with a view holder that is kept in the row's tag.
     */
    class AdapterFriendShare extends ArrayAdapter<ShareItem> {

        private LayoutInflater mInflater;

        public AdapterFriendShare(Context context, List<ShareItem> objects) {
            // Resource ids are 0 because getView below inflates the row itself.
            super(context, 0, 0, objects);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HolderItemNotifyShare vh;
            // A new row is inflated and its holder tags itself onto it; a recycled row reads that
            // holder back.
            if (null == convertView) {
                convertView = mInflater.inflate(R.layout.item_list_notify_share, null);
                vh = new HolderItemNotifyShare(convertView);
            } else {
                vh = (HolderItemNotifyShare) convertView.getTag();
            }

            final ShareItem item = getItem(position);
            // The title is a formatted string filled with the sharer's name and the diary's name.
            vh.name.setText(getString(R.string.notifacation_tit_share_diary, item.getName(),
                    item.getNameDiary()));
            vh.detail.setText(item.getTextPermission());

            imageLoader.displayImage(item.getImage_url(), vh.image);
            vh.select.setChecked(item.isAccept());
            // The listener is set again on every bind so it toggles the item now shown in this
            // row, not the item the recycled view held before.
            vh.select.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (item.isAccept()) {
                        item.setAccept(false);
                    } else {
                        item.setAccept(true);
                    }
                    // The list is redrawn so every checkbox matches its item's accept flag.
                    notifyDataSetChanged();
                }
            });

            return convertView;

        }

        class HolderItemNotifyShare {
            TextView name, detail;
            private ImageView image;
            CheckBox select;

            public HolderItemNotifyShare(View v) {
                name = (TextView) v.findViewById(R.id.name);
                detail = (TextView) v.findViewById(R.id.status_share);
                select = (CheckBox) v.findViewById(R.id.select_invitation);
                image = (ImageView) v.findViewById(R.id.image);
                v.setTag(this);
            }

        }

    }

    /**
     * Dismisses the progress dialog only if it exists and is showing, then finishes the activity
     * either way.
     */
    protected void closeProgress() {
        if (null != mProgressDialog && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bnt_ok:

                // The dialog cannot be cancelled, so it stays up until the last response is
                // counted.
                mProgressDialog = new ProgressDialog(context);
                mProgressDialog.setMessage(getString(R.string.loading));
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                // Each callback raises count by one, so the callback that brings count to the list
                // size is the last response and closes the progress dialog.
                count = 0;
                // With an empty list no request is sent, so the progress dialog is closed at once.
                if (!mListShareItem.isEmpty()) {
                    // One request goes out per item, so count reaches the size exactly once. With
                    // three invitations, whichever callback comes third lifts count from 2 to 3
                    // and closes.
                    for (int i = 0; i < mListShareItem.size(); i++) {
                        final ShareItem item = mListShareItem.get(i);
                        if (item.isAccept()) {
                            // ---> accept
                            mApi.callBackShare(item.getId_server_share(), 1,
                                    new ResultListener() {

                                        @Override
                                        public void success() {
                                            // Sync Diary
                                            Diary diary = new Diary(false);
                                            diary.setServerId(item.getDiary_server_id());
                                            diary.setPermmisson(item.getPermission());
                                            diary.convertJsontoContext(item.convertContextToJson());
                                            // The server id decides insert or update. If no local
                                            // diary has it, a new row is inserted; otherwise the
                                            // existing local id is reused and that row is
                                            // overwritten.
                                            Diary diaryByserverID = mDb.getDiaryByserverID(diary
                                                    .getServerId());
                                            if (null == diaryByserverID) {

                                                long id_diary = mDb.insertDiary(diary);
                                                // The new local row id is stored on the diary so it
                                                // matches the database row.
                                                diary.setId(id_diary);
                                            } else {
                                                diary.setId(diaryByserverID.getId());
                                                mDb.updateDiary(diary);
                                            }

                                            // Tells any registered receiver that diary settings
                                            // changed.
                                            sendBroadcast(new Intent(
                                                    "listerner_change_setting_diary"));
                                            TaskService.syncDiary(context, diary.getServerId());
                                            // closeProgress may run here, before the share item is
                                            // updated below; the update still runs later in this
                                            // same callback.
                                            if (++count == mListShareItem.size())
                                                closeProgress();

                                            // The accepted invitation is kept but saved with
                                            // notify_share 0 and permission 0, unlike the reject
                                            // path, which deletes it.
                                            item.setNotify_share(0);
                                            item.setPermission(0);
                                            mDb.updateShareItem(item);
                                        }

                                        @Override
                                        public void fail(Exception e) {
                                            e.printStackTrace();
                                            // On failure the item is kept and marked with
                                            // notify_share 2, the same value rejectAll stores.
                                            item.setNotify_share(2);
                                            mDb.updateShareItem(item);
                                            if (++count == mListShareItem.size())
                                                closeProgress();
                                        }
                                    });
                        } else {

                            mApi.callBackShare(item.getId_server_share(), 2,
                                    new ResultListener() {

                                        @Override
                                        public void success() {

                                            if (++count == mListShareItem.size())
                                                closeProgress();
                                            // A confirmed rejection removes the invitation from
                                            // the local database.
                                            mDb.deleteShareItem(item);
                                        }

                                        @Override
                                        public void fail(Exception e) {
                                            e.printStackTrace();
                                            item.setNotify_share(2);
                                            mDb.updateShareItem(item);
                                            if (++count == mListShareItem.size())
                                                closeProgress();
                                        }
                                    });

                        }
                    }

                } else {
                    closeProgress();
                }

                break;

            // Cancel does not close directly; it asks for confirmation first, and confirming
            // rejects everything.
            case R.id.bnt_cancle:
                showdialogConfirmExit();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitation_viewer);
        // The shared database helper and API helper are used by both the OK handler and rejectAll.
        mDb = DbHelper.getInstance(this);
        mApi = ApiHelper.get(context, false);
        imageLoader = new ImageLoader(context, R.drawable.contact_default);

        mListView = (ListView) findViewById(R.id.list_invite);
        // Pending invitations are read once here; the list is not reloaded while the activity is
        // open.
        mListShareItem.addAll(mDb.getListDiaryNotifyShare());
        mAdapter = new AdapterFriendShare(context, mListShareItem);
        mListView.setAdapter(mAdapter);

        findViewById(R.id.bnt_ok).setOnClickListener(this);
        findViewById(R.id.bnt_cancle).setOnClickListener(this);
        // Tapping a row toggles the same accept flag as the row's checkbox.
        mListView.setOnItemClickListener(this);
        initBannerAd();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is checked against the list bounds before it is used as an index.
        if (position >= 0 && position < mListShareItem.size()) {
            ShareItem item = mListShareItem.get(position);
            if (item.isAccept()) {
                item.setAccept(false);
            } else {
                item.setAccept(true);
            }
            mAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = false;
        switch (item.getItemId()) {
            // The toolbar home button acts like Cancel and returns true, so the event is consumed.
            case android.R.id.home:
                showdialogConfirmExit();
                flag = true;
                break;
            default:
                flag = super.onOptionsItemSelected(item);
                break;
        }
        return flag;

    }

    /**
     * Pressing OK runs rejectAll. Pressing Cancel only closes the dialog, leaving the activity and
     * every accept flag unchanged.
     */
    public void showdialogConfirmExit() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.reject);
        builder.setMessage(R.string.reject_confirm);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rejectAll();
                    }
                })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create().show();

    }
}
