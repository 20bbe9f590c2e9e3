/*
 * Serves as IntroItem's CREATOR, rebuilding items from a Parcel through IntroItem's
 * package-private constructor.
 */
package com.mivavan.diary.fragment;

import android.os.Parcel;
import android.os.Parcelable;

final class IntroItemCreator implements Parcelable.Creator<IntroItem> {
    public IntroItem createFromParcel(Parcel in) {
        return new IntroItem(in);
    }

    public IntroItem[] newArray(int size) {
        return new IntroItem[size];
    }
}
