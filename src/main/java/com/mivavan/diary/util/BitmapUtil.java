/*
 * Bitmap and drawable helpers for letter avatars coloured by the hash of their text, for loading
 * images from files, URLs and video frames, and for flattening drawables into bitmaps. They also
 * overlay one drawable on another and decode large files at reduced size. The methods are
 * independent of each other, except that getAvatarDiaryPresent combines extractFirstChar and
 * colorFor, and createIcon builds on drawableToBitmap. Most loaders return null when a source is
 * missing or cannot be read.
 */
package com.mivavan.diary.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.mivavan.diary.core.model.Diary;
import com.mivavan.diary.view.TextDrawable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtil {

    /** Avatar colours, picked by the hash of the text so one name always gets the same colour. */
    private static final int[] AVATAR_COLORS = {0xFFE53935, 0xFF8E24AA, 0xFF3949AB, 0xFF039BE5,
            0xFF00897B, 0xFF7CB342, 0xFFFB8C00, 0xFF6D4C41};

    public static int colorFor(String text) {
        // Masking the sign bit keeps the index non-negative: a hash of -5 becomes 2147483643, and
        // 2147483643 % 8 is 3. A null text uses hash 0, which gives the first colour.
        return AVATAR_COLORS[((text == null ? 0 : text.hashCode()) & 0x7fffffff) % AVATAR_COLORS.length];
    }

    /** First character of the text, upper case; "?" for an empty text. */
    public static String extractFirstChar(String text) {
        if (text == null || text.trim().isEmpty())
            return "?";
        String t = text.trim();
        // offsetByCodePoints takes a whole code point, so a character made of a surrogate pair is
        // not cut in half.
        return t.substring(0, t.offsetByCodePoints(0, 1)).toUpperCase();
    }

    /** A letter badge for the diary's title. */
    public static Drawable getAvatarDiary(Context context, Diary diary) {
        return getAvatarDiaryPresent(context, diary == null ? null : diary.getTitle());
    }

    public static Drawable getAvatarDiaryPresent(Context context, String title) {
        return TextDrawable.builder(context).buildRound(extractFirstChar(title), colorFor(title));
    }

    /** The image file at path as a drawable, or null if there is none or it cannot be decoded. */
    public static Drawable getDrawable(Context context, String path) {
        // isFile also rejects directories and paths that do not exist.
        if (TextUtils.isEmpty(path) || !new File(path).isFile())
            return null;
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    /** Downloads and decodes an image; null on any failure. */
    public static Bitmap getBitmapFromURL(String src) {
        if (TextUtils.isEmpty(src))
            return null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
            // Both waits are capped at 15 seconds. The call blocks, and on the main thread Android
            // throws, which the catch turns into null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream input = null;
            try {
                input = connection.getInputStream();
                return BitmapFactory.decodeStream(input);
            } finally {
                if (input != null)
                    input.close();
                connection.disconnect();
            }
        } catch (Throwable e) {
            return null;
        }
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
            return ((BitmapDrawable) drawable).getBitmap();
        // Drawables without an intrinsic size report -1, so each side is raised to at least 1
        // pixel.
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /** The base drawable with the overlay drawn centred over it, as one bitmap. */
    public static Bitmap createIcon(Resources res, Drawable base, Drawable overlay) {
        // The copy is mutable because Canvas needs a mutable bitmap, and drawing straight onto a
        // BitmapDrawable's own bitmap would change that drawable.
        Bitmap bitmap = drawableToBitmap(base).copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int ow = Math.min(w, overlay.getIntrinsicWidth() > 0 ? overlay.getIntrinsicWidth() : w);
        int oh = Math.min(h, overlay.getIntrinsicHeight() > 0 ? overlay.getIntrinsicHeight() : h);
        // Centres the overlay, capped to the base's size. For example, a 48x48 overlay on a 96x96
        // base gets bounds 24,24,72,72, and an overlay without an intrinsic size covers the whole
        // base.
        overlay.setBounds((w - ow) / 2, (h - oh) / 2, (w + ow) / 2, (h + oh) / 2);
        overlay.draw(canvas);
        return bitmap;
    }

    public static InputStream bitmapToInputStream(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect; the whole encoded image is held in
        // memory.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    /** First frame of a video, or null when it cannot be read. */
    public static Bitmap getFirstFrameVideo(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            // Time 0 is in microseconds, and the finally block releases the retriever whether or
            // not this succeeds.
            return retriever.getFrameAtTime(0);
        } catch (Throwable e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Throwable ignored) {
            }
        }
    }

    public static boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED counts, so a read-only mount gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Decodes an image file scaled down so neither side is much above maxSide pixels. */
    public static Bitmap decodeScaled(File file, int maxSide) {
        if (file == null || !file.isFile())
            return null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        int sample = 1;
        // Doubles the sample while half the sampled size still reaches maxSide. For example,
        // 4000x3000 with maxSide 1280: 2000 reaches 1280, so the sample becomes 2; then 1000 and
        // 750 fall below, giving a 2000x1500 bitmap with each side below twice maxSide.
        while (opts.outWidth / (sample * 2) >= maxSide || opts.outHeight / (sample * 2) >= maxSide)
            sample *= 2;
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
    }
}
