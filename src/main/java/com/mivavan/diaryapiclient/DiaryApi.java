/*
 * A client for a diary backend's REST API, built on Volley. Most endpoint methods turn their
 * arguments into a relative path, a query string and a form-parameter map, then hand them to
 * createRequest, which joins the base URL from hostUrl(), tags the request and adds it to one
 * shared RequestQueue. Methods that take a ResponseListener return at once and report through it.
 * Methods that return JSONObject pass a RequestFuture as both listeners and block on it, wrapping
 * interruption, failure and timeout in ApiException. uploadFile builds its own FileRequest and
 * adds it to the same queue.
 */
package com.mivavan.diaryapiclient;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.mivavan.diaryapiclient.event.ResponseListener;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A process-wide singleton. Callers obtain it through getInstance, and all endpoint calls share
 * its queue and Context.
 */
public class DiaryApi {

    /**
     * The base URL. It is assigned only when the singleton is first built, so the isDev flag
     * passed on later getInstance calls has no effect. hostUrl() reads it as the default when the
     * diary.api property is unset.
     */
    private static String HOST_URL;

    /**
     * Holds the singleton. It is created once under the class lock in getInstance and never reset.
     */
    private static DiaryApi mInstance;
    /**
     * The one queue every request goes through. It is created lazily by getRequestQueue.
     */
    private RequestQueue mRequestQueue;
    /**
     * The Context from the first getInstance call. The connectivity check queries it directly,
     * while the queue is built from its application context.
     */
    private Context mContext;

    /**
     * This constructor is private, so instances only come from getInstance. The field is still
     * null here, so getRequestQueue builds the queue now and not on the first request.
     */
    private DiaryApi(Context context) {
        mContext = context;
        mRequestQueue = getRequestQueue();
    }

    /**
     * inter thread safe
     */
    public static synchronized DiaryApi getInstance(Context context, boolean isDev) {
        // Only the first call builds the instance. Every later call returns it unchanged and
        // ignores both its context and its isDev argument.
        if (mInstance == null) {
            mInstance = new DiaryApi(context);
            HOST_URL = isDev ? "https://dev.notes-backend.example/api/v2/" : "https://notes-backend.example/api/v2/";
        }
        return mInstance;
    }

    /**
     * The API base every path is joined onto: HOST_URL, unless the system property diary.api
     * points it at another server (e.g. a local one).
     */
    private static String hostUrl() {
        return System.getProperty("diary.api", HOST_URL);
    }

    /**
     * Root of the media CDN (an uploaded file is at root + "assets/" + its hash); the system
     * property diary.cdn points it at another server.
     */
    public static String getCdnUrl() {
        return System.getProperty("diary.cdn", "http://cdn.media-host.example/");
    }

    /**
     * Creates the queue on first use and returns the same one afterwards. It uses the application
     * context of mContext, so the queue does not hold onto an Activity, and it uses a HurlStack as
     * its HTTP stack.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext(), new HurlStack());
        }
        return mRequestQueue;
    }

    /**
     * Reports whether an active network is connected. It returns false when the context or
     * ConnectivityManager is null, when there is no active network, or when the query throws.
     */
    private boolean checkInternetConnection(Context context) {
        try {
            if (context != null) {
                ConnectivityManager cm = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    // getActiveNetworkInfo is called twice. The first call guards against null,
                    // and the second reads isConnected.
                    return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo()
                            .isConnected());
                }
            }
        } catch (Throwable t) {
            // any failure is treated as no connection
        }
        return false;
    }

    /**
     * Listener pair form, used by the blocking methods with a RequestFuture in both roles. The tag
     * lets requests be cancelled as a group through Volley's RequestQueue.cancelAll(tag). A null
     * tag, as passed by getAccountInformation, leaves the request untagged.
     */
    private void createRequest(int method, String url, HashMap<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorlistener, String tag) {

        // When the device is offline, nothing is queued. The caller gets a synthetic result
        // through the success callback instead of the error one, so the code field is the only
        // sign of failure.
        if (checkInternetConnection(mContext)) {
            MyRequest request = new MyRequest(method, hostUrl() + url, params, listener, errorlistener);
            request.setTag(tag);
            addToRequestQueue(request);
        } else {
            // This formats to a single-quoted JSON text with code 1001 and a message. Android's
            // org.json parser accepts single quotes. If parsing did fail, object would stay null
            // and null would be delivered.
            String mess = String.format("{'code':%s,'data':{'message':'No internet connection'}}", "1001");
            JSONObject object = null;
            try {
                object = new JSONObject(mess);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The result is delivered on the caller's thread, before createRequest returns. For a
            // RequestFuture this completes the future at once, so the blocking caller's get
            // returns the 1001 object without waiting.
            listener.onResponse(object);

        }
    }

    /**
     * Same flow as the overload above. The single ResponseListener serves as both the success and
     * the error listener of the request. The offline 1001 object also reaches it through
     * onResponse.
     */
    private void createRequest(int method, String url, HashMap<String, String> params, ResponseListener listener, String tag) {

        if (checkInternetConnection(mContext)) {
            MyRequest request = new MyRequest(method, hostUrl() + url, params, listener, listener);
            request.setTag(tag);
            addToRequestQueue(request);
        } else {
            String mess = String.format("{'code':%s,'data':{'message':'No internet connection'}}", "1001");
            JSONObject object = null;
            try {
                object = new JSONObject(mess);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            listener.onResponse(object);
        }
    }

    /**
     * Every queued request goes through getRequestQueue, so the queue exists even if the field was
     * never set.
     */
    private <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    /**
     * Posts to sharing/enter_code/<account_id> through reply_code. It has the same null checks and
     * listener behaviour as reject_invitation_code.
     */
    public void accept_invitation_code(String account_id, String access_token, String device_id, String invite_code, ResponseListener listener) {
        reply_code(account_id, access_token, device_id, invite_code, "enter_code", listener);
    }

    /**
     * Posts to account/email/active. The activation code is sent under the access_token key, and a
     * null email or code is left out of the form.
     */
    public void activeEmailAccount(String email, String code,
            ResponseListener listener) {
        HashMap<String, String> params = new HashMap<String, String>();
        if (email != null) {
            params.put("email", email);
        }
        if (code != null) {
            params.put("access_token", code);
        }
        createRequest(Request.Method.POST, "account/email/active", params,
                listener, "ACTIVE");
    }

    /**
     * Creates a diary by POSTing to diary/<accountId> and blocks the calling thread for up to 1200
     * seconds (20 × 60). If the device is offline, it returns the 1001 object at once. A null
     * accessToken or deviceId, and a zero or negative timestamp, are simply omitted.
     */
    public JSONObject createDiary(String accountId,
            String accessToken, String deviceId, String title, long lastModified,
            long createdTime) throws ApiException {
        HashMap<String, String> params = new HashMap<String, String>();
        if (accessToken != null) {
            params.put("access_token", accessToken);
        }

        if (title != null) {
            // The diary title travels under the form key context, not title.
            params.put("context", title);
        }

        if (lastModified > 0) {
            params.put("last_modified", lastModified + "");
        }
        if (deviceId != null) {
            params.put("device_id", deviceId);
        }

        if (createdTime > 0) {
            params.put("created_time", createdTime + "");
        }
        // The future receives both the success and the error callback. An HTTP or parse error
        // surfaces from get as ExecutionException, which is rethrown as ApiException.
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        createRequest(Request.Method.POST, "diary/" + accountId, params,
                future, future, "DIARY_CREATE");

        JSONObject response = null;
        try {
            response = future.get(20 * 60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new ApiException(e);
        } catch (ExecutionException e) {
            throw new ApiException(e);
        } catch (TimeoutException e) {
            throw new ApiException(e);
        }
        return response;
    }

    /**
     * Adds a string parameter only when it is non-null, so absent fields are omitted rather than
     * sent as the text null.
     */
    private void putParam(HashMap<String, String> map, String key, String val) {
        if (val != null) {
            map.put(key, val);
        }
    }

    /**
     * Adds a numeric parameter only when it is positive. Zero, which callers use for "not set",
     * and negative values are left out; for example, 0 is omitted and 1700 becomes "1700".
     */
    private void putParam(HashMap<String, String> map, String key, long val) {
        if (val > 0) {
            map.put(key, String.valueOf(val));
        }
    }

    /**
     * Posts to account/email/create with whichever of email, password and name are non-null.
     */
    public void createEmailAccount(String email, String password, String name,
            ResponseListener listener) {

        HashMap<String, String> params = new HashMap<String, String>();
        if (email != null) {
            params.put("email", email);
        }
        if (password != null) {
            params.put("password", password);
        }
        if (name != null) {
            params.put("name", name);
        }

        createRequest(Request.Method.POST, "account/email/create", params,
                listener, "REGISTER");
    }

    /**
     * Creates an entry in a diary and blocks the caller for up to 20 minutes. Here the access
     * token goes in the query string of diary/<account_id>/<diary_id>, not in the form. All other
     * fields are form parameters and are omitted when null or, for timestamps, not positive.
     */
    public JSONObject create_diary_item(String account_id, String access_token,
            String device_id, String diary_id, String title, String context,
            String content, long created_time, long last_modified,
            String content_visible, List<String> assets, String poster,
            List<Long> tagServerIds, String uid) throws ApiException {
        // diary/<account_id>/<diary_id>?access_token=

        String url = String.format("diary/%s/%s?access_token=%s", account_id, diary_id, access_token);
        HashMap<String, String> params = new HashMap<String, String>();

        if (title != null) {
            params.put("title", title);
        }
        if (context != null) {
            params.put("context", context);
        }
        if (created_time > 0) {
            params.put("created_time", created_time + "");
        }

        if (last_modified > 0) {
            params.put("last_modified", last_modified + "");
        }

        if (device_id != null) {
            params.put("device_id", device_id);
        }

        if (content != null) {
            params.put("content", content);
        }

        if (content_visible != null) {
            params.put("content_visible", content_visible);
        }
        if (poster != null) {
            params.put("poster", poster);
        }

        // Joins the assets with commas and no spaces, so ["a", "b", "c"] becomes "a,b,c". A null
        // or empty list omits the key entirely.
        if (assets != null && assets.size() > 0) {
            String att = "";
            for (int i = 0; i < assets.size(); i++) {
                String asset = assets.get(i);
                att += (i == 0 ? "" : ",") + asset;
            }
            params.put("assets", "" + att);
        }

        // Joins the tag server ids the same way, so [3, 7] becomes "3,7". Long values are rendered
        // in decimal by string concatenation.
        if (tagServerIds != null && tagServerIds.size() > 0) {
            String tagstr = "";
            for (int i = 0; i < tagServerIds.size(); i++) {
                Long tag = tagServerIds.get(i);
                tagstr += (i == 0 ? "" : ",") + tag;
            }
            params.put("tag_server_ids", "" + tagstr);
        }

        if (uid != null) {
            params.put("uid", uid);
        }

        Log.v("Diary API", "Create item api called");

        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        createRequest(Request.Method.POST, url, params, future, future, "DIARY_ITEM_CREATE");

        JSONObject response = null;
        try {
            response = future.get(20 * 60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new ApiException(e);
        } catch (ExecutionException e) {
            throw new ApiException(e);
        } catch (TimeoutException e) {
            throw new ApiException(e);
        }
        return response;
    }

    /**
     * POSTs the whole tag array as one JSON string under data to tag/<account_id>/<diary_id>. A
     * null or empty array returns null without any request, so callers must handle a null result.
     */
    public JSONObject create_tags(String account_id, String access_token, String diary_id, JSONArray tagObject) throws ApiException {
        if (tagObject != null && tagObject.length() > 0) {
            String url = String.format("tag/%s/%s", account_id, diary_id);
            HashMap<String, String> params = new HashMap<>();
            params.put("access_token", access_token);
            params.put("data", tagObject.toString());

            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            createRequest(Request.Method.POST, url, params, future, future, "CREATE_TAGS");

            JSONObject response = null;
            try {
                response = future.get(20 * 60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new ApiException(e);
            } catch (ExecutionException e) {
                throw new ApiException(e);
            } catch (TimeoutException e) {
                throw new ApiException(e);
            }
            return response;
        } else {
            return null;
        }
    }

    /**
     * Sends a DELETE with every argument in the query string and an empty form map. A null
     * argument is formatted as the text null in the URL.
     */
    public void deleteDiary(String accountId, String accessToken, String deviceId, String diaryId,
            ResponseListener listener) {
        // "diary/<account_id>?access_token=<access_token>&diary_id=<diary_id>&device_id=<device_id>"
        String url = String.format("diary/%s?access_token=%s&diary_id=%s&device_id=%s", accountId, accessToken, diaryId, deviceId);
        HashMap<String, String> params = new HashMap<String, String>();
        createRequest(Request.Method.DELETE, url, params, listener, "DIARY_DELETE");
    }

    /**
     * Deletes one entry through diary/<account_id>/<diary_id>, passing the token, item and device
     * in the query string.
     */
    public void delete_diary_item(String account_id, String access_token, String diary_id, String item_id, String device_id,
            ResponseListener listener) {
        // diary/<account_id>/<diary_id>?access_token=&item_id=&device_id=
        String url = String.format("diary/%s/%s?access_token=%s&item_id=%s&device_id=%s", account_id, diary_id, access_token, item_id, device_id);
        HashMap<String, String> params = new HashMap<>();
        createRequest(Request.Method.DELETE, url, params, listener, "DIARY_ITEM_DELETE");
    }

    /**
     * All four ids are required. If any is null, the listener's onErrorResponse is called
     * synchronously with an ApiException and nothing is queued.
     */
    public void delete_invitation(String account_id, String access_token, String invitation_id, String device_id, ResponseListener listener) {
        if (account_id != null && access_token != null && invitation_id != null && device_id != null) {
            String url = String.format("sharing/delete/%s?access_token=%s&invitation_id=%s&device_id=%s", account_id, access_token, invitation_id,
                    device_id);
            HashMap<String, String> params = new HashMap<>();
            createRequest(Request.Method.DELETE, url, params, listener, "DELETE_INVITAION");
        } else {
            listener.onErrorResponse(new ApiException("Null params client side"));
        }
    }

    /**
     * Builds tag/<account_id>?access_token=<token>&id=<tag_id>. The long tag_id is formatted
     * as-is, with no positive check.
     */
    public void delete_tag(String account_id, String access_token, long tag_id, ResponseListener listener) {
        String url = String.format("tag/%s?%s=%s&%s=%s", account_id, "access_token", access_token, "id", tag_id);
        HashMap<String, String> params = new HashMap<>();
        createRequest(Request.Method.DELETE, url, params, listener, "DELETE_TAG");
    }

    /**
     * Updates a diary with a PUT to diary/<accountId>, blocking for up to 20 minutes. The diary id
     * goes in the form as id and the title as context, mirroring createDiary.
     */
    public JSONObject editDiary(String accountId,
            String accessToken, String deviceId, String diaryId, String title, long lastModified)
            throws ApiException {
        HashMap<String, String> params = new HashMap<String, String>();
        if (accessToken != null) {
            params.put("access_token", accessToken);
        }
        if (diaryId != null) {
            params.put("id", diaryId);
        }

        if (title != null) {
            params.put("context", title);
        }

        if (lastModified > 0) {
            params.put("last_modified", lastModified + "");
        }
        if (deviceId != null) {
            params.put("device_id", deviceId);
        }
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        createRequest(Request.Method.PUT, "diary/" + accountId, params,
                future, future, "DIARY_UPDATE");
        JSONObject response = null;
        try {
            response = future.get(20 * 60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new ApiException(e);
        } catch (ExecutionException e) {
            throw new ApiException(e);
        } catch (TimeoutException e) {
            throw new ApiException(e);
        }
        return response;
    }

    /**
     * Edits an entry with a PUT and blocks for up to 20 minutes. Unlike create_diary_item, the
     * access token is a form parameter here, and the URL carries q=edit.
     */
    public JSONObject edit_diary_item(String account_id, String access_token,
            String device_id, String diary_id, String id, String title,
            String context, String content, long last_modified, long created_time,
            String content_visible, List<String> assets, String poster,
            List<Long> tagServerIds, String uid) throws ApiException {
        // diary/<account_id>/<diary_id>?q=edit

        String url = String.format("diary/%s/%s?q=edit", account_id, diary_id);
        // Each asset is also repeated in the query string. For example, ["x", "y"] yields the URL
        // ending "?q=edit&asset=x&asset=y", while the form still gets assets "x,y" below.
        if (assets != null) {
            for (String item : assets) {
                url += ("&asset=" + item);
            }
        }

        HashMap<String, String> params = new HashMap<String, String>();
        putParam(params, "access_token", access_token);
        putParam(params, "title", title);
        putParam(params, "context", context);
        putParam(params, "id", id);
        putParam(params, "last_modified", last_modified);
        putParam(params, "device_id", device_id);
        putParam(params, "content", content);
        putParam(params, "content_visible", content_visible);
        putParam(params, "created_time", created_time);
        putParam(params, "poster", poster);

        if (assets != null && assets.size() > 0) {
            String att = "";
            for (int i = 0; i < assets.size(); i++) {
                String asset = assets.get(i);
                att += (i == 0 ? "" : ",") + asset;
            }
            params.put("assets", "" + att);
        }

        if (tagServerIds != null && tagServerIds.size() > 0) {
            String tagstr = "";
            for (int i = 0; i < tagServerIds.size(); i++) {
                Long tag = tagServerIds.get(i);
                tagstr += (i == 0 ? "" : ",") + tag;
            }
            params.put("tag_server_ids", "" + tagstr);
        }

        if (uid != null) {
            params.put("uid", uid);
        }

        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        createRequest(Request.Method.PUT, url, params, future, future, "DIARY_ITEM_UPDATE");

        JSONObject response = null;
        try {
            response = future.get(20 * 60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new ApiException(e);
        } catch (ExecutionException e) {
            throw new ApiException(e);
        } catch (TimeoutException e) {
            throw new ApiException(e);
        }
        return response;
    }

    /**
     * Fetches account/information/<accountId> with a GET and an empty form. No token is sent, and
     * the request has no tag, so it cannot be cancelled by tag.
     */
    public JSONObject getAccountInformation(String accountId)
            throws ApiException {
        // account/information/<account id>
        String mUrl = String.format("account/information/%s", accountId);

        HashMap<String, String> params = new HashMap<String, String>();

        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        createRequest(Request.Method.GET, mUrl, params, future, future, null);

        JSONObject response = null;
        try {
            response = future.get(20 * 60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new ApiException(e);
        } catch (ExecutionException e) {
            throw new ApiException(e);
        } catch (TimeoutException e) {
            throw new ApiException(e);
        }
        return response;

    }

    /**
     * Fetches one diary. The token and diary id go in the query string, and the reply arrives on
     * the listener.
     */
    public void getDiary(String accountId, String accessToken, String diaryId,
            ResponseListener listener) {
        // diary/<account_id>?access_token=&diary_id=
        String mUrl = String.format("diary/%s?access_token=%s&diary_id=%s", accountId, accessToken, diaryId);

        HashMap<String, String> params = new HashMap<String, String>();
        createRequest(Request.Method.GET, mUrl, params, listener, "DIARY_GET");
    }

    /**
     * Lists the account's diaries. It uses the same DIARY_GET tag as getDiary, so cancelling that
     * tag cancels both.
     */
    public void getDiaryList(String accountId, String accessToken, ResponseListener listener) {
        // diary/<account_id>?access_token=
        String mUrl = String.format("diary/%s?access_token=%s", accountId, accessToken);
        HashMap<String, String> params = new HashMap<String, String>();
        createRequest(Request.Method.GET, mUrl, params, listener, "DIARY_GET");

    }

    /**
     * Fetches a single entry by item_id from diary/<account_id>/<diary_id>.
     */
    public void get_diary_item(String account_id, String access_token, String diary_id, String item_id,
            ResponseListener listener) {
        // diary/<account_id>/<diary_id>?access_token=&item_id=
        String mUrl = String.format("diary/%s/%s?access_token=%s&item_id=%s", account_id, diary_id, access_token, item_id);
        HashMap<String, String> params = new HashMap<>();
        createRequest(Request.Method.GET, mUrl, params, listener, "DIARY_ITEM_GET");
    }

    public void get_diary_items(String account_id, String access_token, String diary_id, String cursor,
            ResponseListener listener) {
        String mUrl = null;
        // A null cursor requests without one. Otherwise the cursor is added as a query parameter,
        // so a later call can continue from a value the server returned.
        if (cursor == null) {
            mUrl = String.format("diary/%s/%s?access_token=%s", account_id, diary_id, access_token);
        } else {
            mUrl = String.format("diary/%s/%s?access_token=%s&cursor=%s", account_id, diary_id, access_token, cursor);
        }
        HashMap<String, String> params = new HashMap<>();
        createRequest(Request.Method.GET, mUrl, params, listener, "DIARY_ITEM_GET");
    }

    /**
     * Requests tags for several diaries in one GET. A null or empty id list calls onErrorResponse
     * synchronously instead.
     */
    public void get_tags(String account_id, String access_token, List<Long> diary_ids, ResponseListener listener) {
        if (diary_ids != null && !diary_ids.isEmpty()) {
            String url = String.format("tag/%s?%s=%s", account_id, "access_token", access_token);
            for (int i = 0; i < diary_ids.size(); i++) {
                // Repeats the diary_id key once per id. For example, [4, 9] appends
                // "&diary_id=4&diary_id=9" after the access token.
                url += String.format("&%s=%s", "diary_id", diary_ids.get(i));
            }
            HashMap<String, String> params = new HashMap<>();
            createRequest(Request.Method.GET, url, params, listener, "CREATE_TAGS");
        } else {
            listener.onErrorResponse(new ApiException("Null params"));
        }
    }

    /**
     * Logs in with email and password, also registering the device and its gcm_id. A null value
     * leaves its key out.
     */
    public void loginEmailAccount(String email, String password,
            String deviceId, String gcm, String deviceName,
            ResponseListener listener) {
        HashMap<String, String> params = new HashMap<String, String>();
        if (email != null) {
            params.put("email", email);
        }
        if (password != null) {
            params.put("password", password);
        }
        if (deviceId != null) {
            params.put("device_id", deviceId);
        }
        if (gcm != null) {
            params.put("gcm_id", gcm);
        }
        if (deviceName != null) {
            params.put("device_name", deviceName);
        }

        createRequest(Request.Method.POST, "account/login/email", params,
                listener, "LOGIN");
    }

    /**
     * Logs in with a Facebook identity. The id is sent as facebook_id and the token as
     * facebook_token, along with the same device fields as the email login.
     */
    public void loginFaceBookAccount(String id, String email,
            String facebookToken, String name, String avatar,
            String deviceId, String gcm, String deviceName,
            ResponseListener listener) {
        HashMap<String, String> params = new HashMap<String, String>();
        if (id != null) {
            params.put("facebook_id", id);
        }
        if (email != null) {
            params.put("email", email);
        }
        if (name != null) {
            params.put("name", name);
        }
        if (avatar != null) {
            params.put("avatar", avatar);
        }
        if (facebookToken != null) {
            params.put("facebook_token", facebookToken);
        }
        if (deviceId != null) {
            params.put("device_id", deviceId);
        }
        if (gcm != null) {
            params.put("gcm_id", gcm);
        }
        if (deviceName != null) {
            params.put("device_name", deviceName);
        }

        createRequest(Request.Method.POST, "account/login/facebook", params,
                listener, "LOGIN");
    }

    /**
     * Same shape as the Facebook login, with the keys google_id and google_token.
     */
    public void loginGoogleAccount(String id, String email,
            String googleToken, String name, String avatar,
            String deviceId, String gcm, String deviceName,
            ResponseListener listener) {
        HashMap<String, String> params = new HashMap<String, String>();
        if (id != null) {
            params.put("google_id", id);
        }
        if (email != null) {
            params.put("email", email);
        }
        if (name != null) {
            params.put("name", name);
        }
        if (avatar != null) {
            params.put("avatar", avatar);
        }
        if (googleToken != null) {
            params.put("google_token", googleToken);
        }
        if (deviceId != null) {
            params.put("device_id", deviceId);
        }
        if (gcm != null) {
            params.put("gcm_id", gcm);
        }
        if (deviceName != null) {
            params.put("device_name", deviceName);
        }

        createRequest(Request.Method.POST, "account/login/google", params,
                listener, "LOGIN");
    }

    /**
     * POSTs the device registration to device and blocks for up to 20 minutes. The device token is
     * sent under gcm_id. putParam drops any null field.
     */
    public JSONObject register_device(String account_id, String access_token, String device_id, String device_token,
            String device_name) throws ApiException {
        HashMap<String, String> params = new HashMap<String, String>();
        putParam(params, "account_id", account_id);
        putParam(params, "access_token", access_token);
        putParam(params, "device_id", device_id);
        putParam(params, "gcm_id", device_token);
        putParam(params, "device_name", device_name);

        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        createRequest(Request.Method.POST, "device", params, future, future, "REGISTER_DEVICE");

        JSONObject response = null;
        try {
            response = future.get(20 * 60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new ApiException(e);
        } catch (ExecutionException e) {
            throw new ApiException(e);
        } catch (TimeoutException e) {
            throw new ApiException(e);
        }
        return response;
    }

    /**
     * Posts to sharing/reject_code/<account_id> through reply_code, with the same rules as
     * accepting.
     */
    public void reject_invitation_code(String account_id, String access_token, String device_id, String invite_code, ResponseListener listener) {
        reply_code(account_id, access_token, device_id, invite_code, "reject_code", listener);
    }

    /**
     * Requires all five arguments. The URL is built before the null check, but with a null
     * argument it is never used: the listener gets an ApiException and the method returns without
     * queueing.
     */
    public void remove_sharing(String account_id, String access_token, String diary_id, String friendUserID, String device_id,
            ResponseListener listener) {
        String url = String.format("sharing/remove/%s", account_id);
        if (account_id == null || access_token == null || diary_id == null || friendUserID == null || device_id == null) {
            listener.onErrorResponse(new ApiException("Null params client side"));
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_token", access_token);
        params.put("diary_id", diary_id);
        params.put("friend_id", friendUserID);
        params.put("device_id", device_id);
        createRequest(Request.Method.POST, url, params, listener, "CHANGE_SHARE_PERMISSION");
    }

    /**
     * accept is the path segment, "enter_code" or "reject_code", for example
     * "sharing/enter_code/<account_id>". Only access_token and invite_code are checked. A null
     * device_id is stored in the map as a null value.
     */
    private void reply_code(String account_id, String access_token, String device_id, String invite_code, String accept, ResponseListener listener) {
        String url = String.format("sharing/%s/%s", accept, account_id);
        if (access_token != null && invite_code != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("access_token", access_token);
            params.put("device_id", device_id);
            params.put("invite_code", invite_code);
            createRequest(Request.Method.POST, url, params, listener, "ENTER_INVITATION_CODE");
        } else {
            listener.onErrorResponse(new ApiException("Null params client side"));
        }
    }

    /**
     * Posts the reply to sharing/reply/<account_id>. Nothing is checked here; null fields are
     * omitted and the server decides.
     */
    public void reply_invitation(String account_id, String access_token, String invitation_id, String state,
            ResponseListener listener) {
        String url = "sharing/reply/" + account_id;
        HashMap<String, String> params = new HashMap<>();
        if (access_token != null) {
            params.put("access_token", access_token);
        }
        if (invitation_id != null) {
            params.put("invitation_id", invitation_id);
        }
        if (state != null) {
            params.put("state", state);
        }
        createRequest(Request.Method.POST, url, params, listener, "REPLY_INVITATION");
    }

    /**
     * Posts to account/email/reset_password. A null email sends an empty form.
     */
    public void resetPassword(String email, ResponseListener listener) {
        HashMap<String, String> params = new HashMap<String, String>();
        if (email != null) {
            params.put("email", email);
        }
        createRequest(Request.Method.POST, "account/email/reset_password",
                params, listener, "RESET_PASSWORD");
    }

    /**
     * POSTs the email and pin to email/forget_pin and blocks for up to 20 minutes.
     * TextUtils.isEmpty treats both null and "" as missing. In that case it returns null with no
     * request, so a null result does not come from the server.
     */
    public JSONObject sendForgetPINEmail(String email, String pin) throws ApiException {
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(pin)) {
            String url = String.format("email/forget_pin");
            HashMap<String, String> params = new HashMap<>();
            params.put("email", email);
            params.put("pin", pin);

            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            createRequest(Request.Method.POST, url, params, future, future, null);

            JSONObject response = null;
            try {
                response = future.get(20 * 60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new ApiException(e);
            } catch (ExecutionException e) {
                throw new ApiException(e);
            } catch (TimeoutException e) {
                throw new ApiException(e);
            }
            return response;
        } else {
            return null;
        }
    }

    /**
     * Posts to account/premium/<accountId> and blocks for up to 20 minutes. Both form values are
     * put unconditionally, so a null token or si is stored in the map as a null value.
     */
    public JSONObject setPremium(String accountId, String token, String si) throws ApiException {
        String url = String.format("account/premium/%s", accountId);
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", token);
        params.put("premium", si);
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        createRequest(Request.Method.POST, url, params, future, future, "SET_PREMIUM");
        JSONObject response = null;
        try {
            response = future.get(20 * 60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new ApiException(e);
        } catch (ExecutionException e) {
            throw new ApiException(e);
        } catch (TimeoutException e) {
            throw new ApiException(e);
        }
        return response;
    }

    /**
     * Invites users by email to a diary. The JSONArray is sent serialized under email_users. Any
     * null argument, or an empty array, is rejected synchronously through onErrorResponse.
     */
    public void share_to_email(String account_id, String access_token, String diary_id, JSONArray data, ResponseListener listener) {
        if (account_id == null || access_token == null || diary_id == null || data == null || data.length() == 0) {
            listener.onErrorResponse(new ApiException("Null params in client side"));
            return;
        }
        String url = String.format("sharing/invite_account/%s", account_id);
        HashMap<String, String> params = new HashMap<>();
        params.put("invite_type", "email");
        params.put("access_token", access_token);
        params.put("diary_id", diary_id);
        params.put("email_users", data.toString());
        createRequest(Request.Method.POST, url, params, listener, "INVITE_ACCOUNT");
    }

    /**
     * Same request as share_to_email, but with invite_type facebook and the array under
     * facebook_users.
     */
    public void share_to_facebook_users(String account_id, String access_token, String diary_id, JSONArray data, ResponseListener listener) {
        if (account_id == null || access_token == null || diary_id == null || data == null || data.length() == 0) {
            listener.onErrorResponse(new ApiException("Null params in client side"));
            return;
        }
        String url = String.format("sharing/invite_account/%s", account_id);
        HashMap<String, String> params = new HashMap<>();
        params.put("invite_type", "facebook");
        params.put("access_token", access_token);
        params.put("diary_id", diary_id);
        params.put("facebook_users", data.toString());
        createRequest(Request.Method.POST, url, params, listener, "INVITE_ACCOUNT");
    }

    /**
     * GETs sync/<accountId>/<diaryId> with last_sync in the query. Unlike putParam, lastSync is
     * always sent, so 0 goes out as "0".
     */
    public void sync(String accountId, String accessToken, String diaryId,
            long lastSync, ResponseListener listener) {
        String mUrl = String.format(
                "sync/%s/%s?access_token=%s&last_sync=%s", accountId,
                diaryId, accessToken, lastSync + "");
        HashMap<String, String> params = new HashMap<String, String>();
        createRequest(Request.Method.GET, mUrl, params, listener, "SYNC");
    }

    /**
     * PUTs the serialized permission array to sharing/change_invite_permission/<account_id>. All
     * four of account_id, access_token, data and device_id must be non-null, or the listener gets
     * an ApiException synchronously.
     */
    public void update_invitation_permission(String account_id, String access_token, String device_id, JSONArray data,
            ResponseListener listener) {
        if (account_id != null && access_token != null && data != null && device_id != null) {
            String url = String.format("sharing/change_invite_permission/%s", account_id);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("access_token", access_token);
            params.put("data", data.toString());
            params.put("device_id", device_id);
            createRequest(Request.Method.PUT, url, params, listener, "UPDATE_INVITATION");
        } else {
            listener.onErrorResponse(new ApiException("Null param client side"));
        }

    }

    /**
     * POSTs permission changes for one diary. account_id is not part of the null check, and a null
     * value formats into the URL as the text null.
     */
    public void update_share_permission(String account_id, String access_token, String device_id, String diary_id,
            JSONArray data, ResponseListener listener) {
        String url = String.format("sharing/change_share_permission/%s", account_id);
        if (access_token != null && diary_id != null && data != null && device_id != null) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("access_token", access_token);
            params.put("diary_id", diary_id);
            params.put("data", data.toString());
            params.put("device_id", device_id);
            createRequest(Request.Method.POST, url, params, listener, "CHANGE_SHARE_PERMISSION");
        } else {
            listener.onErrorResponse(new ApiException("Null params client side"));
        }
    }

    /**
     * PUTs one tag object as a JSON string to tag/<account_id>/<diary_id>, blocking for up to 20
     * minutes. Only a null object returns null without a request; unlike create_tags, there is no
     * emptiness check.
     */
    public JSONObject update_tags(String account_id, String access_token, String diary_id, JSONObject tagobject)
            throws ApiException {
        if (tagobject != null) {
            String url = String.format("tag/%s/%s", account_id, diary_id);
            HashMap<String, String> params = new HashMap<>();
            params.put("access_token", access_token);
            params.put("data", tagobject.toString());

            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            createRequest(Request.Method.PUT, url, params, future, future, "CREATE_TAGS");

            JSONObject response = null;
            try {
                response = future.get(20 * 60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new ApiException(e);
            } catch (ExecutionException e) {
                throw new ApiException(e);
            } catch (TimeoutException e) {
                throw new ApiException(e);
            }
            return response;
        } else {
            return null;
        }
    }

    /**
     * Uploads a file and blocks with no timeout until Volley finishes. This path skips
     * createRequest, so there is no connectivity check and no 1001 result; offline failures
     * surface as ApiException.
     */
    public JSONObject uploadFile(File file, String mime) throws ApiException {


        // A missing, null or zero-length file returns a local object with code 0 and never reaches
        // the network.
        if (file == null || !file.exists() || file.length() == 0) {
            try {
                return new JSONObject("{'code': 0, 'data': {'message': 'Upload file is empty'}}");
            } catch (JSONException e) {
                throw new ApiException(e);
            }
        }

        JSONObject response = null;
        try {

            String[] filename = separateFileName(file.getName());
            // The path segment is the file name up to its first dot. For example, photo.jpg
            // uploads to hostUrl() + "upload/photo".
            String mUrl = String.format(hostUrl() + "upload/%s", filename[0]);
            // A non-blank mime wins. Otherwise the type is looked up from everything after the
            // first dot, so for photo.jpg the lookup key is "jpg".
            String contentType = mime != null && mime.trim().length() != 0 ? mime : MimeTypeMap.getSingleton().getMimeTypeFromExtension(filename[1]);
            HashMap<String, String> params = new HashMap<String, String>();

            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            // The empty map becomes the JSON object {} passed to FileRequest. The same future
            // serves as both listeners, so get below yields the response or throws
            // ExecutionException.
            FileRequest request = new FileRequest(mUrl, new JSONObject(params), future, future, file, contentType);
            addToRequestQueue(request);
            response = future.get();
        } catch (InterruptedException e) {
            throw new ApiException(e);
        } catch (ExecutionException e) {
            throw new ApiException(e);
        } catch (Throwable e) {
            throw new ApiException(e);
        }
        return response;
    }

    /**
     * Splits a name at its first dot into base and extension. For example, "a.b.txt" gives ["a",
     * "b.txt"]. A name without a dot gives [name, null], and a leading-dot name like ".cfg" gives
     * ["", "cfg"].
     */
    private String[] separateFileName(String name) {
        String[] mReturn = new String[2];
        int index = name.indexOf(".");
        if (index > -1) {
            mReturn[0] = name.substring(0, index);
            mReturn[1] = name.substring(index + 1, name.length());
        } else {
            mReturn[0] = name;
        }
        return mReturn;
    }

}
