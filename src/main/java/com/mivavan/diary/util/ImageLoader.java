package com.mivavan.diary.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.ImageView;

import com.mivavan.diary.view.TextDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads avatars and other images into ImageViews off the UI thread, with a memory cache and a file
 * cache. Sources: http(s) URLs (downloaded once into the file cache), content:// and file URIs,
 * plain file paths, and "101" + name, which stands for a letter avatar drawn from that name.
 */
public class ImageLoader {
    private static final String LETTER_PREFIX = "101";
    private static final int AVATAR_SIZE = 128;
    private static final LruCache<String, Bitmap> sMemory = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getRowBytes() * value.getHeight();
        }
    };

    private final Context mContext;
    private final int mStubId;

    public ImageLoader(Context context, int stubId) {
        mContext = context.getApplicationContext();
        mStubId = stubId;
    }

    private File getCacheDir() {
        File dir = new File(mContext.getCacheDir(), "images");
        dir.mkdirs();
        return dir;
    }

    private File getCacheFile(String url) {
        return new File(getCacheDir(), Integer.toHexString(url.hashCode()) + ".png");
    }

    /**
     * A URL the editor page can load for this image: the cached file once there is one (letter
     * avatars are drawn into it at once), otherwise the original URL.
     */
    public String getFileCachePath(String url) {
        if (TextUtils.isEmpty(url))
            return "";
        File file = getCacheFile(url);
        if (!file.exists() && url.startsWith(LETTER_PREFIX))
            getBitmap(url);
        return file.exists() ? Uri.fromFile(file).toString() : url;
    }

    /** Loads the image (blocking; call off the UI thread), or null if it cannot be had. */
    public Bitmap getBitmap(String url) {
        if (TextUtils.isEmpty(url))
            return null;
        Bitmap bitmap = sMemory.get(url);
        if (bitmap != null)
            return bitmap;
        try {
            File file = getCacheFile(url);
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            } else if (url.startsWith("http://") || url.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                File tmp = File.createTempFile("dl", ".tmp", getCacheDir());
                try {
                    copy(connection.getInputStream(), tmp);
                    connection.disconnect();
                    tmp.renameTo(file);
                } finally {
                    tmp.delete();
                }
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap == null)
                    file.delete();
            } else if (url.startsWith(LETTER_PREFIX)) {
                String name = url.substring(LETTER_PREFIX.length());
                bitmap = BitmapUtil.drawableToBitmap(sizedLetter(name));
                OutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } else if (url.contains("://")) {
                InputStream in = mContext.getContentResolver().openInputStream(Uri.parse(url));
                if (in != null) {
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                }
            } else {
                bitmap = BitmapFactory.decodeFile(url);
            }
        } catch (Throwable e) {
            bitmap = null;
        }
        if (bitmap != null)
            sMemory.put(url, bitmap);
        return bitmap;
    }

    private TextDrawable sizedLetter(String name) {
        TextDrawable d = TextDrawable.builder(mContext).buildRound(BitmapUtil.extractFirstChar(name), BitmapUtil.colorFor(name));
        d.setBounds(0, 0, AVATAR_SIZE, AVATAR_SIZE);
        return d;
    }

    private static void copy(InputStream in, File file) throws java.io.IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        } finally {
            out.close();
            in.close();
        }
    }

    /**
     * Shows the placeholder, then the image once loaded, unless the view was given another URL
     * meanwhile.
     */
    public void displayImage(final String url, final ImageView imageView) {
        imageView.setTag(url);
        Bitmap cached = url == null ? null : sMemory.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        if (mStubId != 0)
            imageView.setImageResource(mStubId);
        else
            imageView.setImageDrawable(null);
        if (TextUtils.isEmpty(url))
            return;
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return getBitmap(url);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null && url.equals(imageView.getTag()))
                    imageView.setImageBitmap(bitmap);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Drops the memory cache and the cached files. */
    public void clearCache() {
        sMemory.evictAll();
        File[] files = getCacheDir().listFiles();
        if (files != null)
            for (File f : files)
                f.delete();
    }
}
