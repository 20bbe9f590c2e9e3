/*
 * Public-field record of one location: a uid, its address text, and latitude and longitude as
 * doubles.
 */
package com.mivavan.diary.backup.model;

public class DiaroLocation {
	public String mUid;
    public String mAddress;
    public double mLat;
    public double mLong; 
}
