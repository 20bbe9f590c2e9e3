/*
 * Keeps decoded bitmaps in one process-wide LRU memory cache keyed by string, created lazily on
 * the first getInstance call. The budget and each entry's weight are both measured in kilobytes,
 * so least recently used bitmaps are evicted once their total passes the heap share given at
 * construction.
 */
package com.mivavan.diary.util.PhotoLoader;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

public class ImageCache {

    private static ImageCache cacheInstance;
    private LruCache<String, Bitmap> mMemoryCache;

    @TargetApi(12) public static int getBitmapSize(Bitmap value) {
        if (Utils.hasHoneycombMR1()) {
            // Both branches give the bitmap's pixel byte count; the row-bytes product is the
            // fallback below API level 12.
            return value.getByteCount();
        } else {
            return value.getRowBytes() * value.getHeight();
        }
    }

    public static ImageCache getInstance() {
        if (cacheInstance == null) {
            // Sized at an eighth of the heap limit.
            cacheInstance = new ImageCache(0.125f);
        }
        return cacheInstance;
    }

    private ImageCache(float percentOfAvailableMemory) {
        init(percentOfAvailableMemory);
    }

    private void init(float percentOfAvailableMemory) {
        int cacheSize = calculateMemCacheSize(percentOfAvailableMemory);
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                int size = ImageCache.getBitmapSize(value) / 1024;
                // Bitmaps under 1024 bytes round down to 0 KB, so they are charged 1 and every
                // entry weighs something.
                return size == 0 ? 1 : size;
            }
        };
    }

    public static int calculateMemCacheSize(float percent) {
        long maxSize = Runtime.getRuntime().maxMemory();
        // The result is in kilobytes to match sizeOf: a 256 MB heap limit at 0.125 gives 268435456
        // * 0.125 / 1024 = 32768 KB.
        return Math.round((maxSize * percent) / 1024);
    }

    public void addBitmapToCache(String data, Bitmap bitmap) {
        if (!TextUtils.isEmpty(data) && bitmap != null) {
            // Check if already has cache
            if (mMemoryCache != null && mMemoryCache.get(data) == null) {
                // An existing entry is never replaced, so the first bitmap stored under a key
                // stays until it is evicted.
                mMemoryCache.put(data, bitmap);
            }
        }
    }

    public Bitmap getBitmapFromMemCache(String data) {
        if (mMemoryCache != null) {
            final Bitmap memBitmap = mMemoryCache.get(data);
            if (memBitmap != null) {
                return memBitmap;
            }
        }
        return null;
    }
}
