/*
 * Names timestamped photo and video files in the shared Pictures and Movies folders, and asks the
 * media scanner to index a saved file. The returned File objects are only paths, and nothing is
 * created here.
 */
package com.mivavan.keyboard.Util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class FileUtil {
    public static void addImageToGal(Activity activity, Uri contentUri) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(contentUri);
        activity.sendBroadcast(mediaScanIntent);
    }

    public static File getCapturedPhotoFile() {
        // Two calls in the same millisecond get the same name.
        String fileName = String.format("photo_%s.jpg", System.currentTimeMillis());
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fileName);
    }

    public static File getRecordVideoFile() {
        String fileName = String.format("video_%s.mp4", System.currentTimeMillis());
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), fileName);
    }
}
