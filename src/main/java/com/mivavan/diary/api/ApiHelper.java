/*
 * Connects the app to the diary server through the DiaryApi client, and writes server results into
 * the local database through the DbHelper that callers pass in. Nearly every request method first
 * checks connectivity, and the account-scoped ones also check for a stored token, before building
 * the request from the account id and token held in Config. Each response is unwrapped by
 * doRequest, which returns the "data" object when "code" is 0 and throws ApiException otherwise.
 * Listener-based methods report through ResultListener.success or fail. The post and upload
 * methods wait for the response and return a boolean instead. The login methods store the token
 * and account id in Config, and every token-checked call depends on those values.
 */
package com.mivavan.diary.api;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;
import com.mivavan.diary.R;
import com.mivavan.diary.database.DbHelper;
import com.mivavan.diary.model.Diary;
import com.mivavan.diary.model.DiaryItem;
import com.mivavan.diary.model.DiaryMedia;
import com.mivavan.diary.model.ShareItem;
import com.mivavan.diary.service.ReminderReceiver;
import com.mivavan.diary.service.TaskService;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.util.DeviceUtil;
import com.mivavan.diary.util.Logging;
import com.mivavan.diaryapiclient.DiaryApi;
import com.mivavan.diaryapiclient.event.ResponseListener;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One process-wide instance shares a single DiaryApi client and Config. Calls made from different
 * screens therefore all see the same stored token and account id.
 */
public class ApiHelper {


    /**
     * Client used for every server call. Some of its methods take a ResponseListener and answer
     * later. Others return the response object directly and throw VolleyError.
     */
    private DiaryApi mDiaryApi;
    /**
     * Source of the token, account id, presented diary and notification setting. The login
     * callbacks write the token and account id here, and every later token-checked request reads
     * them.
     */
    Config mConf;

    /**
     * Context handed to the first get call. It is used for connectivity checks, string resources,
     * broadcasts, the device UID and the media cache files.
     */
    Context mContext;
    /**
     * Set once by get and then returned to every caller.
     */
    private static ApiHelper INSTANCE;

    /**
     * Private, so get is the only way to obtain an instance. Config and the DiaryApi client are
     * both resolved from the same context.
     */
    private ApiHelper(Context context) {
        mContext = context;
        mConf = Config.get(context);
        mDiaryApi = DiaryApi.getInstance(context);
    }

    /**
     * @param object should contain "code" (error code) and "data" which is the remain data
     * @return data if request success
     * @throws ApiException
     */
    final JSONObject doRequest(JSONObject object) throws ApiException {
        // For example, {"code":0,"data":{"id":7}} returns {"id":7}, while
        // {"code":3,"data":{"message":"x"}} throws ApiException(3, "x"). A missing "code" or
        // "data" key, or a non-zero code without a "message", lands in the JSONException branch
        // instead.
        try {
            int errorCode = object.getInt("code");
            JSONObject data = object.getJSONObject("data");
            // The code is checked before anything is returned. Callers can therefore treat any
            // object they get back as a successful response.
            if (errorCode != 0) {
                String message = "";
                Log.e("doRequest fail", data.getString("message") + " and " + errorCode);
                message = data.getString("message");

                throw new ApiException(errorCode, message);
            }
            if (data == null) {
                data = new JSONObject();
            }
            return data;
        } catch (JSONException e) {
            e.printStackTrace();
            // Malformed envelopes become error code 1101 with the parser's message. Listeners see
            // an ApiException in both failure cases and can tell them apart only by the code.
            throw new ApiException(1101, e.getMessage());
        }
    }

    /**
     * Throws 1103 with the localized no-connection text when DeviceUtil reports no connection.
     * Most request methods call it first, so an offline device fails before any request is queued.
     */
    private void checkNetwork() throws ApiException {
        if (!DeviceUtil.checkInternetConnection(mContext)) {
            throw new ApiException(1103, mContext.getString(R.string.no_internet_connection));
        }
    }

    /**
     * Throws 1102 when the stored token is null or empty, which is the state before any login has
     * stored one. Most account-scoped methods call it after checkNetwork, so an offline device
     * gets 1103 first.
     */
    private void validdateToken() throws ApiException {
        if (TextUtils.isEmpty(mConf.getToken())) {
            throw new ApiException(1102, "Auth request");
        }

    }

    /**
     * The context from the first call is kept in the instance for as long as the static field
     * holds it. Contexts passed on later calls are ignored.
     */
    public static ApiHelper get(Context context) {
        if (INSTANCE == null) {
            synchronized (ApiHelper.class) {
                INSTANCE = new ApiHelper(context);
            }
        }

        return INSTANCE;
    }

    /**
     * Needs no token. A connectivity failure goes to listener.fail right away, and the method
     * returns without sending anything. On a response only the envelope code matters, and the data
     * object is discarded.
     */
    public void activeAccount(String email, String code, final ResultListener listener) {
        try {
            checkNetwork();
        } catch (ApiException e) {
            e.printStackTrace();
            listener.fail(e);
            return;
        }
        mDiaryApi.activeEmailAccount(email, code, new ResponseListener() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    doRequest(response);
                    listener.success();
                } catch (ApiException e) {
                    e.printStackTrace();
                    listener.fail(e);
                }

            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Depending on where a failure happens, fail receives an ApiException, a
                // JSONException or a VolleyError. A listener that inspects the error must check
                // its type.
                listener.fail(error);

            }
        });
    }

    /**
     * check on Diary Server account is exist .
     *
     * @param email
     * @param password
     * @param listener
     */
    public void loginAccount(final String email, String password, String gcm_id, String app_version, final ResultListener listener) {
        // Needs no token, because this call is what produces one. A connectivity failure is
        // reported to the listener and nothing is sent.
        try {
            checkNetwork();
        } catch (ApiException e) {
            e.printStackTrace();
            listener.fail(e);
            return;
        }

        // Sends the email, the password, DeviceUtil's UID for this device, the push id and the
        // device name. The login result arrives asynchronously in the callback below.
        mDiaryApi.loginEmailAccount(email, password, DeviceUtil.getUID(mContext), gcm_id,
                DeviceUtil.getDeviceName2(), new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Read the response from the request, we expect the data after the code
                            JSONObject data = doRequest(response);
                            // "access_token" and "id" are both required. A missing key throws
                            // JSONException, which is reported to fail, and Config is left
                            // unchanged.
                            String accessToken = (String) data.get("access_token");
                            // The numeric id is stored as its decimal string, so 42 becomes "42".
                            // Every later request sends this string as the account id.
                            String id = data.getLong("id") + "";
                            //save it
                            mConf.setToken(accessToken);
                            // Token, account id, login email and display name are all written
                            // before success. A listener that reacts to success therefore sees a
                            // logged-in Config. The email serves as both the login and the display
                            // name.
                            mConf.setAccountId(id);
                            mConf.setAccountLogin(email);
                            mConf.setNameAccount(email);
                            listener.success();
                        } catch (ApiException e) {
                            e.printStackTrace();
                            listener.fail(e);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.fail(e);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        listener.fail(error);
                    }
                });
    }

    /**
     * Follows the same flow as loginAccount, except that only the token and account id are stored.
     * The login email and account name in Config keep their previous values.
     */
    public void loginFacebookAccount(String fbToken, String emailFb, String accessToken, String idFb, String playerId, String firstName, String lastName,
                                     String gcm_id, final ResultListener listener) {
        try {
            checkNetwork();
        } catch (ApiException e) {
            e.printStackTrace();
            listener.fail(e);
            return;
        }

        mDiaryApi.loginFaceBookAccount(fbToken, emailFb, accessToken, idFb, playerId, firstName, lastName, gcm_id, new ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The envelope is unwrapped before any field is read. An error code or a
                    // missing key leaves the stored token and id untouched.
                    JSONObject data = doRequest(response);
                    String tokenLogin = (String) data.get("access_token");
                    String id = data.getLong("id") + "";
                    //save it
                    mConf.setToken(tokenLogin);
                    mConf.setAccountId(id);
                    listener.success();

                } catch (ApiException e) {
                    e.printStackTrace();
                    listener.fail(e);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.fail(e);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                listener.fail(error);
            }
        });

    }

    /**
     * Follows the same flow as loginFacebookAccount: a connectivity check, then the request, then
     * the token and id are stored. All the arguments, including app_version, are forwarded to the
     * client unchanged.
     */
    public void loginGoogleAccount(String idTokenGG, String email, String accessToken, String idGG, String playerId, String firstName, String lastName,
                                   String app_version, final ResultListener listener) {
        try {
            checkNetwork();
        } catch (ApiException e) {
            e.printStackTrace();
            listener.fail(e);
            return;
        }

        mDiaryApi.loginGoogleAccount(idTokenGG, email, accessToken, idGG, playerId, firstName, lastName, app_version, new ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Only "access_token" and "id" are read from the data. On success they replace
                    // any previously stored token and account id.
                    JSONObject data = doRequest(response);
                    String tokenLogin = (String) data.get("access_token");
                    String id = data.getLong("id") + "";
                    //save it
                    mConf.setToken(tokenLogin);
                    mConf.setAccountId(id);
                    listener.success();

                } catch (ApiException e) {
                    e.printStackTrace();
                    listener.fail(e);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.fail(e);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                listener.fail(error);
            }
        });

    }

    /**
     * Server timestamps arrive as decimal strings and are parsed without any unit conversion, so
     * "1500000000000" becomes 1500000000000L. Non-numeric or empty text throws
     * NumberFormatException rather than JSONException.
     */
    long conventTimeToMilisecond(String lastSync) {
        return Long.parseLong(lastSync);
    }

    /**
     * Builds an unsaved Diary from a server diary object. "id", "last_modified", "created_time",
     * "last_sync", "users" and "permission" must all be present, or a JSONException is thrown.
     * Parsing of "context" cannot abort the conversion.
     */
    public Diary toDiary(JSONObject detailDiary) throws JSONException {
        Diary d = new Diary(false);

        d.setServerId(detailDiary.getLong("id"));
        // context
        try {
            // Any Throwable from context parsing, including a missing key, is logged and
            // swallowed. The Diary is still returned with its other fields set.
            d.convertJsontoContext(detailDiary.getString("context"));
        } catch (Throwable e) {
            Logging.e(e);
        }
        // last_modified is written straight to the field, while the created and last-sync times go
        // through setters. All three use the same string-to-long parse.
        d.mLastModified = conventTimeToMilisecond(detailDiary.getString("last_modified"));
        //created time
        d.setTimeCreate(conventTimeToMilisecond(detailDiary.getString("created_time")));

        //last sync
        d.setLastSync(conventTimeToMilisecond(detailDiary.getString("last_sync")));

        // Each entry of "users" becomes a ShareItem that is tagged with this diary's server id.
        // That is why setServerId must run before this loop. Only items whose isData_ready returns
        // true are added to the diary's share list.
        JSONArray users = detailDiary.getJSONArray("users");
        if (users != null && users.length() > 0) {
            for (int j = 0; j < users.length(); j++) {
                JSONObject shareItem = users.getJSONObject(j);
                ShareItem item = new ShareItem(shareItem);
                item.setDiary_server_id(d.getServerId());
                if (item.isData_ready()) {
                    d.getListFreindShare().add(item);
                }

            }
        }
        //permission
        d.setPermmisson(detailDiary.getInt("permission"));
        return d;
    }

    /**
     * Converts one server item object into an unsaved DiaryItem. Every key read here, apart from
     * "context", must be present or JSONException is thrown. The local id and diary id are not set
     * here, and callers fill them in.
     */
    public DiaryItem toDiaryItem(JSONObject detailItem) throws JSONException {
        DiaryItem item = new DiaryItem();

        //server id
        item.setServerId(detailItem.getLong("id"));
        //title
        item.setTitle(detailItem.getString("title"));
        // content
        item.setContent(detailItem.getString("content"));

        // content_visible is copied as a string, separately from the full content.
        item.setContent_visible(detailItem.getString("content_visible"));

        //create time
        long lastModify = conventTimeToMilisecond(detailItem.getString("last_modified"));
        // The server's last_modified value becomes the item's edit time.
        item.setTimeEdit(lastModify);
        item.setTimeCreated(conventTimeToMilisecond(detailItem.getString("created_time")));

        // last sync
        item.setTimeLastSync(conventTimeToMilisecond(detailItem.getString("last_sync")));
        // Convert json to context
        try {
            item.convertJsontoContext(detailItem.getString("context"));
        } catch (Throwable e) {
            Logging.e(e);
        }
        // The poster and the three author fields are plain strings. getCreateBy later compares the
        // author id with the account id to decide whether to show a new-item notification.
        item.setPoster(detailItem.getString("poster"));

        item.setCreateBy(detailItem.getString("author_id"));
        item.setCreateName(detailItem.getString("author_name"));
        item.setCreateImagePath(detailItem.getString("author_avatar"));

        return item;
    }


    public void regiterDivce(String id) {
        try {
            checkNetwork();
            validdateToken();
            // This client call returns its response directly, so the result is available before
            // the next line runs. Nothing is reported back to the caller: every failure, whether
            // network, token, transport or envelope, is only logged.
            JSONObject result = mDiaryApi.register_device(mConf.getAccountId(), mConf.getToken(),
                    DeviceUtil.getUID(mContext), id, DeviceUtil.getDeviceName2());
            doRequest(result);
            // The push id is saved only after the server accepts it. Any failure leaves the
            // previously stored id in Config.
            mConf.setGCMId(id);
        } catch (ApiException e) {
            Logging.e(e);
        } catch (VolleyError error) {
            Logging.e(error);
        }
    }


    /**
     * create an account for diary server .
     *
     * @param email
     * @param password
     * @param listener
     */
    public void registerAccount(String email, String password, final ResultListener listener) {
        try {
            // Creating an account needs no token, only a connection.
            checkNetwork();
        } catch (ApiException e) {
            e.printStackTrace();
            listener.fail(e);
            return;
        }

        // The login email is stored before the request is sent, so Config keeps it even if
        // creation fails. The email is also passed again as the client's third argument.
        mConf.setAccountLogin(email);
        mDiaryApi.createEmailAccount(email, password, email, new ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Only the envelope code is checked. No token is stored here, so a successful
                    // registration still needs a separate login before any token-checked call.
                    doRequest(response);
                    listener.success();
                } catch (ApiException e) {
                    e.printStackTrace();
                    listener.fail(e);
                }

            }

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                listener.fail(error);
            }
        });
    }

    public void deleteDiary(final Diary diary, final DbHelper helper) throws ApiException {
        // Connectivity and token failures are thrown to the caller right away. The server result
        // is handled only in the callback below, and this method takes no listener.
        checkNetwork();
        validdateToken();
        Log.e("check data", " data - " + mConf.getAccountId() + " and " + diary.getServerId());
        // The server id is sent as a decimal string, along with the account id, token and device
        // UID.
        mDiaryApi.deleteDiary(mConf.getAccountId(), mConf.getToken(), DeviceUtil.getUID(mContext), diary.getServerId() + "", new ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    doRequest(response);
                    // The local diary row is removed only after the server confirms the delete.
                    // Any server or transport failure leaves the row in place.
                    helper.deleteDiary(diary);
                } catch (ApiException e) {
                    e.printStackTrace();
                    if (e.getErrorCode() == 5) {
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
    }

    /**
     * get all diary of this user
     *
     * @param helper
     * @param listener
     */
    public void getDiarys(final DbHelper helper, final ResultListener listener) {
        // Logs the account id before any check runs, so this line executes even when offline.
        Log.e("getDiary ", mConf.getAccountId());
        // A connectivity or token failure is passed to the listener by the catch at the end of
        // this method. In that case the request is never sent.
        try {
            checkNetwork();
            validdateToken();
            mDiaryApi.getDiaryList(mConf.getAccountId(), mConf.getToken(), new ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Local diaries that have no items are removed before the response is
                        // examined. This cleanup runs even when the response carries an error
                        // code, because doRequest comes afterwards.
                        ArrayList<Diary> listAllInDatabase = helper.getAllDiaryEmpty();
                        Log.e("delete diary empty", "" + listAllInDatabase.size());
                        for (Diary d : listAllInDatabase) {
                            if (d.getArrayListDiaryItem().size() == 0) {
                                helper.deleteDiary(d);

                                // -1L marks that no diary is presented. The reset prevents Config
                                // from pointing at a row that was just deleted.
                                if (mConf.getDiaryPresent() == d.getId()) {
                                    mConf.setDiaryPresent(-1L);
                                }

                                Log.e("delete diary empty", "" + d.getTitle());
                            }
                        }
                        Log.e("getDiarys", response.toString());
                        // The envelope is checked only after the local cleanup. The server list
                        // must contain a "diaries" array.
                        JSONObject data = doRequest(response);

                        JSONArray listdiary = data.getJSONArray("diaries");
                        int sizeDiary = listdiary.length();

                        if (listdiary != null) {
                            if (sizeDiary > 0) {
                                for (int i = 0; i < listdiary.length(); i++) {
                                    JSONObject detaiDiary = listdiary.getJSONObject(i);
                                    // Each server diary is matched to a local row by its server
                                    // id. A new one is inserted and takes the returned id as its
                                    // local id. An existing one is updated under its current local
                                    // id.
                                    Diary d = toDiary(detaiDiary);

                                    Diary dh = helper.getDiaryByserverID(d.getServerId());
                                    if (dh == null) {
                                        //set have new diary for check popup
                                        mConf.setNewDiary(sizeDiary > 1);
                                        // insert to database
                                        d.setId(helper.insertDiary(d));

                                    } else {
                                        // update database
                                        d.setId(dh.getId());
                                        helper.updateDiary(d);
                                    }

                                    // The stored share list for the diary is replaced as a whole.
                                    // Rows are deleted by server id and then every ShareItem that
                                    // toDiary kept is inserted.
                                    helper.deleteShareItemDiaryServerID(d.getServerId());
                                    for (ShareItem item : d.getListFreindShare()) {
                                        Log.e("diary share item", item.getName());
                                        helper.insertShareItem(item);
                                    }
                                }

                            }
                        }
                        // Reached whether the list is empty or not, once every diary has been
                        // written.
                        listener.success();

                    } catch (JSONException e) {
                        e.printStackTrace();

                        listener.fail(e);
                    } catch (ApiException e) {
                        e.printStackTrace();
                        listener.fail(e);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    listener.fail(error);

                }
            });
        } catch (
                ApiException e
                )

        {
            // This catches connectivity and token failures only. Failures inside the callback are
            // reported from there.
            e.printStackTrace();
            listener.fail(e);
            return;
        }

    }

    /**
     * fetch one diary from diary server and save it in the database
     *
     * @param diaryServerId
     * @param diaryIdLocal  local id of the diary, -1 if it is not in the database yet
     * @param helper
     * @param listener      may be null
     */
    public void getDiary(long diaryServerId, final long diaryIdLocal, final DbHelper helper, final ResultListener listener) {
        try {
            checkNetwork();
            validdateToken();
            Log.e("getDiary", "sync diary ");
            // Fetches a single diary by its server id. The local id captured by the callback
            // decides between insert and update.
            mDiaryApi.getDiary(mConf.getAccountId(), mConf.getToken(), "" + diaryServerId, new ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // The data must wrap the diary under "diary". A missing key or an error
                        // code reaches fail and writes nothing.
                        JSONObject detailDiary = doRequest(response).getJSONObject("diary");
                        Diary d = toDiary(detailDiary);
                        // -1L means the diary is not stored locally. The insert path always sets
                        // the new-diary flag, unlike getDiarys, which uses the list size.
                        if (diaryIdLocal == -1L) {
                            // insert to database
                            helper.insertDiary(d);
                            //set have new diary for check popup
                            mConf.setNewDiary(true);
                            // In both branches, the share rows for this server id are deleted and
                            // then reinserted from the fresh response.
                            helper.deleteShareItemDiaryServerID(d.getServerId());
                            for (ShareItem item : d.getListFreindShare()) {
                                Log.e("diary share item", item.getName());
                                helper.insertShareItem(item);
                            }
                        } else {
                            // update database
                            d.setId(diaryIdLocal);
                            helper.updateDiary(d);
                            helper.deleteShareItemDiaryServerID(d.getServerId());
                            for (ShareItem item : d.getListFreindShare()) {
                                helper.insertShareItem(item);
                            }
                        }
                        // The broadcast is sent only after all database writes, so receivers that
                        // reload read the new rows.
                        mContext.sendBroadcast(new Intent("listerner_change_diary"));
                        // The listener may be null, so every callback path checks it before
                        // reporting.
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

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (listener != null) {
                        listener.fail(error);
                    }
                }
            });
        } catch (ApiException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.fail(e);
            }
        }
    }

    /**
     * post a diary of this login account to diary server
     *
     * @return true if post diary ok .
     */
    public boolean postDiarys(Diary diary, final DbHelper helper) {
        // This method waits for each server response and returns a boolean. It is true only when
        // the server accepted the request and the local row was updated. Connectivity, token,
        // transport, parse and envelope failures all end in false.
        try {
            checkNetwork();
            validdateToken();
            // A server id of 0 or less means the diary does not exist on the server yet, so it is
            // created. Otherwise the existing server diary is edited.
            if (diary.getServerId() <= 0) {
                try {

                    // Sends the context JSON, last-modified time and creation time, and unwraps
                    // the envelope inline. An error code there is caught by the outer catch and
                    // yields false.
                    JSONObject jsonServerInfo = doRequest(mDiaryApi.createDiary(mConf.getAccountId(), mConf.getToken(), DeviceUtil.getUID(mContext), diary.convertContextToJson(), diary.getLastModified(), diary.getTimeCreate()));

                    long serverId = jsonServerInfo.getLong("id");
                    diary.setServerId(serverId);
                    // The new server id is stored locally before the items are posted, so the next
                    // call takes the edit branch. TaskService.postDiaryItems runs only after this
                    // write.
                    helper.updateDiary(diary);

                    //post all element in list DiaryItem
                    TaskService.postDiaryItems(mContext);

                    // check diary present show to list diary item
                    if (mConf.getDiaryPresent() == diary.getId()) {
                        // Broadcasts only when the diary just created is the one currently
                        // presented.
                        mContext.sendBroadcast(new Intent("listerner_change_diary"));
                    }

                    return true;
                } catch (JSONException e) {
                    Logging.e(e);
                    return false;
                } catch (VolleyError e) {
                    Logging.e(e);
                }
            } else {
                // update diary
                try {
                    // The edit response is parsed with toDiary, so it must carry every field
                    // toDiary requires. Only its last_sync value is used afterwards.
                    JSONObject json = mDiaryApi.editDiary(mConf.getAccountId(), mConf.getToken(), DeviceUtil.getUID(mContext), diary.getServerId() + "", diary.convertContextToJson(), diary.getLastModified());
                    Diary editDiary = toDiary(doRequest(json));

                    long lastSync = editDiary.getLastSync();
                    // The last-sync time is copied and the need-update flag cleared before the row
                    // is saved. If parsing fails, the flag keeps its previous value.
                    diary.setLastSync(lastSync);
                    //set need update to 0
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

        // Reached after a VolleyError on create, or after any failure on edit or in the checks.
        return false;

    }

    /**
     * getAll DiaryItem in diary
     *
     * @param diary
     * @param helper
     * @param listener
     */
    public void getDiaryItems(final Diary diary, final DbHelper helper, final ResultListener listener) {

        try {
            checkNetwork();
            validdateToken();
            // Requests the next page of items using the cursor stored on the diary. The diary
            // server id is sent as a string.
            mDiaryApi.get_diary_items(mConf.getAccountId(), mConf.getToken(), "" + diary.getServerId(), diary.getCursor(), new ResponseListener() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        JSONObject data = doRequest(response);
                        // "more" is required. A new cursor is read and stored only when more is
                        // true, so the last page leaves the previous cursor in place.
                        boolean hasMore = data.getBoolean("more");
                        if (hasMore) {
                            String cursor = data.getString("cursor");
                            diary.setCursor(cursor);
                        }
                        //update hasData
                        diary.setHasData(hasMore ? 1 : 0);
                        // The cursor and the hasData value (1 for more pages, 0 otherwise) are
                        // saved before the items are parsed. A later item failure still reports
                        // fail, but these two values stay saved.
                        helper.updateDiary(diary);
                        JSONArray items = data.getJSONArray("items");


                        for (int i = 0; i < items.length(); i++) {
                            Log.e("listDiaryitem", items.length() + " items");
                            JSONObject detailItem = items.getJSONObject(i);

                            // Each item is tied to this diary's local id. It is matched by server
                            // id together with diary id, then updated under its existing local id
                            // or inserted.
                            DiaryItem item = toDiaryItem(detailItem);
                            item.setIdDiary(diary.getId());

                            // check DiariItem is exist in database  if not => insert
                            DiaryItem dh = helper.getDiaryItemByServerIdAndDiaryId(item.getServerId(), diary.getId());
                            if (dh != null) {
                                item.setId(dh.getId());
                                helper.updateDiaryItem(item);

                            } else {
                                helper.insertDiaryItem(item, diary.getId());

                            }
                        }
                        Log.e("getData done", "getData done");
                        listener.success();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.fail(e);
                    } catch (ApiException e) {
                        e.printStackTrace();
                        listener.fail(e);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    listener.fail(error);
                }
            });

        } catch (ApiException e) {
            e.printStackTrace();
            listener.fail(e);
        }
    }

    /**
     * fetch one DiaryItem from diary server and update it in the database
     *
     * @param diaryItem
     * @param helper
     * @param listener
     * @param addNew    show a new item notification when the item was written by another account
     */
    public void getDiaryItem(final DiaryItem diaryItem, final DbHelper helper, final ResultListener listener, final boolean addNew) throws ApiException {
        // Unlike getDiaryItems, connectivity and token failures are thrown to the caller rather
        // than passed to the listener. The listener must be non-null here.
        checkNetwork();
        validdateToken();
        // Identifies the item by the server id of its diary plus its own server id, both sent as
        // strings.
        mDiaryApi.get_diary_item(mConf.getAccountId(), mConf.getToken(), "" + diaryItem.getIdserverDiary(),
                "" + diaryItem.getServerId(), new ResponseListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.fail(error);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.e("post notification", response.toString());
                            // The data must wrap the item under "item".
                            JSONObject detailItem = doRequest(response).getJSONObject("item");
                            DiaryItem item = toDiaryItem(detailItem);
                            // The local id and server id are copied from the argument, so the
                            // update targets the row the caller already holds.
                            item.setId(diaryItem.getId());
                            item.setServerId(diaryItem.getServerId());
                            helper.updateDiaryItem(item);
                            // success is sent before the notification check; a JSONException
                            // before this point is reported to the listener as a failure.
                            listener.success();
                            // A notification is scheduled only when the new-item setting is on,
                            // addNew is true, and the author id string differs from the stored
                            // account id string.
                            if (mConf.hasNotifyCreateNewItem() && !item.getCreateBy().equals(mConf.getAccountId())
                                    && addNew) {
                                // Passes the item's local id as the alarm action's payload.
                                ReminderReceiver.startAlarmAction(mContext, "action_show_new_item", diaryItem.getId());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.fail(e);
                        } catch (ApiException e) {
                            listener.fail(e);
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * create or update a DiaryItem on diary server
     *
     * @param itemNew
     * @param helper
     * @return
     */
    public boolean postOrUpdateDiaryItem(DiaryItem itemNew, final DbHelper helper) {
        // Works like postDiarys: it waits for each response and returns true only after both the
        // server write and the local update succeed. A server id of 0 or less means the item is
        // created; otherwise it is edited.
        DiaryItem item = itemNew;
        try {
            checkNetwork();
            validdateToken();

            if (item.getServerId() <= 0) {
                /**
                 * create New DiaryItem
                 */
                try {
                    // The create request sends the context JSON as a string, along with the
                    // content, creation and edit times, visibility, asset list and poster. Items
                    // are addressed by their diary's server id.
                    JSONObject jsonCreateItem = mDiaryApi.create_diary_item(mConf.getAccountId(), mConf.getToken(),
                            DeviceUtil.getUID(mContext), "" + item.getIdserverDiary(), item.getTitle(),
                            item.convertContextToJson().toString(), item.getContent(),
                            item.getTimeCreated(), item.getTimeEdit(), item.getContent_visible(),
                            item.getListAssetPost(), item.getPoster());

                    JSONObject data = doRequest(jsonCreateItem);


                    // Only the new server id is read from the response and saved. Saving it sends
                    // later calls to the edit branch.
                    item.setServerId(data.getLong("id"));
                    //update DiaryItem
                    helper.updateDiaryItem(item);

                    Log.e("post Diarys", "postdiarys: success - " + item.getTitle() + " and post media if not");

                    return true;


                } catch (VolleyError e) {
                    Logging.e(e);
                } catch (JSONException e) {
                    Logging.e(e);
                } catch (ApiException e) {
                    Logging.e(e);
                }


            } else {
                /**
                 * update an DiaryItem
                 * post to diary item
                 */
                try {
                    // The edit request sends the context JSON object itself, the same content
                    // fields and the item's server id. Its data must contain a "last_sync" value.
                    JSONObject json = mDiaryApi.edit_diary_item(mConf.getAccountId(), mConf.getToken(),
                            DeviceUtil.getUID(mContext), "" + item.getIdserverDiary(), "" + item.getServerId(), item.getTitle(),
                            item.convertContextToJson(), item.getContent(), item.getTimeEdit(),
                            item.getTimeCreated(), item.getContent_visible(), item.getListAssetPost(), item.getPoster());
                    JSONObject data = doRequest(json);

                    /**
                     * update DiaryItem success
                     */
                    long lastSync = conventTimeToMilisecond(data.getString("last_sync"));
                    // The sync time is stored and the need-sync flag cleared, then the row is
                    // saved. Any earlier failure leaves the row unchanged and returns false.
                    item.setTimeLastSync(lastSync);
                    //set need update to 0
                    item.setNeedSync(0);
                    //update diary item
                    helper.updateDiaryItem(item);

                    Log.e("post setting Diaryitems", "postdiaryitem: success - " + item.getTitle());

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

        // Reached for every failure path in both branches.
        return false;

    }

    public void deleteDiaryItem(DiaryItem item, final DbHelper helper) throws ApiException {
        checkNetwork();
        validdateToken();
        // A final alias, so the response callback can read the item's local id.
        final DiaryItem itemded = item;
        // Sends the diary server id, the item server id and the device UID. The local row is
        // deleted only after the server confirms.
        mDiaryApi.delete_diary_item(mConf.getAccountId(), mConf.getToken(), "" + item.getIdserverDiary(), "" + item.getServerId(),
                DeviceUtil.getUID(mContext), new ResponseListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            doRequest(response);
                            helper.deleteOneDiaryItem(itemded.getId());
                        } catch (ApiException e) {
                            e.printStackTrace();
                            if (e.getErrorCode() == 5) {
                            }
                        }
                    }
                });

    }

    /**
     * Waits for the upload response and returns true only when the envelope reports success. In
     * that case the asset's sync value is set to 1 and saved through dbHelper.
     */
    public boolean uploadImage(DbHelper dbHelper, DiaryMedia asset) {
        try {
            checkNetwork();
            validdateToken();

            // The file uploaded is the asset's local cache file, sent with the asset's stored mime
            // type.
            File cache = asset.getCacheFile(mContext);
            Logging.e("uploadImage: %s %s", asset.mHash, cache);

            JSONObject result = mDiaryApi.uploadFile(cache, asset.mMimetype);
            doRequest(result);
            // Set only after doRequest succeeds, so a failed upload leaves sync and the stored row
            // unchanged.
            asset.sync = 1;
            dbHelper.updateMediaData(asset);

            return true;

        } catch (VolleyError error) {
            Logging.e(error);
        } catch (ApiException e) {
            Logging.e(e);
        }

        return false;
    }

    /**
     * @param diary
     * @param listEmail
     * @param listener
     */
    public void shareDiary(final DbHelper helper, final Diary diary, JSONArray listEmail, final ArrayList<ShareItem> listShare, int type, final ResultListener listener) {
        // A connectivity or token failure goes to the listener and the method returns before any
        // request is sent.
        try {
            checkNetwork();
            validdateToken();
        } catch (ApiException e) {
            e.printStackTrace();
            listener.fail(e);
            return;
        }

        // Type 1 shares with Facebook users and type 2 by email. Any other value sends nothing and
        // never calls the listener.
        switch (type) {
            case 1:
                mDiaryApi.share_to_facebook_users(mConf.getAccountId(), mConf.getToken(), "" + diary.getServerId(), listEmail, new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("shareDiary", response.toString());
                        try {
                            JSONObject data = doRequest(response);
                            // Invitations are matched to listShare by position: the i-th
                            // invitation id goes to the i-th ShareItem. listShare must therefore
                            // follow the order of listEmail and have at least as many entries as
                            // the returned array.
                            JSONArray listJsonShare = data.getJSONArray("invitations");
                            for (int i = 0; i < listJsonShare.length(); i++) {
                                JSONObject jsonShare = listJsonShare.getJSONObject(i);
                                final ShareItem shareItem = listShare.get(i);
                                long id_invitation_share = jsonShare.getLong("invitation_id");
                                shareItem.setId_server_share(id_invitation_share);
                                Log.e("share Diary okie", id_invitation_share + "");
                                shareItem.setDiary_server_id(diary.getServerId());
                                // A negative local id means the ShareItem is not stored yet. It is
                                // inserted with status 0; otherwise the existing row is updated
                                // with the invitation id.
                                if (shareItem.getId() < 0) {
                                    shareItem.setStatusShare(0);
                                    helper.insertShareItem(shareItem);
                                } else {
                                    helper.updateShareItem(shareItem);
                                }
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

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        listener.fail(error);
                    }
                });
                break;

            case 2:
                // Same handling as the type 1 case, but the request is sent through the email
                // sharing endpoint.
                mDiaryApi.share_to_email(mConf.getAccountId(), mConf.getToken(), "" + diary.getServerId(), listEmail, new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("shareDiary", response.toString());
                        try {
                            JSONObject data = doRequest(response);
                            JSONArray listJsonShare = data.getJSONArray("invitations");
                            for (int i = 0; i < listJsonShare.length(); i++) {
                                JSONObject jsonShare = listJsonShare.getJSONObject(i);
                                final ShareItem shareItem = listShare.get(i);
                                long id_invitation_share = jsonShare.getLong("invitation_id");
                                shareItem.setId_server_share(id_invitation_share);
                                Log.e("share Diary okie", id_invitation_share + "");
                                shareItem.setDiary_server_id(diary.getServerId());
                                if (shareItem.getId() < 0) {
                                    shareItem.setStatusShare(0);
                                    helper.insertShareItem(shareItem);
                                } else {
                                    helper.updateShareItem(shareItem);
                                }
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

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        listener.fail(error);
                    }
                });
                break;
        }
    }


    public void accept_invitation_code(final String code, final DbHelper helper, final ResultListener listener) {
        try {
            checkNetwork();
            validdateToken();
        } catch (ApiException e) {
            e.printStackTrace();
            listener.fail(e);
            return;
        }


        // Sends the account id, token, device UID and invitation code. The response describes the
        // diary that was joined.
        mDiaryApi.accept_invitation_code(mConf.getAccountId(), mConf.getToken(), DeviceUtil.getUID(mContext), code, new ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("accept_invitation_code", response.toString());
                try {
                    JSONObject data = doRequest(response);
                    // Unlike getDiary, the data object itself is the diary, not wrapped under a
                    // "diary" key.
                    Diary d = toDiary(data);

                    // Matched by server id. Only the insert path sets the new-diary flag and
                    // broadcasts the change; an existing diary is updated quietly under its local
                    // id.
                    Diary dh = helper.getDiaryByserverID(d.getServerId());
                    //add diary vao database
                    if (dh == null) {
                        // insert to database
                        helper.insertDiary(d);
                        //set have new diary for check popup
                        mConf.setNewDiary(true);

                        // send broadcast update list Adapter
                        mContext.sendBroadcast(new Intent("listerner_change_diary"));


                    } else {
                        // update database
                        d.setId(dh.getId());
                        helper.updateDiary(d);
                    }

                    //update share item of this diary
                    helper.deleteShareItemDiaryServerID(d.getServerId());
                    // The diary's stored share rows were just deleted by server id, and these
                    // inserts rebuild them from the response.
                    for (ShareItem item : d.getListFreindShare()) {
                        Log.e("diary share item", item.getName());
                        helper.insertShareItem(item);
                    }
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

            @Override
            public void onErrorResponse(VolleyError error) {
                listener.fail(error);
            }
        });
    }


    public void reject_invitation_code(final String code, final ResultListener listener) {
        try {
            checkNetwork();
            validdateToken();
        } catch (ApiException e) {
            e.printStackTrace();
            listener.fail(e);
            return;
        }

        // Only the envelope code is checked, and no local data is changed on success.
        mDiaryApi.reject_invitation_code(mConf.getAccountId(), mConf.getToken(), DeviceUtil.getUID(mContext), code, new ResponseListener() {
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

            @Override
            public void onErrorResponse(VolleyError error) {
                listener.fail(error);
            }
        });

    }

    /**
     * sync for diary with diary server
     *
     * @param diaryServerId
     * @param helper
     */
    public void syncDiary(long diaryServerId, final DbHelper helper, final ResultListener listener) {
        try {
            checkNetwork();
            validdateToken();
            // The local diary must already exist. If no row matches the server id, the request is
            // skipped and listener.fail is called with null, so listeners must accept a null
            // error.
            final Diary diary = helper.getDiaryByserverID(diaryServerId);
            if (diary != null) {
                // Sends the diary's stored last-sync value along with its server id.
                mDiaryApi.sync(mConf.getAccountId(), mConf.getToken(), "" + diary.getServerId(), diary.getLastSync(), new ResponseListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        listener.fail(error);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject data = doRequest(response);
                            // Only when is_synced equals 1 are the diary, items and share rows
                            // read and written. Any other value writes nothing but still reports
                            // success.
                            if (data.getInt("is_synced") == 1) {
                                JSONArray items = data.getJSONArray("items");
                                // Diary of server
                                JSONObject jsonDiary = data.getJSONObject("diary");
                                Diary sd = toDiary(jsonDiary);
                                // updateDiary lastsync and title
                                diary.setLastSync(sd.getLastSync());
                                diary.setTitle(sd.getTitle());
                                helper.updateDiary(diary);

                                // Items are upserted exactly as in getDiaryItems, matched by
                                // server id and local diary id.
                                for (int i = 0; i < items.length(); i++) {
                                    //--- DiaryItem from server
                                    JSONObject detailItem = items.getJSONObject(i);
                                    DiaryItem item = toDiaryItem(detailItem);
                                    item.setIdDiary(diary.getId());
                                    //chaking exist
                                    DiaryItem dh = helper.getDiaryItemByServerIdAndDiaryId(item.getServerId(), diary.getId());
                                    if (dh != null) {
                                        //update
                                        item.setId(dh.getId());
                                        helper.updateDiaryItem(item);
                                    } else {
                                        // insert new
                                        helper.insertDiaryItem(item, diary.getId());
                                    }
                                }
                                //updateShareItem data
                                for (ShareItem item : sd.getListFreindShare()) {
                                    Log.e("diary share item", item.getName());
                                    // No share rows are deleted first here, unlike getDiarys. Each
                                    // server ShareItem goes through insertOrAddUpdateShareItem.
                                    helper.insertOrAddUpdateShareItem(item);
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
                Log.e("some thing bug cannot find", "cannot get diary to sync with diary server id = " + diaryServerId);
                listener.fail(null);
            }
        } catch (ApiException e) {
            e.printStackTrace();
            listener.fail(e);
        }
    }

    /**
     * @param helper
     * @param item
     */
    public void deleteIntivitionDiary(final DbHelper helper, final ShareItem item) {
        try {
            checkNetwork();
            validdateToken();
            // Identifies the invitation by its server share id. The method takes no listener, so
            // errors are only printed. The local share row is removed only after the server
            // confirms.
            mDiaryApi.delete_invitation(mConf.getAccountId(), mConf.getToken(), "" + item.getId_server_share(),
                    DeviceUtil.getUID(mContext), new ResponseListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();

                        }

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                doRequest(response);
                                // delete in database
                                helper.deleteShareItem(item);
                            } catch (ApiException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (ApiException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param helper
     * @param diaryServerId
     * @param item
     */
    public void removePermissionDiary(final DbHelper helper, long diaryServerId, final ShareItem item) {
        try {
            checkNetwork();
            validdateToken();
            Log.e("removePermissionDiary", " shareItem  " + item.getId_server_account());
            // Sends the diary server id and the share item's server account id. The local share
            // row is deleted only after envelope success.
            mDiaryApi.remove_sharing(mConf.getAccountId(), mConf.getToken(), "" + diaryServerId,
                    "" + item.getId_server_account(), DeviceUtil.getUID(mContext), new ResponseListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                        }

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                doRequest(response);
                                // delete in database
                                helper.deleteShareItem(item);
                            } catch (ApiException e) {
                                e.printStackTrace();
                            }
                            // Logged on both outcomes, after the try block.
                            Log.e("remove permisson", " remove  " + response.toString());

                        }
                    });
        } catch (ApiException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param helper
     * @param diary
     * @param shareItems
     * @param listener
     */
    public void shareUpdatePermissionAccountPendding(final DbHelper helper, final Diary diary, final ArrayList<ShareItem> shareItems, final ResultListener listener) {
        try {
            checkNetwork();
            validdateToken();

            JSONArray arrayJson = new JSONArray();
            // Builds one JSON entry per ShareItem in list order. An empty list sends an empty
            // array.
            for (int i = 0; i < shareItems.size(); i++) {
                arrayJson.put(shareItems.get(i).getJsonObjectChangePerMissionIntivition());
            }

            mDiaryApi.update_invitation_permission(mConf.getAccountId(), mConf.getToken(), DeviceUtil.getUID(mContext), arrayJson, new ResponseListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    listener.fail(error);
                }

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Only the envelope code is checked, and nothing local is written on
                        // success.
                        doRequest(response);
                        listener.success();

                    } catch (ApiException e) {
                        e.printStackTrace();
                        listener.fail(e);
                    }
                }
            });
        } catch (ApiException e) {
            e.printStackTrace();
            listener.fail(e);
        }
    }

    /**
     * @param helper
     * @param diary
     * @param jsonSharing
     * @param listener
     */
    public void shareUpdatePermissionDiary(final DbHelper helper, final Diary diary, JSONArray jsonSharing, ArrayList<ShareItem> shareItems, boolean isPending, final ResultListener listener) {
        try {
            checkNetwork();
            validdateToken();
            Log.e("update permisson", " update  " + jsonSharing.length());
            // Sends the caller-built jsonSharing array unchanged, tagged with the diary server id.
            // No local share rows are changed here.
            mDiaryApi.update_share_permission(mConf.getAccountId(), mConf.getToken(), DeviceUtil.getUID(mContext), "" + diary.getServerId(), jsonSharing, new ResponseListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    listener.fail(error);
                }

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        doRequest(response);
                        // Success is reported before the log line, and only the envelope code
                        // decides the outcome.
                        listener.success();

                        Log.e("update permisson", " update  " + response.toString());
                    } catch (ApiException e) {
                        e.printStackTrace();
                        listener.fail(e);

                        Log.e("update permisson fail", " update  fail" + response.toString());
                    }
                }
            });
        } catch (ApiException e) {
            e.printStackTrace();
            // A network or token failure here reports fail to the listener, like the other share
            // methods.
            listener.fail(e);
        }
    }

    /**
     * @param shareItem
     * @param statusShare
     * @param listener
     */
    public void callBackShare(long shareItem, int statusShare, final ResultListener listener) {


        // Both the share id and the status are sent as decimal strings, so 12 and 1 become "12"
        // and "1". No connectivity or token check runs first.
        mDiaryApi.reply_invitation(mConf.getAccountId(), mConf.getToken(), shareItem + "", statusShare + "", new ResponseListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                listener.fail(error);
            }

            @Override
            public void onResponse(JSONObject response) {
                Log.e("share or reject ", response.toString());
                try {
                    // Only the envelope code decides success or failure.
                    doRequest(response);

                    listener.success();

                } catch (ApiException e) {
                    e.printStackTrace();
                    listener.fail(e);
                }


            }
        });
    }

    public void resetPassword(String emailAccount, final ResultListener listener) {
        try {
            // A password reset needs no token, only a connection.
            checkNetwork();
        } catch (ApiException e) {
            e.printStackTrace();
            listener.fail(e);
            return;
        }
        // Only the email is sent. The data object returned on success is ignored.
        mDiaryApi.resetPassword(emailAccount, new ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    doRequest(response);
                    listener.success();
                } catch (ApiException e) {
                    e.printStackTrace();
                    listener.fail(e);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            listener.fail(error);
            }
        });
    }

}
