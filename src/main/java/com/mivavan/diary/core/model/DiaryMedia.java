/*
 * A MediaData for diary attachments that adds a sync flag and a local id. It is built either from
 * a URL alone or from a MIME type and hash, in which case it composes its own URL.
 */
package com.mivavan.diary.core.model;

public class DiaryMedia extends MediaData {
    public int sync = 0;
    public long id;
    public DiaryMedia(String url){
        mUrl = url;
    }
    public DiaryMedia(String mimeType, String hash) {
        mMimetype = mimeType;
        mHash = hash;
        mUrl = String.format("%s//%s?m=%s", getScheme(), mHash, mMimetype);
    }
    @Override
    public boolean equals(Object o) {
        // A null hash on the other item throws inside the try, and the method reports not equal.
        try {

            if (o instanceof DiaryMedia)
                return ((DiaryMedia) o).mHash.equals(mHash);
            else if (o instanceof MediaData) {
                return ((MediaData) o).mHash.equals(mHash);
            } else {
                return super.equals(o);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    private String getScheme() {
        if (isImg())
            return "dimg:";
        if (isVideo())
            return "dvideo:";
        if (isAudio())
            return "daudio:";
        return "";
    }
}
