/*
 * Reads the device's image media index with the most recently modified images first. Each row
 * whose file still exists on disk becomes a Photo holding its file Uri, name, date taken,
 * description and coordinates. Collection stops once count photos are gathered or the rows run
 * out. Any failure is logged and rethrown as KeyboardException, and the cursor is closed on every
 * path.
 */
package com.mivavan.keyboard.Util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.mivavan.keyboard.KeyboardException;
import com.mivavan.keyboard.Model.Photo;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * Util class
 */
public class GalleryUtil {

    public static List<Photo> getLatestPhotos(ContentResolver cr, int count) throws KeyboardException {
        List<Photo> photoList = new ArrayList<Photo>();
        String[] projection =
                new String[]{
                        MediaStore.Images.ImageColumns.DATA,
                        MediaStore.Images.ImageColumns.DISPLAY_NAME,
                        MediaStore.Images.ImageColumns.DATE_TAKEN,
                        MediaStore.Images.ImageColumns.DESCRIPTION,
                        MediaStore.Images.ImageColumns.LATITUDE,
                        MediaStore.Images.ImageColumns.LONGITUDE,
                };
        // Sorts by modification time, not by the date taken that is stored in each Photo.
        final String orderBy = String.format("%s DESC", MediaStore.Images.ImageColumns.DATE_MODIFIED);
        Cursor imageCursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, orderBy);
        try {
            // A null cursor or an empty result returns an empty list.
            if (imageCursor != null && imageCursor.moveToFirst()) {
                do {
                    String uriStr = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                    File photoFile = new File(uriStr);
                    // Rows whose file has been deleted are skipped and do not count toward the
                    // limit.
                    if (photoFile.exists()) {
                        Uri uri = Uri.fromFile(photoFile);
                        String name = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                        Date dateTaken = new Date(imageCursor.getLong(imageCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN)));
                        String desc = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.ImageColumns.DESCRIPTION));
                        double lat = imageCursor.getDouble(imageCursor.getColumnIndex(MediaStore.Images.ImageColumns.LATITUDE));
                        double lng = imageCursor.getDouble(imageCursor.getColumnIndex(MediaStore.Images.ImageColumns.LONGITUDE));

                        Photo photo = new Photo(uri, name, dateTaken, desc, lat, lng);
                        photoList.add(photo);
                    }
                } while (imageCursor.moveToNext() && photoList.size() < count);
            }

        } catch (Exception e) {
            Logging.e("Error get latest photo: %s", e.getMessage());
            throw new KeyboardException(e.getMessage());
        } finally {
            if (imageCursor != null && !imageCursor.isClosed()) {
                imageCursor.close();
            }
        }

        return photoList;
    }
}
