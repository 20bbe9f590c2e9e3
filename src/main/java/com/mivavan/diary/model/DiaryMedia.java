/*
 * Represents one media item attached to a diary entry, adding a row id and a sync flag to
 * MediaData. The hash constructor derives a custom-scheme URL from the mime type and hash.
 * Equality follows the hash, as in MediaData.
 */
package com.mivavan.diary.model;

public class DiaryMedia extends MediaData {

	public long id;
	public int sync = 0;
	public DiaryMedia(String url) {
		this.mUrl = url;

	}

	public DiaryMedia(String mimetype, String hash) {
		this.mMimetype = mimetype;
		this.mHash = hash;
		
		//update url
		this.mUrl = String.format("%s//%s?m=%s", getScheme(), this.mHash, this.mMimetype);
		
	}
	
	private String getScheme(){
		String scheme = "";
		if (isImg()) scheme="dimg:";
		else if (isVideo()) scheme = "dvideo:";
		else if (isAudio()) scheme="daudio:";
		
		return scheme;
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof DiaryMedia){
			return mHash != null ? mHash.equals(((DiaryMedia) o).mHash) : o == this;
		}else if(o instanceof MediaData){
			return mHash != null ? mHash.equals(((MediaData) o).mHash) : o == this;
		}
		return super.equals(o);
	}
}
