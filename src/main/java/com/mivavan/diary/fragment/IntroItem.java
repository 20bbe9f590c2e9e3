/*
 * Holds the resource ids and page index for one intro page and flattens them to a Parcel so they
 * can travel in a fragment's arguments. IntroItemCreator rebuilds instances through the Parcel
 * constructor.
 */
package com.mivavan.diary.fragment;

import android.os.Parcel;
import android.os.Parcelable;

public class IntroItem implements Parcelable {
    public int bannerResId;
    public int colorResId;
    public int titleResId;
    public int sumResId;
    public int position;

    public IntroItem() {
    }

    public static final Parcelable.Creator<IntroItem> CREATOR = new IntroItemCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The fields are written in a fixed order, and the Parcel constructor must read them in
        // that same order, or values land in the wrong fields.
        dest.writeInt(this.bannerResId);
        dest.writeInt(this.colorResId);
        dest.writeInt(this.titleResId);
        dest.writeInt(this.sumResId);
        dest.writeInt(this.position);
    }


    IntroItem(Parcel in) {
        this.bannerResId = in.readInt();
        this.colorResId = in.readInt();
        this.titleResId = in.readInt();
        this.sumResId = in.readInt();
        this.position = in.readInt();
    }
}
