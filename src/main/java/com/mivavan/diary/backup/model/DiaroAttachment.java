/*
 * Public-field record of one attachment, tied to its entry through mEntryUid.
 */
package com.mivavan.diary.backup.model;

public class DiaroAttachment {
    public String mUid;
    public String mEntryUid;
    public String mType;
    public int mPosition;
    public String mFileName;
    public long mSizeBytes;
    public String mNewUUid;
}
