/*
 * Lists the entries of a backup folder that a restore picker can offer: every subdirectory, plus
 * each file whose extension is zip in any letter case, sorted with FileNameComperator.
 */
package com.mivavan.diary.backup.restorepicker;

import android.text.TextUtils;

import com.mivavan.diary.backup.util.MyUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class RestoreFileUtil {

    public static ArrayList<File> getFiles(String filePath) {

        ArrayList<File> files = new ArrayList<File>();
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            // listFiles gives null when the path is not a readable directory, so the list stays
            // empty; any failure while sorting is caught, leaving listing order.
            File[] fileArray = file.listFiles();
            if (fileArray != null) {
                for (File f : fileArray) {
                    if (f.isDirectory()
                            || MyUtil.getExtension(f.getName()).equalsIgnoreCase("zip")) {
                        files.add(f);
                    }
                }
            }

        }

        try {
            Collections.sort(files, new FileNameComperator());
        } catch (Throwable e) {
        }
        return files;

    }

}
