/*
 * Describes one colour flavour of a theme: its prototype image URI, set name, colour and random
 * flag. It is Parcelable so that a list of flavours can travel in an intent.
 */
package com.mivavan.diary.theme;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class ThemeColorModel implements Parcelable {

	public Uri mUriPrototype;
	public String mSet;
	public int mValueColor;
	public int mRandom;
	 
	public ThemeColorModel() {
		mUriPrototype = Uri.EMPTY;
		mSet = "";
		mValueColor = 0;
		// The activity treats mRandom 1 as random, so this default gives a plain colour swatch.
		mRandom = 2;
	}

	
	/**
	 * A default instance returns true, since both the URI string and the set are empty.
	 */
	public boolean isDownloadEmpty() {
		return TextUtils.isEmpty(mUriPrototype.toString()) || TextUtils.isEmpty(mSet);
	}


	/**
	 * Fields are read in the order writeToParcel writes them (URI, colour, set, flag), not in
	 * declaration order, so both methods must change together.
	 */
	protected ThemeColorModel(Parcel in) {
		mUriPrototype = (Uri) in.readParcelable(Uri.class.getClassLoader());
		mValueColor = in.readInt();
		mSet = in.readString();
		mRandom = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mUriPrototype, flags);
		dest.writeInt(mValueColor);
		dest.writeString(mSet);
		dest.writeInt(mRandom);
	}

	public static final Parcelable.Creator<ThemeColorModel> CREATOR = new Parcelable.Creator<ThemeColorModel>() {
		@Override
		public ThemeColorModel createFromParcel(Parcel in) {
			return new ThemeColorModel(in);
		}

		@Override
		public ThemeColorModel[] newArray(int size) {
			return new ThemeColorModel[size];
		}
	};
}
