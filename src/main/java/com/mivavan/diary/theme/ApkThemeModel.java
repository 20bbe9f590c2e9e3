/*
 * Parcelable description of one theme pack: its preview URI, package name, color sets and flags
 * for where its resources come from, passed between activities as an Intent extra.
 */
package com.mivavan.diary.theme;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

public class ApkThemeModel implements Parcelable{
	public Uri mUriAgent = Uri.EMPTY;
	public String mPackgeName ="";
	public ArrayList<ThemeColorModel> mArrayTheme = new ArrayList<ThemeColorModel>();
	public int mResFrom = 2;// =1 extenal Theme, =2 download theme;
	/**
	 * ApkThemeActivity sets 2 on the built-in entry to show the plain-color thumbnail.
	 */
	public int mDefault =1;
	public ApkThemeModel() {
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side alone
	 * corrupts the data.
	 */
	protected ApkThemeModel(Parcel in) {
		mUriAgent = in.readParcelable(Uri.class.getClassLoader());
		mPackgeName = in.readString();
		mArrayTheme = in.createTypedArrayList(ThemeColorModel.CREATOR);
		mResFrom = in.readInt();
		mDefault = in.readInt();
	}
	public boolean isDownloadEmpty() {
		// True when the preview URI, the package name or the color list is empty.
		return TextUtils.isEmpty(mUriAgent.toString()) || TextUtils.isEmpty(mPackgeName) || mArrayTheme.isEmpty();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<ApkThemeModel> CREATOR = new Creator<ApkThemeModel>() {
		@Override
		public ApkThemeModel createFromParcel(Parcel in) {
			return new ApkThemeModel(in);
		}

		@Override
		public ApkThemeModel[] newArray(int size) {
			return new ApkThemeModel[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mUriAgent, flags);
		dest.writeString(mPackgeName);
		dest.writeTypedList(mArrayTheme);
		dest.writeInt(mResFrom);
		dest.writeInt(mDefault);
	}
}
