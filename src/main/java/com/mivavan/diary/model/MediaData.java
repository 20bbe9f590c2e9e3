/*
 * Describes a media attachment by mime type, content hash, URL and poster. It is Parcelable,
 * resolves its cached file through CacheManager by hash and extension, and builds the javascript:
 * call that inserts it into the editor page. Identity is the hash: equals and hashCode both use
 * it.
 */
package com.mivavan.diary.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.mivavan.diary.cache.CacheManager;

import java.io.File;

public class MediaData implements Parcelable {
	public String mMimetype;
	public String mHash;
	public String mUrl;
	public String mPosterUrl;
	public String mPosterHash;

	public MediaData() {
	}

	public MediaData(String url, String mimetype, String hash) {
		this.mMimetype = mimetype;
		this.mUrl = url;
		this.mHash = hash;
	}

	/**
	 * Fields are read in the exact order writeToParcel writes them; changing one order without the
	 * other scrambles them.
	 */
	public MediaData(Parcel source) {
		mUrl = source.readString();
		mHash = source.readString();
		mMimetype = source.readString();
		mPosterUrl = source.readString();
		mPosterHash = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Only the top-level type counts, e.g. "image/jpeg" still maps to "png"; empty, null or other
	 * types give "".
	 */
	public static String getCacheExt(String mimeType) {
		String ext = "";

		if (!TextUtils.isEmpty(mimeType) && mimeType.startsWith("image"))
			ext = "png";
		else if (!TextUtils.isEmpty(mimeType) && mimeType.startsWith("video"))
			ext = "mp4";
		else if (!TextUtils.isEmpty(mimeType) && mimeType.startsWith("audio"))
			ext = "mp3";

		return ext;
	}

	@Override
	public boolean equals(Object o) {
		// Two items with the same hash are equal whatever their URLs; with a null hash, only the
		// same instance is equal.
		if (o instanceof DiaryMedia) {
			return mHash != null ? mHash.equals(((DiaryMedia) o).mHash) : o == this;
		} else if (o instanceof MediaData) {
			return mHash != null ? mHash.equals(((MediaData) o).mHash) : o == this;
		}
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		// Consistent with equals: equal hashes give equal codes, and a null hash gives 0.
		return mHash == null ? 0 : mHash.hashCode();
	}

	/**
	 * Images and audio produce a three-argument call. Video adds the poster URL as a fourth
	 * argument. An unknown type calls "debug".
	 */
	public String generateInsertCmd() {
		String cmd = "debug";

		if (isImg())
			cmd = "insertImage";
		else if (isAudio())
			cmd = "insertAudio";
		else if (isVideo())
			return String.format("javascript:%s('%s', '%s', '%s', '%s')", "insertVideo", mUrl, mMimetype, mHash,
					mPosterUrl);

		return String.format("javascript:%s('%s', '%s', '%s')", cmd, mUrl, mMimetype, mHash);
	}

	/**
	 * The cache file name comes from the hash and the extension from getCacheExt, so an item with
	 * an unknown type has an empty extension.
	 */
	public File getCacheFile(Context context) {
		return CacheManager.getInstance().getFile(context, mHash,
				MediaData.getCacheExt(mMimetype));
	}

	public boolean isAudio() {
		return !TextUtils.isEmpty(mMimetype) && mMimetype.startsWith("audio");
	}

	public boolean isImg() {
		return !TextUtils.isEmpty(mMimetype) && mMimetype.startsWith("image");
	}

	public boolean isVideo() {
		return !TextUtils.isEmpty(mMimetype) && mMimetype.startsWith("video");
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("MediaData [mMimetype=");
		builder.append(mMimetype);
		builder.append(", mHash=");
		builder.append(mHash);
		builder.append(", mUrl=");
		builder.append(mUrl);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mUrl);
		dest.writeString(mHash);
		dest.writeString(mMimetype);
		dest.writeString(mPosterUrl);
		dest.writeString(mPosterHash);
	}

	public static final Parcelable.Creator<MediaData> CREATOR = new Creator<MediaData>() {

		@Override
		public MediaData[] newArray(int size) {
			return new MediaData[size];
		}

		@Override
		public MediaData createFromParcel(Parcel source) {
			return new MediaData(source);
		}
	};
}
