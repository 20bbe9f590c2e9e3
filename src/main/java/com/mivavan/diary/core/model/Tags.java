/*
 * Represents a diary tag with a local id, a random UUID, its key text, a usage count and sync
 * state, and can be passed between components as a Parcelable. put and delete store it through the
 * shared DbHelper: put inserts while no local id is set and updates afterwards, while delete
 * depends on whether a server id exists. Tags compare and hash by key alone, so two tags with the
 * same key but different ids count as the same.
 */
package com.mivavan.diary.core.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivavan.diary.core.database.DbHelper;

import java.util.UUID;

public class Tags implements Parcelable {
    public static final Creator<Tags> CREATOR = new Creator<Tags>() {
        @Override
        public Tags createFromParcel(Parcel parcel) {
            return new Tags(parcel);
        }

        @Override
        public Tags[] newArray(int i) {
            return new Tags[i];
        }
    };
    /**
     * -1 means not yet stored locally; put relies on this to choose insert over update.
     */
    private long mId = -1;
    private String mUuid;
    private String mKey;
    private int count;
    /**
     * -1 means the server has never assigned an id, which delete checks before choosing removal.
     */
    private long serverID = -1;
    private int needSync = 0;

    public Tags() {
        // Each new tag gets a fresh UUID; the Parcel constructor instead restores the one sent.
        mUuid = UUID.randomUUID().toString();
    }

    public Tags(int mId, String mKey) {
        super();
        this.mId = mId;
        this.mKey = mKey;
        this.mUuid = UUID.randomUUID().toString();
    }

    public Tags(String mKey) {
        super();
        setKey(mKey);
        mUuid = UUID.randomUUID().toString();
    }

    /**
     * Field order must match writeToParcel exactly.
     */
    public Tags(Parcel parcel) {
        this.mId = parcel.readLong();
        this.mUuid = parcel.readString();
        this.mKey = parcel.readString();
        this.count = parcel.readInt();
        this.serverID = parcel.readLong();
        this.needSync = parcel.readInt();
    }

    public int getNeedSync() {
        return needSync;
    }

    public void setNeedSync(int needSync) {
        this.needSync = needSync;
    }

    public long getServerID() {
        return serverID;
    }

    public void setServerID(long serverID) {
        this.serverID = serverID;
    }

    // Tags never synced are removed outright; synced ones are only marked deleted
    public void delete(Context context) {
        DbHelper dbHelper = DbHelper.getInstance(context);
        if (serverID < 0) {
            dbHelper.deleteTag(this);
        } else {
            dbHelper.markTagDeleted(this);
        }
    }

    /**
     * After an insert the id from DbHelper is copied back, so a second put on the same object
     * updates instead of inserting again.
     */
    public void put(Context context, long diaryId) {
        DbHelper dbHelper = DbHelper.getInstance(context);
        if (getId() < 0) {
            Tags tag = dbHelper.insertTag(this, diaryId);
            setId(tag.getId());
        } else {
            dbHelper.updateTag(this, diaryId);
        }
    }

    public long getId() {
        return mId;
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String mKey) {
        this.mKey = mKey;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return this.count;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String uuid) {
        mUuid = uuid;
    }

    /**
     * Appends the count only when positive: key "work" with count 3 gives "work(3)", with count 0
     * just "work".
     */
    public String getName() {
        String key = getKey();
        if (getCount() > 0) {
            return key + "(" + count + ")";
        }
        return key;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(mId);
        parcel.writeString(mUuid);
        parcel.writeString(mKey);
        parcel.writeInt(count);
        parcel.writeLong(serverID);
        parcel.writeInt(needSync);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Tags) {
            return ((Tags) obj).getKey().equals(getKey());
        }

        return false;
    }

    @Override
    public int hashCode() {
        return mKey != null ? mKey.hashCode() : 0;
    }

}
