/*
 * Static string helpers for diary backup and export. They escape plain text into HTML, build img
 * tags for media and append them to content, split file names into extension, base name and last
 * path segment, and classify attachment MIME strings. The methods keep no state; makeHtmlContent
 * builds on generateImgTag, and RestoreFileUtil filters zip files with getExtension.
 */
package com.mivavan.diary.backup.util;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Pair;

import com.mivavan.diary.backup.model.KeyParserXml;
import com.mivavan.diary.core.model.DiaryMedia;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class MyUtil implements KeyParserXml {

    /**
     * Encodes in one pass. Example: "a  b<" becomes "a &nbsp;b&lt;", and "é" (code 233) becomes
     * "&#233;".
     */
    public static String convertToHTMLText(String text) {
        StringBuilder out = new StringBuilder();
        boolean wasLastCharSpace = false; //track if last char was a space
        for (char c : text.toCharArray()) {

            // every second space of a run becomes &nbsp;
            if (c == ' ') {
                if (wasLastCharSpace) {
                    out.append("&nbsp;");
                    wasLastCharSpace = false; //reset space flag
                    continue;
                }
                wasLastCharSpace = true;
            } else
                wasLastCharSpace = false;

                switch (c) {
                    case '<':
                        out.append("&lt;");
                        break;
                    case '>':
                        out.append("&gt;");
                        break;
                    case '&':
                        out.append("&amp;");
                        break;
                    case '"':
                        out.append("&quot;");
                        break;
                    case '\n':
                        out.append("<br>");
                        break;
                    case '\t':
                        out.append("&nbsp; &nbsp; &nbsp;");
                        break;

                    default:
                        if (c < 128)
                            out.append(c);
                        else
                            out.append("&#").append((int) c).append(";");

                }
            }


        return out.toString();
    }

    /**
     * The argument goes before the timestamp, not after it, giving argument + "_" +
     * yyyyMMdd_HHmmss in the default time zone and locale.
     */
    public static String generateCurrentTimeName(String ext) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date date = new Date();
        return ext + "_" + format.format(date);
    }

    /**
     * The media hash is written to both the id and the hash attributes, and mUrl becomes src. No
     * attribute value is escaped.
     */
    public static String generateImgTag(DiaryMedia media) {
        StringBuilder builder = new StringBuilder();
        builder.append("<img").append(" ");
        builder.append("class").append("=").append("\"").append("responsive media_edit_mode").append("\"").append(" ");
        builder.append("src").append("=").append("\"").append(media.mUrl).append("\"").append(" ");
        builder.append("id").append("=").append("\"").append(media.mHash).append("\"").append(" ");
        builder.append("hash").append("=").append("\"").append(media.mHash).append("\"");
        builder.append(">");
        return builder.toString();
    }

    /**
     * Takes the text after the last dot: "a.tar.gz" gives "gz", "name." gives "", and a name with
     * no dot gives "".
     */
    public static String getExtension(String string) {
        return string.lastIndexOf(".") == -1 ? "" : string.substring(string.lastIndexOf(".") + 1, string.length());
    }

    public static String getMimeTypeFromTypeAttachment(String mAttachment) {
        if (!TextUtils.isEmpty(mAttachment)) {
            if (mAttachment.equalsIgnoreCase("photo")) {
            }
            {
                return "image/*";
            }
        }
        return "image/*";
    }

    /**
     * String.split drops trailing empty parts, so "a/b/c.jpg" gives "c.jpg" and "a/b/" gives "b".
     */
    public static String getNameAttachment(String path) {
        String[] name = path.split("/");
        return name[name.length - 1];
    }

    /**
     * Null, empty and any non-"image" prefix all give "undefine".
     */
    public static String getTypeAttachemnt(String mAttachment) {
        if (!TextUtils.isEmpty(mAttachment) && mAttachment.startsWith("image")) {
            return "photo";
        }
        return "undefine";
    }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        // A read-only mount reports a different state, so it returns false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public static boolean isImg(String mAttachment) {
        return mAttachment.contains("image/");
    }


    public static boolean isXml(String mAttachment) {
        return mAttachment.contains("text/xml");
    }

    /**
     * Tags follow the content in list order; an empty list returns content unchanged.
     */
    public static String makeHtmlContent(String content, ArrayList<DiaryMedia> photos) {
        String result = content;
        for (DiaryMedia photo : photos) {
            result += generateImgTag(photo);
        }
        return result;
    }

    /**
     * Because iLastDot must be above 0, ".hidden" is returned unchanged, while
     * getExtension(".hidden") gives "hidden"; "a.zip" gives "a".
     */
    public static String removeIntension(String _fileName) {
        int iLastDot = _fileName.lastIndexOf(".");
        return iLastDot > 0 ? _fileName.substring(0, iLastDot) : _fileName;
    }

    /**
     * A literal replacement of every occurrence of first with second; no regex is involved.
     */
    public static String replaceHash(String content, Pair<String, String> hashReplaces) {
        return content.replace(hashReplaces.first, hashReplaces.second);
    }

}
