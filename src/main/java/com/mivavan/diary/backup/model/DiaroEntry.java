/*
 * Public-field record of one entry. The constructor sets every string to empty and every number to
 * zero, so no field starts as null. Tags and photo uids are each kept as a single string, with
 * their counts held separately.
 */
package com.mivavan.diary.backup.model;

public class DiaroEntry {
	public String mUid;
    public long mDate;
    public String mTitle;
    public String mText;
    public String mLocationUid;
    public String mArrayTag;
    public String mArrayPhotoUid;
    public int mTagCount;
    public int mPhotoCount;
    
    public DiaroEntry() {
    	mUid ="" ;
    	mDate = 0  ;
    	mTitle = "";
    	mText = "";
    	mLocationUid = "";
    	mArrayTag = "";
    	mTagCount = 0;
    	mArrayPhotoUid = "";
    	mPhotoCount = 0;
    }
}
