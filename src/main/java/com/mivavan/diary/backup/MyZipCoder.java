/*
 * Packs a backup into one zip file in a folder on external storage. The XML file goes in at the
 * root as BetterDiaryBackup.xml, and each media file found in CacheManager goes in under media/ as
 * its hash plus its cache extension. Media missing from the cache are left out. Returns true once
 * the zip is closed, and false when the file cannot be opened or any read or write fails.
 */
package com.mivavan.diary.backup;

import android.content.Context;
import android.os.Environment;

import com.mivavan.diary.core.cache.CacheManager;
import com.mivavan.diary.core.model.DiaryMedia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MyZipCoder {
    public static String FOLDER_DIARO_BACKUP_PATH = "/Diaro/backup", FOLDER_MEDIA_BACKUP_PATH = "media", NAME_BACKUP_TEMP_XML, FOLDER_DIARY_BACKUP_PATH = "/BetterDiary/backup", NAME_BACKUP_XML = "BetterDiaryBackup.xml";
    private Context mContext;

    public MyZipCoder(Context context) {
        mContext = context;
    }

    static {
        // Set in a static initializer, so the name exists before any code reads it from the class.
        NAME_BACKUP_TEMP_XML = "BackUpTemp";
    }

    public boolean createZip(String name, File source, ArrayList<DiaryMedia> mArrayAttachment) {
        try {
            InputStream origin = null;
            // One 1 KB buffer is reused for the XML and for every media stream.
            byte data[] = new byte[1024];

            /** Create Folder for backup */
            File folderBackup = new File(Environment.getExternalStorageDirectory() + FOLDER_DIARY_BACKUP_PATH);

            if (!folderBackup.exists()) {
                folderBackup.mkdirs();
            }
            // FileOutputStream truncates an existing zip of the same name, so repeating a name
            // replaces the older backup.
            File f = new File(folderBackup, name + ".zip");

            FileOutputStream dest = new FileOutputStream(f);
            ZipOutputStream zip = new ZipOutputStream(dest);
            try {

            // create xml files
            ZipEntry entryXml = new ZipEntry(NAME_BACKUP_XML);
            // The XML entry is written first, so it precedes every media entry in the archive.
            zip.putNextEntry(entryXml);
            FileInputStream xmlBW = new FileInputStream(source);
            try {
            int lengthXml;
            while ((lengthXml = xmlBW.read(data)) > 0) {
                zip.write(data, 0, lengthXml);
            }
            } finally {
                xmlBW.close();
            }
            zip.closeEntry();

            // create media files
            for (DiaryMedia item : mArrayAttachment) {
                // A media not in the cache (e.g. never downloaded) is left out.
                origin = CacheManager.getInstance().getInputStream(item.mHash, DiaryMedia.getCacheExt(item.mMimetype));
                if (origin == null)
                    continue;
                try {
                ZipEntry entry = new ZipEntry(FOLDER_MEDIA_BACKUP_PATH + "/"
                        + item.mHash + "." + DiaryMedia.getCacheExt(item.mMimetype));
                zip.putNextEntry(entry);
                int count;
                while ((count = origin.read(data)) > 0) {
                    zip.write(data, 0, count);
                }
                } finally {
                    origin.close();
                }
                zip.closeEntry();

            }
            // On an IOException the streams are closed, the zip may be partial and false is
            // returned.
            } finally {
                // Closing the zip writes its central directory; if an exception skips this, the
                // file on disk is not a readable archive.
                zip.close();
            }
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
