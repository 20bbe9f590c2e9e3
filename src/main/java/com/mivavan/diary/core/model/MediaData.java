/*
 * Describes one media item by MIME type, hash, URL, and an optional poster URL and hash. It can be
 * passed between Android components as a Parcelable. The MIME prefix decides its kind, its cache
 * file extension and the JavaScript call that generateInsertCmd returns to insert it, with every
 * argument escaped by jsString.
 */
package com.mivavan.diary.core.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.mivavan.diary.core.cache.CacheManager;

import java.io.File;

public class MediaData implements Parcelable {

    /**
     * Rebuilds each item through the Parcel constructor and allocates typed arrays for the
     * framework.
     */
    public static final Creator<MediaData> CREATOR = new Creator<MediaData>() {
        @Override
        public MediaData createFromParcel(Parcel source) {
            return new MediaData(source);
        }

        @Override
        public MediaData[] newArray(int size) {
            return new MediaData[size];
        }
    };

    public String mMimetype;

    public String mHash;

    public String mUrl;

    public String mPosterUrl;

    public String mPosterHash;

    public MediaData() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: URL, hash, MIME type,
     * poster URL, poster hash. Changing one side alone would shift every later field.
     */
    public MediaData(Parcel source) {
        mUrl = source.readString();
        mHash = source.readString();
        mMimetype = source.readString();
        mPosterUrl = source.readString();
        mPosterHash = source.readString();
    }

    public MediaData(String url, String mime, String hash) {
        mMimetype = mime;
        mUrl = url;
        mHash = hash;
    }

    /**
     * Only the MIME prefix counts, so image/jpeg still maps to png, and a null, empty or other
     * type maps to "".
     */
    public static String getCacheExt(String currentMimeType) {
        if (!TextUtils.isEmpty(currentMimeType) && currentMimeType.startsWith("image"))
            return "png";
        if (!TextUtils.isEmpty(currentMimeType) && currentMimeType.startsWith("video"))
            return "mp4";
        if (!TextUtils.isEmpty(currentMimeType) && currentMimeType.startsWith("audio"))
            return "mp3";
        return "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Compares by hash only; a null hash never matches.
        if (o instanceof DiaryMedia)
            return mHash != null && mHash.equals(((DiaryMedia) o).mHash);
        else if (o instanceof MediaData) {
            return mHash != null && mHash.equals(((MediaData) o).mHash);
        } else {
            return super.equals(o);
        }
    }

    /**
     * Images and audio call insertImage or insertAudio with URL, MIME type and hash, video calls
     * insertVideo with the poster URL added, and any other type calls debug. For example, an
     * image/png with URL u and hash ab gives javascript:insertImage('u', 'image/png', 'ab').
     */
    public String generateInsertCmd() {
        String command = "debug";
        if (isImg()) {
            command = "insertImage";
        } else if (isAudio()) {
            command = "insertAudio";
        } else if (isVideo()) {
            // The poster URL is passed as a fourth argument.
            return String.format("javascript:%s('%s', '%s', '%s', '%s')", "insertVideo", jsString(mUrl), jsString(mMimetype), jsString(mHash), jsString(mPosterUrl));
        }
        return String.format("javascript:%s('%s', '%s', '%s')", command, jsString(mUrl), jsString(mMimetype), jsString(mHash));
    }

    private static String jsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '-' || c == '_' || c == ':' || c == '/' || c == '?' || c == '=') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Asks CacheManager for the file keyed by the hash and the extension getCacheExt gives for the
     * MIME type.
     */
    public File getCacheFile(Context context) {
        return CacheManager.getInstance().getFile(context, mHash, getCacheExt(mMimetype));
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
        return "MediaData [mMimetype=" + mMimetype + ", mHash=" + mHash + ", mUrl=" + mUrl + "]";
    }

    /**
     * Must keep the same field order that the Parcel constructor reads.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUrl);
        dest.writeString(mHash);
        dest.writeString(mMimetype);
        dest.writeString(mPosterUrl);
        dest.writeString(mPosterHash);
    }

}
