/*
 * Describes a font by type, name, URL and cache string. It maps the name to a .ttf file in the
 * app's external files directory, and deleteFontFile removes that file.
 */
package com.mivavan.diary.core.model;

import android.content.Context;

import java.io.File;

public class Font {
    public int type = 0;
    public String name = "";
    public String url = "";
    public String cache = "";

    public void deleteFontFile(Context context) {
        getFontFile(context).delete();
    }

    public File getFontFile(Context context) {
        return new File(context.getExternalFilesDir(null), name + ".ttf");
    }
}
