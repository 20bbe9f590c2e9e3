/*
 * File helpers for app storage: choosing and creating cache folders, reading text from cache
 * files, content URIs and raw resources, and writing or deleting cache files. The read methods all
 * go through readInputStream and turn any failure into an empty string, while the cache read,
 * write and delete methods share the context's internal cache directory keyed by file name.
 */
package com.mivavan.diary.core.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.mivavan.diary.core.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class StorageUtil {

    /**
     * When external storage is mounted, the named private app directory is used; otherwise the
     * shared internal cache directory is returned and the name is ignored. Either way the folder
     * is created if missing.
     */
    public static File createCacheDir(Context context, String cacheDirName) {
        File cacheDir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cacheDir = context.getDir(cacheDirName, Context.MODE_PRIVATE);
            Log.e("CACHE_IMAGE", "Cache dir initialized at SD card " + cacheDir.getAbsolutePath());
        } else {
            cacheDir = context.getCacheDir();
            Log.e("CACHE_IMAGE", "Cache dir initialized at phone storage " + cacheDir.getAbsolutePath());
        }
        if (!cacheDir.exists()) {
            Log.e("CACHE_IMAGE", "Cache dir not existed, creating");
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    public static void deleteCacheFile(Context context, String fileName) {
        try {
            // Deletes from the internal cache directory, the same one that readCacheFile and
            // writeCacheFile use.
            File file = new File(context.getCacheDir(), fileName);
            file.delete();
        } catch (Throwable throwable) {
            Logging.e(throwable);
        }
    }

    public static void deleteFile(File file) {
        try {
            file.delete();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call stores the chosen path in Config, so later calls return it unchanged even if
     * storage availability changes. The external files directory is preferred and the internal
     * files directory is the fallback.
     */
    public static String getAppCacheFolder(Context context) {
        Config config = Config.get(context);
        if (TextUtils.isEmpty(config.getPathCache())) {
            File externalStorage = context.getExternalFilesDir("");
            if (externalStorage == null || !externalStorage.exists()) {
                externalStorage = context.getFilesDir();
            }
            config.setPathCache(externalStorage.getAbsolutePath());
        }
        return config.getPathCache();
    }

    public static File getMediaCacheFolder(Context context) {
        // Appends "media/" to the app cache folder and creates it on every call; an existing
        // folder is left as is.
        String path = String.format("%s/media/", getAppCacheFolder(context));
        File pathFolder = new File(path);
        pathFolder.mkdirs();
        return pathFolder;
    }

    public static String readCacheFile(Context context, String fileName) {
        // A missing or unreadable file yields an empty string after logging.
        String text = "";
        try {
            File file = new File(context.getCacheDir(), fileName);
            FileInputStream fis = new FileInputStream(file);
            text = readInputStream(fis);
        } catch (Throwable throwable) {
            Logging.e(throwable);
        }
        return text;
    }

    public static String readFile(Context context, Uri uri) {
        String data = "";
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            data = readInputStream(inputStream);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return data;
    }

    /**
     * Every line, including the last, gets a trailing newline, so input "a\nb" comes back as
     * "a\nb\n". Read errors are rethrown as RuntimeException, which each caller catches and turns
     * into an empty string; the reader is closed in all cases.
     */
    private static String readInputStream(InputStream inputStream) {
        StringBuilder buf = new StringBuilder("");
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                buf.append(line);
                buf.append('\n');
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            throw new RuntimeException(throwable);
        } finally {
            try {
                reader.close();
            } catch (Throwable ignored) {
            }
        }
        return buf.toString();
    }

    public static String readRawFile(Context context, int resId) {
        String data = "";
        try {
            InputStream inputStream = context.getResources().openRawResource(resId);
            data = readInputStream(inputStream);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return data;
    }

    /**
     * Replaces any existing file with the given text; a failure is logged and nothing is returned
     * to the caller.
     */
    public static void writeCacheFile(Context context, String fileName, String data) {
        try {
            File file = new File(context.getCacheDir(), fileName);
            PrintWriter out = new PrintWriter(file);
            out.print(data);
            out.close();
        } catch (Throwable throwable) {
            Logging.e(throwable);
        }
    }
}
