/*
 * Lazily created singleton that wraps a DiskLruInputStreamCache and names every entry as an id, a
 * dot and an extension. init must run before the other cache calls, because mDiskCache stays null
 * until then. getInputStream and the resId overload of putInputStream swallow the resulting
 * NullPointerException, while the other calls let it escape. getFile and deleteFile work on plain
 * files in the folder from StorageUtil.getMediaCacheFolder.
 */
package com.mivavan.diary.cache;

import android.content.Context;

import com.mivavan.diary.util.StorageUtil;

import java.io.File;
import java.io.InputStream;
import java.util.UUID;

public class CacheManager {
	/**
	 * 1024*1024*1024 is 1073741824, computed in int arithmetic below Integer.MAX_VALUE and then
	 * widened to long.
	 */
	private static long DISK_IMAGECACHE_SIZE_1GB = 1024 * 1024 * 1024;
	private static CacheManager mInstance;
	private DiskLruInputStreamCache mDiskCache;

	public static CacheManager getInstance() {
		if (mInstance == null) {
			mInstance = new CacheManager();
		}
		return mInstance;
	}

	public void clearData() {
		mDiskCache.clearCache();
	}

	public void deleteFile(Context context, String resId, String extension) {
		try {
			File file = getFile(context, resId, extension);
			file.delete();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public String genUId() {
		return UUID.randomUUID().toString();
	}

	public File getFile(Context context, String resId, String extension) {
		File cacheFolder = StorageUtil.getMediaCacheFolder(context);
		return new File(cacheFolder, resId + "." + extension);
	}

	public InputStream getInputStream(String resId, String extension) {
		InputStream is = null;
		try {
			is = mDiskCache.getInputStream(resId + "." + extension);
		} catch (NullPointerException e) {
		}
		return is;
	}

	public void init(Context context, float limitInGb) {
		// Example: a limitInGb of 0.5 gives 0.5 * 1073741824 = 536870912 bytes.
		mDiskCache = new DiskLruInputStreamCache(context, (long) (limitInGb
				* DISK_IMAGECACHE_SIZE_1GB));
	}

	/**
	 * Stores under a fresh random UUID and returns that id, so the caller can read the entry back
	 * later with the same extension.
	 */
	public String putInputStream(InputStream is, String extension) {
		String uid = genUId();
		mDiskCache.put(uid + "." + extension, is);
		return uid;
	}

	public void putInputStream(String resId, InputStream is, String extension) {
		try {
			mDiskCache.put(resId + "." + extension, is);
		} catch (NullPointerException e) {
		}
	}

	public void rebuldCache() {
		mDiskCache.rebuildCache();
	}

	public void setMaxSizeCache(float limitInGb) {
		mDiskCache.setMaxSizeCache(limitInGb);
	}

}
