/*
 * Public-field record pairing a tag uid with its title.
 */
package com.mivavan.diary.backup.model;

public class DiaroTag {
	public String mUid;
	public String mTitle;
}
