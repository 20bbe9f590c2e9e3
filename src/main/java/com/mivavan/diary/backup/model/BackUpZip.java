/*
 * Plain holder for a backup zip's name, path, size, creation time and the diary format it came
 * from. The defaults are empty strings, size 0, creation time -1 and BETTER_DIARY, so a backup
 * whose source is never set reads as this app's own format.
 */
package com.mivavan.diary.backup.model;

public class BackUpZip implements KeyParserXml {

	private String mName;
	private String mPath;
	private long mSize;
	private SOURCE mSource ;
	private long mTimeCreated;
	
	public BackUpZip() {
		mName = "";
		mPath = "";
		mSize = 0;
		mTimeCreated = -1;
		mSource = SOURCE.BETTER_DIARY;
	}
	
	public String getName() {
		return mName;
	}

	public String getPath() {
		return mPath;
	}

	public long getSize() {
		return mSize;
	}

	public SOURCE getSource() {
		return mSource;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public void setPath(String path) {
		this.mPath = path;
	}
	
	public void setSize(long size) {
		this.mSize = size;
	}

	public void setSource(SOURCE source) {
		this.mSource = source;
	}

	public void setTimeCreated(long timeCreated) {
		this.mTimeCreated = timeCreated;
	}
	
}
