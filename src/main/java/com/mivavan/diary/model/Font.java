/*
 * Describes a downloadable font, whose file lives in the app's external files directory as name
 * plus ".ttf".
 */
package com.mivavan.diary.model;

import android.content.Context;

import java.io.File;

public class Font {

	public int type = 0;
    public String name = "";
    public String url = "";
    public String cache = "";

    public void deleteFontFile(Context context){
    	// The boolean result of delete is ignored, so a missing file is not an error here.
    	getFontFile(context).delete();
    }

    public File getFontFile(Context context){
    	return new File(context.getExternalFilesDir(null), name+".ttf");
    }
	
}
