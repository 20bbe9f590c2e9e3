/*
 * Models a diary: its title, entries, local and server ids, timestamps, the current user's
 * permission level, a share list and a cursor string. The permission is set to owner by the
 * constructor or stays read-only. It decides canWrite and isOwner, and also the share label that
 * setStatusShareToView puts into a TextView, but only while Config reports a login. The title
 * travels to and from JSON under the key name.
 */
package com.mivavan.diary.core.model;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mivavan.diary.core.Config;
import com.mivavan.diary.core.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Diary {
    private long mId = -1;
    private String mTitle;
    private ArrayList<DiaryItem> mArrayListDiaryItem = new ArrayList<DiaryItem>();
    private long mServerId = -1;
    /**
     * Creation and modification times default to the moment the object is built, in milliseconds
     * since the epoch.
     */
    private long mTimeCreate = System.currentTimeMillis();
    public long mLastModified = System.currentTimeMillis();
    private long mLastSync = 0;
    private long mLastPick = 0;
    private int mNeedUpdate = 0;

    /**
     * Read-only unless the constructor gets true or setPermmisson changes it, so canWrite starts
     * as false.
     */
    private int mPermmisson = Diary.DIARY_PERMISSION_RO;
    private int mHasData = 1;
    private int delete;

    public final static int DIARY_PERMISSION_COWNER = 0;
    public final static int DIARY_PERMISSION_RW = 1;
    public final static int DIARY_PERMISSION_RO = 2;

    /**
     * Passing false keeps the read-only default; read-write can only be reached by calling
     * setPermmisson afterwards.
     */
    public Diary(boolean owner) {
        if(owner){
            setPermmisson(DIARY_PERMISSION_COWNER);
        }
    }

    /**
     * Returns null when the local id is below 0 or the permission matches none of the three
     * constants. An owned diary shows the sharing text while isSharing is true, and the owner text
     * otherwise.
     */
    private String getStatusShare(Context context) {
        if (getId() >= 0) {
            switch (getPermisson()) {
                case DIARY_PERMISSION_COWNER:
                    if (isSharing()) {
                        return context.getString(R.string.sharing);
                    }
                    return context.getString(R.string.owner);
                case DIARY_PERMISSION_RO:
                    return context.getString(R.string.ro);
                case DIARY_PERMISSION_RW:
                    return context.getString(R.string.wr);
            }
        }
        return null;
    }

    private boolean sharing = false;
    private String mCursor;
    private ArrayList<ShareItem> mListFreindShare = new ArrayList<ShareItem>();

    /**
     * Owner and read-write both count as writable; any value other than read-only, even an unknown
     * one, gives true.
     */
    public boolean canWrite() {
        return getPermisson() != DIARY_PERMISSION_RO;
    }

    /**
     * Only the title is written; a null title leaves the key out, because JSONObject.put with a
     * null value removes the mapping, giving {}.
     */
    public String convertContextToJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("name", getTitle());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * A malformed string or one without name is logged, and the title stays as it was.
     */
    public void convertJsontoContext(String jsonTitle) {
        JSONObject object;
        try {
            object = new JSONObject(jsonTitle);
            setTitle(object.getString("name"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the list itself, so changes made by callers change this diary's entries.
     */
    public ArrayList<DiaryItem> getArrayListDiaryItem() {
        return mArrayListDiaryItem;
    }

    public String getCursor() {
        return mCursor;
    }

    public int getHasData() {
        return mHasData;
    }

    public long getId() {
        return mId;
    }

    public long getLastModified() {
        return mLastModified;
    }

    public long getLastPick() {
        return mLastPick;
    }

    public long getLastSync() {
        return mLastSync;
    }

    /**
     * @return the listFreindShare
     */
    public ArrayList<ShareItem> getListFreindShare() {
        return mListFreindShare;
    }

    public int getNeedUpdate() {
        return mNeedUpdate;
    }

    public int getPermisson() {
        return mPermmisson;
    }

    public long getServerId() {
        return mServerId;
    }

    public long getTimeCreate() {
        return mTimeCreate;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * @return the mPermmisson == Diary.DIARY_PERMISSION_COWNER
     */
    public boolean isOwner() {
        return mPermmisson == Diary.DIARY_PERMISSION_COWNER;
    }

    /**
     * @return the sharing
     */
    public boolean isSharing() {
        return sharing;
    }

    /**
     * True when logged in and either the owner shares the diary or the user is not the owner. For
     * example, an owned diary that is not shared gives false.
     */
    public boolean isShowDetailAuthor(Context context) {
        return Config.get(context).isLogin()
                && (isOwner() && isSharing() || !isOwner());
    }

    /**
     * @param mArrayListDiaryItem the mArrayListDiaryItem to set
     */
    public void setArrayListDiaryItem(ArrayList<DiaryItem> mArrayListDiaryItem) {
        // Stores the given list reference as it is, replacing the old list object.
        this.mArrayListDiaryItem = mArrayListDiaryItem;
    }

    public void setCursor(String cursor) {
        mCursor = cursor;
    }

    /**
     * @param delete the delete to set
     */
    public void setDelete(int delete) {
        this.delete = delete;
    }

    public void setHasData(int hasData) {
        mHasData = hasData;
    }

    public void setId(long id) {
        mId = id;
    }

    public void setLastModifi(long lastModifi) {
        mLastModified = lastModifi;
    }

    public void setLastPick(long lastPick) {
        mLastPick = lastPick;
    }

    public void setLastSync(long lastSync) {
        mLastSync = lastSync;
    }

    public void setNeedUpdate(int needUpdate) {
        this.mNeedUpdate = needUpdate;
    }

    public void setPermmisson(int permmisson) {
        mPermmisson = permmisson;
    }

    public void setServerId(long serverId) {
        mServerId = serverId;
    }

    public void setSharing(boolean b){
        sharing = b;
    }

    /**
     * Hides the view when logged out or when the status is null or empty; otherwise shows it with
     * the label. Visibility is set on every path, so a reused view never keeps a stale state.
     */
    public void setStatusShareToView(Context context, TextView view) {
        if (Config.get(context).isLogin()) {
            String status = getStatusShare(context);

            if (TextUtils.isEmpty(status)) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
                view.setText(status);
            }
        } else {
            view.setVisibility(View.GONE);
        }

    }

    public void setTimeCreate(long timeCreate) {
        mTimeCreate = timeCreate;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}
