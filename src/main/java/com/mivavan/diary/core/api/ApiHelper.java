/*
 * Connects the diary server client to the local store. Each method sends a request through
 * DiaryApi, unwraps the reply with doRequest, turns JSON into Diary, DiaryItem, ShareItem, Tags
 * and AccountItem objects through toDiary and toDiaryItem, and writes them with DbHelper. Callback
 * methods hand a ResponseListener to the client and report to a ResultListener or
 * ResultListenerMore. Boolean methods get the reply JSON straight from the client and report
 * success through their return value. Config is the shared state: login methods store the token
 * and account id that most later calls read once checkNetwork and validdateToken pass, and several
 * methods read or change the present diary id.
 */
package com.mivavan.diary.core.api;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.core.R;
import com.mivavan.diary.core.cache.AccountManager;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.model.AccountItem;
import com.mivavan.diary.core.model.Diary;
import com.mivavan.diary.core.model.DiaryItem;
import com.mivavan.diary.core.model.DiaryMedia;
import com.mivavan.diary.core.model.ShareItem;
import com.mivavan.diary.core.model.Tags;
import com.mivavan.diary.core.util.AppUtil;
import com.mivavan.diary.core.util.Logging;
import com.mivavan.diaryapiclient.DiaryApi;
import com.mivavan.diaryapiclient.event.ResponseListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per process, built by get; the context, Config and DiaryApi captured at
 * construction are final and serve every later call.
 */
public class ApiHelper {
    /**
     * The context given to the first get call; used for string resources, broadcasts, the alarm
     * service, AccountManager lookups and the device UID.
     */
    final Context mContext;
    /**
     * Request client; its methods either take a ResponseListener or return the reply JSON directly
     * and throw VolleyError.
     */
    final DiaryApi mDiaryApi;
    /**
     * Holds the stored token, account id, login email, present diary id, new-diary flag and
     * notification setting that the methods read and update.
     */
    final Config mConf;

    /**
     * Set by the first get call and kept for the life of the process.
     */
    private static ApiHelper INSTANCE = null;

    /**
     * Only the first call builds the instance, and later calls ignore their arguments. For
     * example, get(ctx, true) followed by get(other, false) returns the instance built with ctx
     * and with a client made for release.
     */
    public static ApiHelper get(Context context, boolean forRelease) {
        if (INSTANCE == null) {
            synchronized (ApiHelper.class) {
                INSTANCE = new ApiHelper(context, forRelease);
            }
        }
        return INSTANCE;
    }

    /**
     * Private, so instances come only from get; Config and DiaryApi are looked up once here and
     * reused.
     */
    private ApiHelper(Context context, boolean forRelease) {
        mContext = context;
        mConf = Config.get(context);
        mDiaryApi = DiaryApi.getInstance(context, forRelease);
    }

    /**
     * Check if exist internet
     */
    private void checkNetwork() throws ApiException {
        // Raises 1103 with a localized message when there is no connection, so the caller fails
        // before any request is built.
        if (!AppUtil.checkInternetConnection(mContext))
            throw new ApiException(1103, mContext.getString(R.string.no_internet_connection));
    }

    /**
     * Fails when no access token is stored.
     */
    private void validdateToken() throws ApiException {
        // Raises 1102 when the stored token is null or empty. The login, registration, activation
        // and password reset methods do not call it.
        if (TextUtils.isEmpty(mConf.getToken()))
            throw new ApiException(1102, "Auth request");
    }

    /**
     * Builds a broadcast for the action that carries the id under extra_id. With request code 0
     * and FLAG_UPDATE_CURRENT, every call for the same action gets the same PendingIntent, and
     * each call replaces its extra with the newest id.
     */
    private static PendingIntent getPendingIntent(Context context, String action, long id) {
        Intent intent = new Intent(action);
        intent.putExtra("extra_id", id);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Broadcasts the given action right away through the alarm manager.
     */
    final void startAlarmAction(Context context, String action, long id) {
        // An RTC alarm set to the current time is due immediately. RTC does not wake a sleeping
        // device, so delivery waits until the device wakes. Setting the same PendingIntent again
        // replaces any alarm still pending for it.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis(),
                getPendingIntent(context, action, id));
    }

    /**
     * Checks the response code and returns the "data" part of the response.
     *
     * @param jsonObject
     * @return response data
     * @throws ApiException when the code is not 0 or the response is malformed
     */
    final JSONObject doRequest(JSONObject jsonObject) throws ApiException {
        // Unwraps the server envelope. Example: {code:0, data:{id:5}} returns {id:5}, and {code:7,
        // data:{message:gone}} throws ApiException 7 with the message gone.
        JSONObject response = null;
        try {
            // A missing or non-integer code, or a data value that is missing or not an object,
            // throws JSONException here, and that becomes ApiException 1101 with the parser's
            // message.
            int code = jsonObject.getInt("code");
            response = jsonObject.getJSONObject("data");
            // A non-zero code is passed on as the ApiException code with the server's message. If
            // that message is absent, getString throws JSONException first and the caller gets
            // 1101 instead.
            if (code != 0) {
                Log.e("doRequest fail", response.getString("message") + " and " + code);
                throw new ApiException(code, response.getString("message"));
            } else {
                if (response == null)
                    response = new JSONObject();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ApiException(1101, e.getMessage());
        }

        return response;
    }

    public void accept_invitation_code(String invitationCode, final DbHelper helper,
            final ResultListener listener) {
        try {
            checkNetwork();
            validdateToken();
            // Sends the account id, token, device UID and invitation code. Nothing is written
            // locally until a reply with code 0 arrives.
            mDiaryApi.accept_invitation_code(mConf.getAccountId(), mConf.getToken(),
                    AppUtil.getUID(mContext),
                    invitationCode,
                    new ResponseListener() {

                        @Override
                        public void onErrorResponse(VolleyError exception) {
                            listener.fail(exception);
                        }

                        @Override
                        public void onResponse(JSONObject response) {
                            Log.e("accept_invitation_code", response.toString());
                            try {
                                // Here the data object is the diary itself, whereas getDiary finds
                                // the diary nested under a diary key.
                                JSONObject data = doRequest(response);
                                Diary diary = toDiary(data);
                                // The diary is matched by server id, so a diary already stored
                                // locally is updated and not duplicated.
                                Diary diaryEquale = helper.getDiaryByserverID(diary
                                        .getServerId());
                                if (diaryEquale == null) {
                                    // New diary: insert it, set the new-diary flag and broadcast
                                    // listerner_change_diary.
                                    helper.insertDiary(diary);
                                    mConf.setNewDiary(true);
                                    mContext.sendBroadcast(new Intent("listerner_change_diary"));
                                    // Share rows for this server id are deleted before the reply's
                                    // list is inserted, so the stored list ends up equal to the
                                    // reply and does not grow on repeated acceptances.
                                    helper.deleteShareItemDiaryServerID(diary.getServerId());
                                    for (ShareItem item : diary.getListFreindShare()) {
                                        Log.e("diary share item", item.getName());
                                        helper.insertShareItem(item);
                                    }
                                } else {
                                    // Existing diary: the local id is copied onto the parsed copy
                                    // so updateDiary overwrites that row. This path broadcasts
                                    // listerner_change_setting_diary, not the list-change action.
                                    diary.setId(diaryEquale.getId());
                                    helper.updateDiary(diary);
                                    mContext.sendBroadcast(new Intent(
                                            "listerner_change_setting_diary"));
                                    helper.deleteShareItemDiaryServerID(diary.getServerId());
                                    for (ShareItem item : diary.getListFreindShare()) {
                                        Log.e("diary share item", item.getName());
                                        helper.insertShareItem(item);
                                    }
                                }
                                // Success is reported only after the diary and all its share rows
                                // have been written.
                                listener.success();
                                Log.e("accept_invitation_code", "succec delete code");

                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                listener.fail(e1);
                                Log.e("accept fail", "dont delete code");
                            } catch (ApiException e1) {
                                e1.printStackTrace();
                                listener.fail(e1);
                            }

                        }
                    });
        } catch (ApiException e1) {
            // Only a failed network or token check lands here; failures after the request is sent
            // are reported from inside the callback.
            e1.printStackTrace();
            listener.fail(e1);
        }

    }

    public void activeAccount(String email, String code, final ResultListener listener) {
        try {
            checkNetwork();
            // Activation needs no stored token, so only connectivity is checked. The reply's data
            // is discarded and only its code decides the outcome.
            mDiaryApi.activeEmailAccount(email, code, new ResponseListener() {

                @Override
                public void onErrorResponse(VolleyError exception) {
                    listener.fail(exception);
                }

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        doRequest(response);
                        listener.success();
                    } catch (ApiException e1) {
                        e1.printStackTrace();
                        listener.fail(e1);
                    }

                }
            });
        } catch (ApiException e1) {
            e1.printStackTrace();
            listener.fail(e1);
        }
    }

    public void callBackShare(long idServerShare, int statusCode,
            final ResultListener listener) {

        // No network or token check comes first, so an offline device is reported through
        // onErrorResponse and not as an ApiException. The share id and status code are sent as
        // decimal strings.
        mDiaryApi.reply_invitation(mConf.getAccountId(), mConf.getToken(), idServerShare + "",
                statusCode + "", new ResponseListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.fail(error);
                    }

                    @Override
                    public void onResponse(JSONObject object) {
                        Log.e("share or reject ", object.toString());

                        try {
                            doRequest(object);
                            listener.success();
                        } catch (ApiException e1) {
                            e1.printStackTrace();
                            listener.fail(e1);
                        }
                    }
                });

    }

    /**
     * Parses the decimal string as a long without changing units, so 12345 stays 12345.
     * Non-numeric text throws NumberFormatException, which is unchecked and is not a
     * JSONException.
     */
    long conventTimeToMilisecond(String seconds) {
        return Long.parseLong(seconds);
    }

    public void deleteDiary(final Diary diary, final DbHelper helper) throws ApiException {
        // Both checks throw to the caller. There is no listener, so the only visible result is the
        // removed local row or log output.
        checkNetwork();
        validdateToken();
        Log.e("check data", " data - " + mConf.getAccountId() + " and "
                + diary.getServerId());
        // The diary is addressed by the account id, token, device UID and its server id sent as a
        // string.
        mDiaryApi.deleteDiary(mConf.getAccountId(), mConf.getToken(), AppUtil.getUID(mContext),
                diary.getServerId() + "", new ResponseListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            doRequest(response);
                            // The local diary is removed only after a code 0 reply; a network
                            // error or non-zero code leaves the row in place.
                            helper.deleteDiary(diary);
                        } catch (ApiException e1) {
                            e1.printStackTrace();
                            if (e1.getErrorCode() == 5) {

                            }
                        }
                    }
                });
    }

    public void deleteDiaryItem(final DiaryItem item, final DbHelper helper) throws ApiException {
        checkNetwork();
        validdateToken();
        // The item is addressed by its diary's server id and its own server id; the device UID is
        // the last argument here.
        mDiaryApi.delete_diary_item(mConf.getAccountId(), mConf.getToken(),
                item.getIdserverDiary() + "", item.getServerId() + "", AppUtil.getUID(mContext),
                new ResponseListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            doRequest(response);
                            // The local row is removed only after a code 0 reply; a network error
                            // is dropped without any output.
                            helper.deleteOneDiaryItem(item);
                        } catch (ApiException e1) {
                            e1.printStackTrace();
                            if (e1.getErrorCode() == 5) {

                            }
                        }
                    }
                });

    }

    /**
     * Deletes a pending invitation. The local share row is removed only when the server's reply
     * has code 0.
     */
    public void deleteIntivitionDiary(final DbHelper helper, final ShareItem item) {

        try {
            checkNetwork();
            validdateToken();
            // The invitation is identified by the share's server id. Neither failure path reaches
            // the caller; both only print the stack trace.
            mDiaryApi.delete_invitation(mConf.getAccountId(), mConf.getToken(),
                    item.getId_server_share() + "", AppUtil.getUID(mContext), new ResponseListener() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                doRequest(response);
                                helper.deleteShareItem(item);
                            } catch (ApiException e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                        }
                    });
        } catch (ApiException e) {
            e.printStackTrace();
        }

    }

    public void deleteTags(final DbHelper db, final Tags tag) {
        try {
            checkNetwork();
            validdateToken();
            // The tag is addressed by its server id alone. The local row is deleted only on a code
            // 0 reply, and each failure path only logs.
            mDiaryApi.delete_tag(mConf.getAccountId(), mConf.getToken(), tag.getServerID(), new ResponseListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logging.e("Error when delete tag: %s", error.getMessage());
                }

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        doRequest(response);
                        db.deleteTag(tag);
                        Logging.e("Delete tag success: %s", response.toString());
                    } catch (ApiException e1) {
                        Logging.e("Error when delete tag: %s", e1.getMessage());
                    }
                }
            });
        } catch (ApiException e1) {
            Logging.e("Error when delete tag: %s", e1.getMessage());
        }
    }

    public void getAccountInfo(ArrayList<AccountItem> listItem, DbHelper helper,
            final ResultListener listener) {
        try {
            checkNetwork();
            validdateToken();
            // Runs on the caller's thread with one blocking request per account. A failure on one
            // account is swallowed and the loop goes on, so that account keeps its previous stored
            // data.
            for (AccountItem item : listItem) {
                try {
                    JSONObject object = mDiaryApi.getAccountInformation(item.getAccount_server_id());
                    item.conventJsonToContext(object);
                    // need_get_info is set to 1 together with the fetched fields, and both are
                    // saved in one update.
                    item.setNeed_get_info(1);
                    helper.updateAccountItem(item);
                } catch (Throwable e) {
                    // skip accounts whose info cannot be fetched
                }

            }
        } catch (ApiException e) {
            // The listener only hears about a failed network or token check; a finished loop calls
            // neither success nor fail.
            e.printStackTrace();
            listener.fail(e);
        }
    }

    public void getDiary(final long serverDiaryId, final long diaryLocalId, final DbHelper helper,
            final ResultListener listener) {
        try {
            checkNetwork();
            validdateToken();
            Log.e("getDiary", "sync diary ");

            // A diaryLocalId of -1 means there is no local row yet; any other value names the row
            // to overwrite. The listener may be null and is checked before each use.
            mDiaryApi.getDiary(mConf.getAccountId(), mConf.getToken(), serverDiaryId + "",
                    new ResponseListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (listener != null) {
                                listener.fail(error);
                            }
                        }

                        @Override
                        public void onResponse(JSONObject response) {
                            try {

                                JSONObject data = doRequest(response);
                                // Unlike accept_invitation_code, the diary sits under a diary key
                                // inside data.
                                JSONObject diaryObject = data.getJSONObject("diary");
                                Diary diary = toDiary(diaryObject);
                                // Insert path: the new row gets the new-diary flag, and its share
                                // rows are replaced with those from the reply.
                                if (diaryLocalId == -1) {
                                    helper.insertDiary(diary);
                                    mConf.setNewDiary(true);

                                    helper.deleteShareItemDiaryServerID(diary.getServerId());
                                    for (ShareItem item : diary.getListFreindShare()) {
                                        Log.e("diary share item", item.getName());
                                        helper.insertShareItem(item);
                                    }
                                } else {
                                    // The local id passed in, not a lookup by server id, decides
                                    // which row is overwritten.
                                    diary.setId(diaryLocalId);
                                    helper.updateDiary(diary);

                                    helper.deleteShareItemDiaryServerID(diary.getServerId());
                                    for (ShareItem item : diary.getListFreindShare()) {
                                        helper.insertShareItem(item);
                                    }
                                }
                                // Broadcast on both paths, after the share rows have been
                                // rewritten.
                                mContext.sendBroadcast(new Intent("listerner_change_diary"));
                                if (listener != null) {
                                    listener.success();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (listener != null) {
                                    listener.fail(e);
                                }
                            } catch (ApiException e) {
                                e.printStackTrace();
                                if (listener != null) {
                                    listener.fail(e);
                                }
                            }
                        }
                    });
        } catch (ApiException e1) {
            // A failed check is only printed, and the listener is not called.
            e1.printStackTrace();
        }

    }

    /**
     * Refreshes one item from the server while keeping the local id and server id. It may post a
     * new-item notification. A JSON parse error is reported to the listener.
     */
    public void getDiaryItem(final DiaryItem item, final DbHelper helper,
            final ResultListener listener, final boolean isNotify) throws ApiException {
        checkNetwork();
        validdateToken();
        // Fetches one item by its diary's server id and its own server id.
        mDiaryApi.get_diary_item(mConf.getAccountId(), mConf.getToken(), item.getIdserverDiary()
                + "", item.getServerId() + "", new ResponseListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                listener.fail(error);
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.e("post notification", response.toString());
                    JSONObject data = doRequest(response);
                    JSONObject itemObject = data.getJSONObject("item");
                    AccountManager accountMaster = AccountManager.get(mContext);
                    DiaryItem itemStorage = toDiaryItem(itemObject, accountMaster);
                    // The parsed item carries no local id, and toDiaryItem sets its diary id from
                    // the current diary. The local ids are copied here so that updateDiaryItem
                    // overwrites the right row and keeps the tags in the item's own diary.
                    itemStorage.setId(item.getId());
                    itemStorage.setIdDiary(item.getIdDiary());
                    itemStorage.setServerId(item.getServerId());
                    helper.updateDiaryItem(itemStorage);
                    // Success is reported before the alarm is considered, so the listener runs
                    // whether or not a notification follows.
                    listener.success();
                    // The new-item alarm is set only when notifications are enabled, the author id
                    // differs from the signed-in account id and isNotify is true; it carries the
                    // item's local id. Example: an item written by this account never triggers it,
                    // even with isNotify true.
                    if (mConf.hasNotifyCreateNewItem()
                            && !itemStorage.getCreateBy().equals(mConf.getAccountId())
                            && isNotify) {
                        startAlarmAction(mContext, "com.mivavan.diary.ACTION_SHOW_NEW_ITEM", item.getId());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.fail(e);
                } catch (ApiException e1) {
                    listener.fail(e1);
                    e1.printStackTrace();
                }

            }
        });

    }

    public void getDiaryItems(final Diary diary, final DbHelper dbHelper,
            final ResultListenerMore more) {
        try {
            checkNetwork();
            validdateToken();

            // A diary whose server id is 0 or less cannot be paged, so the listener fails with a
            // null cause and no request is sent.
            if (diary.getServerId() > 0) {
                // Sends the cursor saved by the previous page along with the diary's server id.
                mDiaryApi.get_diary_items(mConf.getAccountId(), mConf.getToken(),
                        diary.getServerId() + "",
                        diary.getCursor(),
                        new ResponseListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                error.printStackTrace();
                                more.fail(error);
                            }

                            @Override
                            public void onResponse(JSONObject response) {
                                try {

                                    JSONObject data = doRequest(response);
                                    // more says whether another page exists, and the cursor is
                                    // read only in that case. Example: more=true with cursor c2
                                    // gives hasData 1 and stores c2 on the diary; more=false gives
                                    // hasData 0 and keeps the old cursor.
                                    boolean hasMore = data.getBoolean("more");
                                    String cursorString = hasMore ? data.getString("cursor") : null;
                                    int hasData = hasMore ? 1 : 0;
                                    JSONArray array = data.getJSONArray("items");
                                    AccountManager accountMaster = AccountManager.get(mContext);
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject object = array.getJSONObject(i);
                                        Log.e("listDiaryitem", array.length() + " items");
                                        DiaryItem item = toDiaryItem(object, accountMaster);
                                        // toDiaryItem set the diary id to the present diary. It is
                                        // replaced with this diary's id before the lookup, so the
                                        // items are stored under the diary being paged.
                                        item.setIdDiary(diary.getId());
                                        // Existing rows are found by server id within this diary.
                                        // A match keeps its local id and is overwritten; otherwise
                                        // a new row is inserted under the diary.
                                        DiaryItem itemExist = dbHelper
                                                .getDiaryItemByServerIdAndDiaryId(
                                                        item.getServerId(),
                                                        diary.getId());
                                        if (itemExist != null) {
                                            item.setId(itemExist.getId());
                                            dbHelper.updateDiaryItem(item);
                                        } else {
                                            dbHelper.insertDiaryItem(item, diary.getId());
                                        }

                                    }
                                    if (hasMore) {
                                        diary.setCursor(cursorString);
                                    }
                                    diary.setHasData(hasData);
                                    // The diary is saved after the items are processed, so a
                                    // parse failure in the page keeps the old cursor and the
                                    // page is fetched again.
                                    dbHelper.updateDiary(diary);
                                    Log.e("getData done", "getData done");
                                    // successData gets the same 0 or 1 flag that was stored on the
                                    // diary, plus the diary's local id.
                                    more.successData(hasData, diary.getId());

                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                    more.fail(e1);
                                } catch (ApiException e1) {
                                    e1.printStackTrace();
                                    more.fail(e1);
                                }

                            }
                        });
            } else {
                more.fail(null);
            }
        } catch (ApiException e1) {
            e1.printStackTrace();
            more.fail(e1);
        }

    }

    public void getDiarys(final DbHelper dbHelper, final ResultListener listener) {
        Log.e("getDiary ", mConf.getAccountId());
        try {
            checkNetwork();
            validdateToken();
            mDiaryApi.getDiaryList(mConf.getAccountId(), mConf.getToken(), new ResponseListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    listener.fail(error);
                }

                @Override
                public void onResponse(JSONObject response) {

                    try {

                        // Before the reply is read, local diaries returned by getAllDiaryEmpty are
                        // pruned. A diary with no items is deleted, and so is a diary whose only
                        // item has uuid "1000"; diaries with two or more items are kept. This runs
                        // even when the reply turns out to carry an error code.
                        ArrayList<Diary> listEmpty = dbHelper
                                .getAllDiaryEmpty();
                        Log.e("delete diary empty", "" + listEmpty.size());
                        for (Diary diary : listEmpty) {

                            switch (diary.getArrayListDiaryItem().size()) {
                                case 0:
                                    dbHelper.deleteDiary(diary);
                                    // If the deleted diary was the present one, the present id
                                    // goes back to -1. That is the value tested at the end of this
                                    // handler, so a newly fetched diary can take its place.
                                    if (mConf.getDiaryPresent() == diary.getId())
                                        mConf.setDiaryPresent(-1);
                                    Log.e("delete diary empty", "" + diary.getTitle());
                                    break;

                                case 1:
                                    DiaryItem item = diary.getArrayListDiaryItem().get(0);
                                    String uid = item.getUuid();
                                    if (!TextUtils.isEmpty(uid) && uid.equals("1000")) {
                                        dbHelper.deleteDiary(diary);
                                        if (mConf.getDiaryPresent() == diary.getId())
                                            mConf.setDiaryPresent(-1);
                                        Log.e("delete diary empty", "" + diary.getTitle());
                                    }
                                    break;
                            }

                        }

                        Log.e("getDiarys", response.toString());
                        JSONObject data = doRequest(response);
                        JSONArray array = data.getJSONArray("diaries");
                        int arraySize = array.length();
                        // Holds the local id of the first diary inserted from this reply; -1 means
                        // no diary was inserted.
                        long defaultDiary = -1;
                        if (array != null && arraySize > 0) {
                            for (int i = 0; i < arraySize; i++) {
                                JSONObject object = array.getJSONObject(i);
                                Diary diary = toDiary(object);
                                Diary diaryEquale = dbHelper.getDiaryByserverID(diary.getServerId());
                                if (diaryEquale == null) {
                                    // On each insert, the new-diary flag becomes true when the
                                    // reply holds more than one diary and false when it holds one.
                                    // Example: a reply with three unknown diaries sets it to true
                                    // three times.
                                    mConf.setNewDiary(arraySize > 1);
                                    long id = dbHelper.insertDiary(diary);
                                    diary.setId(id);
                                    if (defaultDiary < 0) {
                                        defaultDiary = id;
                                    }
                                } else {
                                    diary.setId(diaryEquale.getId());
                                    dbHelper.updateDiary(diary);
                                }
                                // Share rows are replaced for each diary in the reply, whether it
                                // was inserted or updated.
                                dbHelper.deleteShareItemDiaryServerID(diary.getServerId());
                                for (ShareItem item : diary.getListFreindShare()) {
                                    Log.e("diary share item", item.getName());
                                    dbHelper.insertShareItem(item);
                                }
                            }
                        }
                        // A newly inserted diary becomes present only when no diary is present,
                        // for example after the present one was pruned above. Only then is
                        // listerner_change_diary broadcast.
                        if (defaultDiary >= 0 && mConf.getDiaryPresent() < 0) {
                            mConf.setDiaryPresent(defaultDiary);
                            Log.e("insert first diary", "" + defaultDiary);
                            mContext.sendBroadcast(new Intent("listerner_change_diary"));
                        }
                        listener.success();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.fail(e);
                    } catch (ApiException e) {
                        e.printStackTrace();
                        listener.fail(e);
                    }
                }
            });
        } catch (ApiException e1) {
            e1.printStackTrace();
            listener.fail(e1);
        }
    }

    /**
     * Downloads tags for all local diaries in a single request. With no local diaries it returns
     * without calling the listener. A server error code is reported to the listener.
     */
    public void getTagsForDiaries(final DbHelper db, final ResultListener listener) {

        Logging.e("Get tags for diaries");
        ArrayList<Diary> diaries = db.getAllDiary(false);
        if (diaries == null || diaries.isEmpty()) {
            return;
        }
        // Server ids are collected as stored, in the order getAllDiary returns the diaries, and
        // sent in one request.
        List<Long> diaryServerIds = new ArrayList<Long>();
        for (Diary diary : diaries) {
            diaryServerIds.add(diary.getServerId());
        }
        try {
            checkNetwork();
            validdateToken();
            mDiaryApi.get_tags(mConf.getAccountId(), mConf.getToken(), diaryServerIds,
                    new ResponseListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            listener.fail(error);
                        }

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                Logging.e(response.toString());
                                JSONObject data = doRequest(response);
                                // Inside the unwrapped data is another data array, with one entry
                                // per diary holding its diary_id and tags.
                                JSONArray array = data.getJSONArray("data");
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.getJSONObject(i);
                                    long serverDiaryId = object.getLong("diary_id");
                                    // Entries for server ids that have no local diary are skipped.
                                    Diary diary = db.getDiaryByserverID(serverDiaryId);

                                    // Get tag for diary
                                    if (diary != null) {
                                        JSONArray tags = object.getJSONArray("tags");
                                        for (int k = 0; k < tags.length(); k++) {
                                            JSONObject t = tags.getJSONObject(k);
                                            String key = t.getString("keyword");
                                            long serverTagId = t.getLong("id");
                                            // Tags are matched by keyword within the diary. An
                                            // unknown keyword creates a new local tag and a known
                                            // one only has its server id refreshed; both are saved
                                            // with put under the diary's local id.
                                            Tags dbTag = db.getTagByKeyword(key, diary.getId());
                                            if (dbTag == null) {
                                                dbTag = new Tags();
                                                dbTag.setKey(key);
                                                dbTag.setServerID(serverTagId);
                                                dbTag.put(mContext, diary.getId());
                                            } else {
                                                dbTag.setServerID(serverTagId);
                                                dbTag.put(mContext, diary.getId());
                                            }
                                        }

                                    }
                                }
                                listener.success();
                            } catch (JSONException e) {
                                Logging.e("Error get tags for diary  %s", e.getMessage());
                                listener.fail(e);
                            } catch (ApiException e) {
                                Logging.e("Error get tags for diary  %s", e.getMessage());
                                listener.fail(e);
                            }
                        }
                    });
        } catch (ApiException e1) {
            // A failed check is only logged, and the listener is not called.
            Logging.e("Error get tags for diary  %s", e1.getMessage());
        }
    }

    public void loginAccount(final String email, String password, String gcmID, String email_login,
            final ResultListener listener) {
        try {
            checkNetwork();

            // There is no token check, because this request is what yields the token. The device
            // UID, push id and device name are sent with the credentials.
            mDiaryApi.loginEmailAccount(email, password, AppUtil.getUID(mContext), gcmID,
                    AppUtil.getDeviceName2(),
                    new ResponseListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            listener.fail(error);
                        }

                        @Override
                        public void onResponse(JSONObject response) {
                            try {

                                JSONObject data = doRequest(response);
                                // The id arrives as a number and is stored as its decimal string.
                                // The token and id stored here are what validdateToken and most
                                // requests read later. The email is saved as both the login and
                                // the display name.
                                String accessToken = (String) data.get("access_token");
                                String accountId = data.getLong("id") + "";
                                mConf.setToken(accessToken);
                                mConf.setAccountId(accountId);
                                mConf.setAccountLogin(email);
                                mConf.setNameAccount(email);
                                listener.success();
                            } catch (ApiException e1) {
                                e1.printStackTrace();
                                listener.fail(e1);

                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.fail(e);

                            }
                        }
                    });
        } catch (ApiException e1) {
            e1.printStackTrace();
            listener.fail(e1);
        }

    }

    public void loginFacebookAccount(String uID, String token, String email, String firstName,
            String lastName, String imagePath, String gender, String birthDay,
            final ResultListener listener) {
        try {
            checkNetwork();
            mDiaryApi.loginFaceBookAccount(uID, token, email, firstName, lastName, imagePath,
                    gender, birthDay, new ResponseListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            listener.fail(error);

                        }

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Only the token and account id are stored; unlike loginAccount,
                                // the login email and display name stay as they were.
                                JSONObject data = doRequest(response);
                                String accessToken = (String) data.get("access_token");
                                String accountId = data.getLong("id") + "";
                                mConf.setToken(accessToken);
                                mConf.setAccountId(accountId);
                                listener.success();
                            } catch (ApiException e1) {
                                e1.printStackTrace();
                                listener.fail(e1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.fail(e);
                            }
                        }
                    });
        } catch (ApiException e1) {
            e1.printStackTrace();
            listener.fail(e1);
        }

    }

    public void loginGoogleAccount(String uID, String token, String email, String firstName,
            String lastName, String imagePath, String gender, String birthDay,
            final ResultListener listener) {
        try {
            checkNetwork();
            mDiaryApi.loginGoogleAccount(uID, token, email, firstName, lastName, imagePath, gender,
                    birthDay, new ResponseListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            listener.fail(error);
                        }

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Stores the token and account id in the same way as the Facebook
                                // login.
                                JSONObject data = doRequest(response);
                                String accessToken = (String) data.get("access_token");
                                String accountId = data.getLong("id") + "";
                                mConf.setToken(accessToken);
                                mConf.setAccountId(accountId);
                                listener.success();
                            } catch (ApiException e1) {
                                e1.printStackTrace();
                                listener.fail(e1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.fail(e);
                            }
                        }
                    });
        } catch (ApiException e1) {
            e1.printStackTrace();
            listener.fail(e1);
        }

    }

    /**
     * Blocking create-or-edit of one diary. Returns true only when the server accepted the request
     * and the local row was saved; any failure is logged and gives false.
     */
    public boolean postDiarys(final Diary diary, final DbHelper helper) {
        try {
            checkNetwork();
            validdateToken();
            // A server id of 0 or less means the diary has no server copy yet, so it is created;
            // otherwise the stored server id is edited.
            if (diary.getServerId() <= 0) {
                try {
                    JSONObject object = mDiaryApi.createDiary(mConf.getAccountId(),
                            mConf.getToken(),
                            AppUtil.getUID(mContext),
                            diary.convertContextToJson(), diary.getLastModified(),
                            diary.getTimeCreate());

                    // An ApiException for a non-zero code is not caught by the inner handlers. It
                    // reaches the outer catch, is logged, and the method returns false.
                    object = doRequest(object);
                    // The new server id is written to the database before the pending-items
                    // broadcast goes out. setPackage limits that broadcast to this app's own
                    // package.
                    diary.setServerId(object.getLong("id"));
                    helper.updateDiary(diary);
                    // Announces that the diary is on the server, so any items queued while it had
                    // no server id can now be posted (ReminderReceiver hands it to TaskService).
                    mContext.sendBroadcast(new Intent("com.mivavan.diary.ACTION_POST_PENDING_ITEMS").setPackage(mContext.getPackageName()));
                    // The diary-list broadcast goes out only when this diary is the present one.
                    if (mConf.getDiaryPresent() == diary.getId())
                        mContext.sendBroadcast(new Intent("listerner_change_diary"));
                    return true;
                } catch (JSONException e) {
                    Logging.e(e);
                } catch (VolleyError e) {
                    Logging.e(e);
                }
            } else {
                try {
                    JSONObject object = mDiaryApi.editDiary(mConf.getAccountId(), mConf.getToken(),
                            AppUtil.getUID(mContext),
                            diary.getServerId() + "", diary.convertContextToJson(),
                            diary.getLastModified());
                    object = doRequest(object);
                    // The edit reply is parsed as a full diary, but only its last sync time is
                    // kept. The local fields stay as they are, and needUpdate is cleared to 0.
                    Diary diaryServer = toDiary(object);
                    diary.setLastSync(diaryServer.getLastSync());
                    diary.setNeedUpdate(0);
                    helper.updateDiary(diary);
                    Log.e("update susseec", "update okie " + diary.getTitle());
                    return true;
                } catch (VolleyError e) {
                    Logging.e(e);
                } catch (JSONException e) {
                    Logging.e(e);
                } catch (ApiException e) {
                    Logging.e(e);
                }
            }
        } catch (ApiException e) {
            Logging.e(e);
        }
        return false;
    }

    /**
     * Runs synchronously. Tags are looked up in the item's own diary. If any tag lacks a server
     * id, the tags are posted instead and the method returns false, so the item is sent on a
     * later pass once every tag id is known.
     */
    public boolean postOrUpdateDiaryItem(final DiaryItem item, final DbHelper helper) {
        // Tags are read by the item's local id and diary id.
        List<Tags> tags = helper.getTagsByDiaryItemId(item.getId(),
                item.getIdDiary());
        boolean isExistTags = true;
        List<Long> listTagServerIds = new ArrayList<Long>();
        for (Tags tag : tags) {
            // A server id of 0 or less counts as missing. Example: three tags with server ids 12,
            // 0 and 15 give a list of two, the sizes differ, and postTag runs for the whole diary.
            if (tag.getServerID() > 0) {
                listTagServerIds.add(tag.getServerID());
            }
        }
        if (listTagServerIds.size() != tags.size()) {
            isExistTags = false;
            Logging.e("Some tags do not have server id");
            Diary diary = helper.getDiaryById(item.getIdDiary(), false);
            postTag(diary, helper);
        } else {
            Logging.e("All tags have server id");
        }
        // Returns before any network check. The result of postTag is not consulted, so this pass
        // returns false even if postTag just gave every tag an id.
        if (!isExistTags) {
            return false;
        }
        try {
            checkNetwork();
            validdateToken();
            // A server id of 0 or less creates the item; otherwise the stored server id is edited.
            // Both requests carry the collected tag server ids and the item's uuid.
            if (item.getServerId() <= 0) {
                try {
                    // The create call receives the context JSON as a string, while the edit call
                    // gets the JSONObject itself.
                    JSONObject object = mDiaryApi.create_diary_item(mConf.getAccountId(),
                            mConf.getToken(), AppUtil.getUID(mContext),
                            item.getIdserverDiary() + "",
                            item.getTitle(),
                            item.convertContextToJson().toString(), item.getContent(),
                            item.getTimeCreated(),
                            item.getTimeEdit(), item.getContent_visible(),
                            item.getListAssetPost(), item.getPoster(),
                            listTagServerIds,
                            item.getUuid());

                    object = doRequest(object);
                    // Only the new server id is saved after creation; the item's needSync is left
                    // unchanged on this path.
                    item.setServerId(object.getLong("id"));
                    Logging.e("Bug thiet bu o day : " + item.getServerId());
                    helper.updateDiaryItem(item);
                    Log.e("post Diarys", "postdiarys: success - " + item.getTitle()
                            + " and post media if not");
                    return true;
                } catch (VolleyError e) {
                    Logging.e(e);
                } catch (JSONException e1) {
                    Logging.e(e1);
                } catch (ApiException e1) {
                    Logging.e(e1);
                }
            } else {
                try {
                    JSONObject object = mDiaryApi.edit_diary_item(mConf.getAccountId(),
                            mConf.getToken(), AppUtil.getUID(mContext),
                            item.getIdserverDiary()
                                    + "", item.getServerId() + "", item.getTitle(),
                            item.convertContextToJson(),
                            item.getContent(), item.getTimeEdit(), item.getTimeCreated(),
                            item.getContent_visible(),
                            item.getListAssetPost(), item.getPoster(), listTagServerIds,
                            item.getUuid());
                    object = doRequest(object);
                    // last_sync is read as a decimal string. needSync 0 marks the item as matching
                    // the server.
                    item.setTimeLastSync(conventTimeToMilisecond(object.getString("last_sync")));
                    item.setNeedSync(0);
                    helper.updateDiaryItem(item);
                    Log.e("post setting Diaryitems", "postdiaryitem: success - " + item.getTitle());
                    return true;
                } catch (VolleyError e) {
                    Logging.e(e);
                } catch (JSONException e) {
                    Logging.e(e);
                } catch (ApiException e) {
                    // 7: the item no longer exists on the server, post it again as new
                    if (e.getErrorCode() == 7) {
                        item.setServerId(-1);
                        item.setNeedSync(1);
                        helper.updateDiaryItem(item);
                        Log.e("post setting Diaryitems", "postdiaryitem: fail datanotexist - "
                                + item.getTitle());
                    }
                    Logging.e(e);
                }
            }
        } catch (ApiException e) {
            Logging.e(e);
        }
        return false;
    }

    /**
     * Blocking upload of the diary's tags that have no server id. Returns true when there are
     * none, when the reply is null, or when the reply was applied; returns false on network,
     * token, parse or server errors.
     */
    public boolean postTag(Diary diary, DbHelper db) {
        try {
            checkNetwork();
            validdateToken();
            // Tags are selected by the diary's local id, while the request addresses the diary by
            // its server id.
            List<Tags> tagList = db.getNoServerIDTags(diary.getId());
            if (tagList == null || tagList.isEmpty()) {
                return true;
            }
            JSONArray tagArray = new JSONArray();
            for (Tags tag : tagList) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("keyword", tag.getKey());
                    object.put("uid", tag.getUuid());
                    tagArray.put(object);
                } catch (JSONException e) {
                    // A tag that cannot be encoded is left out of the request and keeps no server
                    // id, so getNoServerIDTags returns it again on the next call.
                    Logging.e("Cannot convert tag to json: %s", e.getMessage());
                }
            }
            try {
                JSONObject result = mDiaryApi.create_tags(mConf.getAccountId(), mConf.getToken(),
                        String.valueOf(diary.getServerId()), tagArray);
                if (result != null) {
                    JSONArray array = doRequest(result).getJSONArray("tags");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            // Reply tags are matched back by keyword. Each pending tag with that
                            // keyword takes the server id and the server's uid and is saved under
                            // the diary. Example: a reply entry with keyword trip, id 40 and uid
                            // u1 updates every pending tag keyed trip.
                            String key = object.getString("keyword");
                            long tagServerId = object.getLong("id");
                            String uid = object.getString("uid");
                            for (Tags t : tagList) {
                                if (t.getKey().equals(key)) {
                                    t.setServerID(tagServerId);
                                    t.setUuid(uid);
                                    t.put(mContext, diary.getId());
                                    Logging.e("set tag (%s) server id = %s, uid= %s", t.getKey(),
                                            t.getServerID(), t.getUuid());
                                }
                            }
                        }
                    }
                }
                return true;
            } catch (VolleyError e) {
                Logging.e("Error post tags: %s", e.getMessage());
            } catch (JSONException e) {
                Logging.e("Error post tags: %s", e.getMessage());
            } catch (ApiException e) {
                Logging.e("Error post tags: %s", e.getMessage());
            }
        } catch (ApiException e) {
            Logging.e("Error post tags: %s", e.getMessage());
        }
        return false;
    }

    public void registerAccount(String email, String password, final ResultListener listener) {

        try {
            checkNetwork();
            // The email is stored as the login before the request is sent, so it stays stored even
            // when registration fails.
            mConf.setAccountLogin(email);
            // The email is passed twice, once as the address and once as the third argument.
            mDiaryApi.createEmailAccount(email, password,
                    email,
                    new ResponseListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            listener.fail(error);
                        }

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                doRequest(response);
                                listener.success();
                            } catch (ApiException e1) {
                                e1.printStackTrace();
                                listener.fail(e1);
                            }
                        }
                    });
        } catch (ApiException e1) {
            e1.printStackTrace();
            listener.fail(e1);
        }
    }

    /**
     * Blocking registration of the push id for this device. The id is saved in Config only after a
     * code 0 reply, and the failures caught here are only logged.
     */
    public void regiterDivce(String gcmId) {
        try {
            checkNetwork();
            validdateToken();
            JSONObject object = mDiaryApi.register_device(mConf.getAccountId(), mConf.getToken(),
                    AppUtil.getUID(mContext), gcmId, AppUtil.getDeviceName2());
            doRequest(object);
            mConf.setGCMId(gcmId);
        } catch (ApiException e1) {
            Logging.e(e1);
        } catch (VolleyError e) {
            Logging.e(e);
        }
    }

    /**
     * Rejects an invitation. Only a server reply with code 0 counts as success.
     */
    public void reject_invitation_code(final String invitationCode, final ResultListener listener) {
        try {
            checkNetwork();
            validdateToken();
            // The reply's data is ignored; only its code decides between success and fail.
            mDiaryApi.reject_invitation_code(mConf.getAccountId(), mConf.getToken(),
                    AppUtil.getUID(mContext),
                    invitationCode, new ResponseListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            listener.fail(error);
                        }

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                doRequest(response);
                                Log.e("reject_invitation_code", "succec xoa code");
                                listener.success();
                            } catch (ApiException e) {
                                e.printStackTrace();
                                listener.fail(e);
                            }
                        }
                    });
        } catch (ApiException e1) {
            e1.printStackTrace();
            listener.fail(e1);
        }

    }

    /**
     * Revokes one account's access to a diary. The local share row is removed only when the
     * server accepts. Failures are only logged.
     */
    public void removePermissionDiary(final DbHelper helper, long idServerDiary,
            final ShareItem shareItem) {
        try {
            checkNetwork();
            validdateToken();
            Log.e("removePermissionDiary", " shareItem  " + shareItem.getId_server_account());
            // Revokes access for the share's account server id on the given diary server id; both
            // are sent as strings with the device UID.
            mDiaryApi.remove_sharing(mConf.getAccountId(), mConf.getToken(), idServerDiary + "",
                    shareItem.getId_server_account() + "",
                    AppUtil.getUID(mContext), new ResponseListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                        }

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                doRequest(response);
                                helper.deleteShareItem(shareItem);
                            } catch (ApiException e) {
                                e.printStackTrace();
                            }
                            // The reply is logged whether or not the local row was deleted.
                            Log.e("remove permisson", " remove  " + response.toString());
                        }
                    });
        } catch (ApiException e) {
            e.printStackTrace();
        }
    }

    public void resetPassword(String email, final ResultListener listener) {
        try {
            checkNetwork();
            // No token is needed, so only connectivity is checked; the reply data is discarded.
            mDiaryApi.resetPassword(email, new ResponseListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    listener.fail(error);
                }

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        doRequest(response);
                        listener.success();
                    } catch (ApiException e1) {
                        e1.printStackTrace();
                        listener.fail(e1);
                    }
                }
            });
        } catch (ApiException e1) {
            e1.printStackTrace();
            listener.fail(e1);
        }

    }

    /**
     * Blocking send of the PIN reminder. Returns false without a request when offline or when
     * either argument is null or empty, and true only when the reply's code is 0.
     */
    public boolean sendForgetPin(String resTo, String pin) {
        boolean isSuccess = false;
        if (AppUtil.checkInternetConnection(mContext) && !TextUtils.isEmpty(resTo)
                && !TextUtils.isEmpty(pin)) {
            try {
                JSONObject result = mDiaryApi.sendForgetPINEmail(resTo, pin);
                // The code is read directly instead of through doRequest, so a non-zero code just
                // leaves the result false and no message is logged. Example: code 3 gives false.
                if (result.getInt("code") == 0) {
                    isSuccess = true;
                }
            } catch (VolleyError e) {
                Logging.e(e);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return isSuccess;
    }

    public void setAccountPremium(final String premium, final ResultListener listener) {
        try {
            checkNetwork();
            validdateToken();
            // The blocking setPremium call runs in the AsyncTask's background method, so success
            // and fail are called on that background thread. Only failed checks are reported on
            // the calling thread.
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        JSONObject payload = mDiaryApi.setPremium(mConf.getAccountId(),
                                mConf.getToken(), premium);
                        doRequest(payload);
                        if (listener != null) {
                            listener.success();
                        }

                        // The payload is logged only after the listener has run.
                        Logging.e("Set account premium response: %s", payload.toString());
                    } catch (VolleyError e) {
                        Logging.e("Error when set account premium: %s", e.getMessage());
                        if (listener != null) {
                            listener.fail(e);
                        }
                    } catch (ApiException e) {
                        Logging.e("Error when set account premium: %s", e.getMessage());
                        if (listener != null) {
                            listener.fail(e);
                        }
                    }
                    return null;
                }
            };
            task.execute();
        } catch (ApiException e) {
            if (listener != null) {
                listener.fail(e);
            }
        }
    }

    public void shareDiary(final DbHelper dbHeper, final Diary diary, final JSONArray listShare,
            final ArrayList<ShareItem> listItems, int typeShare, final ResultListener listener) {
        try {
            checkNetwork();
            validdateToken();
            // 1: share to Facebook users, 2: share by e-mail
            switch (typeShare) {
                // A typeShare other than 1 or 2 matches no case, so no request is sent and the
                // listener is never called.
                case 1:
                    // The recipients in listShare go to the diary addressed by its server id.
                    mDiaryApi.share_to_facebook_users(mConf.getAccountId(), mConf.getToken(),
                            diary.getServerId() + "",
                            listShare, new ResponseListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    error.printStackTrace();
                                    listener.fail(error);
                                }

                                @Override
                                public void onResponse(JSONObject response) {
                                    Log.e("shareDiary", response.toString());
                                    try {
                                        JSONObject data = doRequest(response);
                                        JSONArray array = data.getJSONArray("invitations");
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject object = array.getJSONObject(i);
                                            // Invitations are paired with listItems by position,
                                            // so listItems must be in the same order as the
                                            // reply's invitations and hold at least as many
                                            // entries. Example: the second invitation id is stored
                                            // on listItems.get(1).
                                            ShareItem shareItem = listItems.get(i);
                                            long idServer = object.getLong("invitation_id");
                                            shareItem.setId_server_share(idServer);
                                            Log.e("share Diary okie", "" + idServer);
                                            shareItem.setDiary_server_id(diary.getServerId());
                                            // An item with no local row (id below 0) is inserted
                                            // with share status 0; an item that has one is updated
                                            // with its new invitation id and diary server id.
                                            if (shareItem.getId() < 0) {
                                                shareItem.setStatusShare(0);
                                                dbHeper.insertShareItem(shareItem);
                                            } else {
                                                dbHeper.updateShareItem(shareItem);
                                            }
                                        }
                                        listener.success();
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                        listener.fail(e1);
                                    } catch (ApiException e1) {
                                        e1.printStackTrace();
                                        listener.fail(e1);
                                    }
                                }
                            });
                    break;
                case 2:
                    mDiaryApi.share_to_email(mConf.getAccountId(), mConf.getToken(),
                            diary.getServerId() + "",
                            listShare, new ResponseListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    error.printStackTrace();
                                    listener.fail(error);
                                }

                                @Override
                                public void onResponse(JSONObject response) {
                                    Log.e("shareDiary", response.toString());
                                    try {
                                        JSONObject data = doRequest(response);
                                        JSONArray array = data.getJSONArray("invitations");
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject object = array.getJSONObject(i);
                                            // Uses the same pairing by position and the same
                                            // insert-or-update rule as the other share type.
                                            ShareItem shareItem = listItems.get(i);
                                            long idServer = object.getLong("invitation_id");
                                            shareItem.setId_server_share(idServer);
                                            Log.e("share Diary okie", "" + idServer);
                                            shareItem.setDiary_server_id(diary.getServerId());
                                            if (shareItem.getId() < 0) {
                                                shareItem.setStatusShare(0);
                                                dbHeper.insertShareItem(shareItem);
                                            } else {
                                                dbHeper.updateShareItem(shareItem);
                                            }
                                        }

                                        listener.success();
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                        listener.fail(e1);
                                    } catch (ApiException e1) {
                                        e1.printStackTrace();
                                        listener.fail(e1);
                                    }
                                }
                            });
                    break;
            }
        } catch (ApiException e) {
            e.printStackTrace();
            listener.fail(e);
        }

    }

    public void shareUpdatePermissionAccountPendding(final DbHelper helper,
            Diary diary, ArrayList<ShareItem> listPermisson, final ResultListener listener) {
        try {
            checkNetwork();
            validdateToken();

            JSONArray array = new JSONArray();
            // Each pending invitation adds the JSON object it builds for a permission change, in
            // list order.
            for (int i = 0; i < listPermisson.size(); i++) {
                array.put(listPermisson.get(i).getJsonObjectChangePerMissionIntivition());
            }
            mDiaryApi.update_invitation_permission(mConf.getAccountId(), mConf.getToken(),
                    AppUtil.getUID(mContext), array, new ResponseListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            listener.fail(error);
                        }

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Nothing is written locally; the listener is only told the
                                // outcome.
                                doRequest(response);
                                listener.success();
                            } catch (ApiException e1) {
                                e1.printStackTrace();
                                listener.fail(e1);
                            }
                        }
                    });
        } catch (ApiException e) {
            e.printStackTrace();
            listener.fail(e);
        }

    }

    /**
     * listItems and isAddUpdate are not used.
     */
    public void shareUpdatePermissionDiary(final DbHelper helper,
            final Diary diary, JSONArray listPermisson, ArrayList<ShareItem> listItems,
            boolean isAddUpdate, final ResultListener listener) {
        try {
            checkNetwork();
            validdateToken();
            Log.e("update permisson", " update  " + listPermisson.length());
            // The permission array is sent as given for the diary's server id. Local share rows
            // are not changed on either outcome.
            mDiaryApi.update_share_permission(mConf.getAccountId(), mConf.getToken(),
                    AppUtil.getUID(mContext),
                    diary.getServerId() + "",
                    listPermisson, new ResponseListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            listener.fail(error);
                        }

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                doRequest(response);
                                listener.success();
                                Log.e("update permisson", " update  " + response.toString());
                            } catch (ApiException e1) {
                                e1.printStackTrace();
                                listener.fail(e1);
                                Log.e("update permisson fail", " update  fail" + response.toString());
                            }

                        }
                    });
        } catch (ApiException e) {
            e.printStackTrace();
            listener.fail(e);
        }
    }

    public void syncDiary(long diaryServerId, final DbHelper helper,
            final ResultListener listener) {
        try {
            checkNetwork();
            validdateToken();

            // The diary must already be stored under this server id, and its last sync time is
            // sent with the request.
            final Diary diary = helper.getDiaryByserverID(diaryServerId);
            if (diary != null) {
                mDiaryApi.sync(mConf.getAccountId(), mConf.getToken(),
                        String.valueOf(diary.getServerId()), diary.getLastSync(),
                        new ResponseListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                error.printStackTrace();
                                listener.fail(error);
                            }

                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    JSONObject data = doRequest(response);
                                    // With is_synced 1, the reply's diary and items are merged.
                                    // Any other value reports success without writing anything.
                                    int isSync = data.getInt("is_synced");
                                    if (isSync == 1) {
                                        JSONArray array = data.getJSONArray("items");
                                        JSONObject diaryObject = data.getJSONObject("diary");
                                        Diary diaryServer = toDiary(diaryObject);
                                        // Only the title and last sync time are taken from the
                                        // server copy; the other local fields stay.
                                        diary.setLastSync(diaryServer.getLastSync());
                                        diary.setTitle(diaryServer.getTitle());
                                        helper.updateDiary(diary);
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject object = array.getJSONObject(i);
                                            AccountManager accountMaster = AccountManager
                                                    .get(mContext);
                                            DiaryItem item = toDiaryItem(object, accountMaster);
                                            // Items are tied to this diary and merged by server id
                                            // within it, in the same way as getDiaryItems.
                                            item.setIdDiary(diary.getId());
                                            DiaryItem itemExist = helper
                                                    .getDiaryItemByServerIdAndDiaryId(
                                                            item.getServerId(),
                                                            diary.getId());
                                            if (itemExist != null) {
                                                item.setId(itemExist.getId());
                                                helper.updateDiaryItem(item);
                                            } else {
                                                helper.insertDiaryItem(item, diary.getId());
                                            }
                                        }
                                        // The server copy's share list replaces the stored one.
                                        helper.deleteShareItemDiaryServerID(diary.getServerId());
                                        for (ShareItem item : diaryServer.getListFreindShare()) {
                                            Log.e("diary share item", item.getName());
                                            helper.insertShareItem(item);
                                        }
                                    }

                                    Log.e("sync done", "sync done");
                                    listener.success();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    listener.fail(e);
                                } catch (ApiException e) {
                                    e.printStackTrace();
                                    listener.fail(e);
                                }
                            }
                        });
            } else {
                Log.e("ApiHelper", "cannot get diary to sync with diary server id = " + diaryServerId);
                // A server id with no local diary fails with a null cause, and no request is sent.
                listener.fail(null);

            }
        } catch (ApiException e) {
            e.printStackTrace();
            listener.fail(e);
        }
    }

    /**
     * Builds an unsaved Diary from a server diary object and caches the accounts of its users. id,
     * last_modified, created_time, last_sync, users and permission are required, so a missing one
     * throws JSONException; a context that fails to parse is only logged.
     */
    public Diary toDiary(JSONObject object) throws JSONException {
        Diary diary = new Diary(false);

        AccountManager accountMaster = AccountManager.get(mContext);
        diary.setServerId(object.getLong("id"));

        try {
            diary.convertJsontoContext(object.getString("context"));
        } catch (Throwable e) {
            Logging.e(e);
        }
        // Timestamps are read as decimal strings and stored unscaled; last_modified is written
        // straight to the field.
        diary.mLastModified = conventTimeToMilisecond(object.getString("last_modified"));
        diary.setTimeCreate(conventTimeToMilisecond(object.getString("created_time")));
        diary.setLastSync(conventTimeToMilisecond(object.getString("last_sync")));
        JSONArray array = object.getJSONArray("users");
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject objectUser = array.getJSONObject(i);
                // Each user becomes a share row for this diary if ShareItem reports its data as
                // ready, and an account cache entry if it has an account server id. One user may
                // give both, one or neither.
                ShareItem shareItem = new ShareItem(objectUser);
                shareItem.setDiary_server_id(diary.getServerId());
                if (shareItem.isData_ready())
                    diary.getListFreindShare().add(shareItem);

                AccountItem accountItem = new AccountItem(objectUser);
                if (!TextUtils.isEmpty(accountItem.getAccount_server_id())) {
                    accountMaster.addItem(accountItem);
                }
            }
        }

        diary.setPermmisson(object.getInt("permission"));
        return diary;
    }

    /**
     * Builds an unsaved DiaryItem from a server item object. id, title, content, content_visible,
     * the three timestamps, poster and the author id, name and avatar are required; context,
     * author_email, tags and uid are optional.
     */
    public DiaryItem toDiaryItem(JSONObject object, AccountManager accountMaster)
            throws JSONException {
        DiaryItem item = new DiaryItem();
        item.setServerId(object.getLong("id"));
        item.setTitle(object.getString("title"));
        item.setContent(object.getString("content"));
        item.setContent_visible(object.getString("content_visible"));
        item.setTimeEdit(conventTimeToMilisecond(object.getString("last_modified")));
        item.setTimeCreated(conventTimeToMilisecond(object.getString("created_time")));
        item.setTimeLastSync(conventTimeToMilisecond(object.getString("last_sync")));
        try {
            item.convertJsontoContext(object.getString("context"));
        } catch (Throwable e) {
            Logging.e(e);
        }

        item.setPoster(object.getString("poster"));
        item.setCreateBy(object.getString("author_id"));
        item.setCreateName(object.getString("author_name"));
        item.setCreateImagePath(object.getString("author_avatar"));
        // The author is added to the account cache only when the author id is not empty, with
        // name, avatar and the email if one is present.
        AccountItem createAccountItem = new AccountItem(item.getCreateBy());
        if (!TextUtils.isEmpty(item.getCreateBy())) {
            createAccountItem.setName(item.getCreateName());
            createAccountItem.setImage_url(item.getCreateImagePath());
            try {
                createAccountItem.setEmail(object.getString("author_email"));
            } catch (Throwable e) {
                // author_email is optional
            }
            accountMaster.addItem(createAccountItem);

        }
        // The diary id defaults to the present diary; getDiaryItems, syncDiary and getDiaryItem
        // overwrite it with the diary they know.
        item.setIdDiary(mConf.getDiaryPresent());

        if (object.has("tags")) {
            JSONArray arrayTag = object.getJSONArray("tags");
            ArrayList<Tags> listTags = new ArrayList<Tags>();
            if (arrayTag != null && arrayTag.length() > 0) {
                for (int k = 0; k < arrayTag.length(); k++) {
                    // Each entry is cast to JSONObject and becomes an unsaved Tags that carries
                    // only its keyword and server id.
                    Object tagJson = arrayTag.get(k);
                    if (tagJson != null) {
                        JSONObject t = (JSONObject) tagJson;
                        String key = t.getString("keyword");
                        long tagServerId = t.getLong("id");
                        Logging.e("Receive tag json: %s", tagJson.toString());
                        Tags tag = new Tags();
                        tag.setKey(key);
                        tag.setServerID(tagServerId);
                        listTags.add(tag);
                    }
                }
            }
            // An empty tags array still sets an empty list; without a tags key, the item's list
            // stays as constructed.
            item.setArrayListTags(listTags);
        }

        if (object.has("uid")) {
            String uid = object.getString("uid");
            // A JSON null reads back as the text null and is skipped, along with an empty value,
            // so the item keeps its default uuid.
            if (!TextUtils.isEmpty(uid) && !uid.equalsIgnoreCase("null")) {
                item.setUuid(uid);
            }
        }
        return item;
    }

    /**
     * Runs synchronously and pushes changed tags. Each tag's needSync is cleared to 0 only after
     * the server accepts the batch. Returns true when nothing needed updating or the push
     * succeeded.
     */
    public boolean updateTags(Diary diary, DbHelper db) {
        try {
            checkNetwork();
            validdateToken();
            // Only tags that need an update for this diary are sent, each as its server id and
            // keyword inside a tags array.
            List<Tags> tagList = db.getNeedUpdateTags(diary.getId());
            if (tagList == null || tagList.isEmpty()) {
                return true;
            }
            try {
                JSONArray tagArray = new JSONArray();
                for (int i = 0; i < tagList.size(); i++) {
                    Tags tag = tagList.get(i);
                    JSONObject tagJson = new JSONObject();
                    tagJson.put("id", tag.getServerID());
                    tagJson.put("keyword", tag.getKey());
                    tagArray.put(tagJson);
                }
                JSONObject tagArrayJson = new JSONObject();
                tagArrayJson.put("tags", tagArray);
                JSONObject result = mDiaryApi.update_tags(mConf.getAccountId(), mConf.getToken(),
                        String.valueOf(diary.getServerId()), tagArrayJson);
                // A non-zero code throws here before any flag is cleared; the outer catch logs it
                // and false is returned.
                doRequest(result);
                // After a code 0 reply, each tag that was sent is saved with needSync 0 under the
                // diary's local id.
                for (int i = 0; i < tagList.size(); i++) {
                    Tags tag = tagList.get(i);
                    tag.setNeedSync(0);
                    tag.put(mContext, diary.getId());
                }
                Logging.e("Update tag response: %s", result.toString());
                return true;
            } catch (VolleyError e) {
                Logging.e(e);
            } catch (JSONException e1) {
                Logging.e("Error parse tag json: %s", e1.getMessage());
            }
        } catch (ApiException e) {
            Logging.e("Error update tags: %s", e.getMessage());
        }
        return false;
    }

    /**
     * Blocking upload of one media file from its cache location with its MIME type. After a code 0
     * reply the media row is marked sync 1 and true is returned; otherwise false is returned and
     * the row is left unchanged.
     */
    public boolean uploadImage(DbHelper dbHelper, DiaryMedia dm) {
        try {
            checkNetwork();
            validdateToken();
            File file = dm.getCacheFile(mContext);
            Logging.e("uploadImage: %s %s", dm.mHash, file);
            doRequest(mDiaryApi.uploadFile(file, dm.mMimetype));
            dm.sync = 1;
            dbHelper.updateMediaData(dm);
            return true;
        } catch (VolleyError e) {
            Logging.e(e);
        } catch (ApiException e) {
            Logging.e(e);
        }
        return false;
    }

    /**
     * Asks whether the file is served, using a plain GET on the CDN assets path. Only HTTP 200
     * gives true; any other status or any thrown error gives false. No token or network check is
     * made.
     */
    public boolean verifyUploadedFile(String fileName) {
        HttpClient client = null;
        try {
            String url = DiaryApi.getCdnUrl() + "assets/" + fileName;
            client = new DefaultHttpClient();
            StatusLine statusLine = client.execute(new HttpGet(url))
                    .getStatusLine();

            Logging.e("verifyUploadedFile: %s", url);
            if (statusLine.getStatusCode() == 200) {
                Logging.e("   OK");
                return true;
            } else {
                Logging.e("   KO");
                return false;
            }
        } catch (Throwable e) {
            Logging.e(e);
        } finally {
            if (client != null) {
                // The connection manager is shut down whatever the outcome, which releases the
                // client's connections.
                client.getConnectionManager().shutdown();
            }
        }
        return false;
    }
}
