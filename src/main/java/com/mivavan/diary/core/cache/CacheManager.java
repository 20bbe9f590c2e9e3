/*
 * Singleton front for the disk cache of media streams: each entry is stored under a key made of a
 * path or generated id, a dot, then the md5, and getFile builds the matching file name in the
 * media cache folder. init must run before the other cache methods, because mDiskCache stays null
 * until then and most methods use it directly.
 */
package com.mivavan.diary.core.cache;

import android.content.Context;

import com.mivavan.diary.core.util.StorageUtil;

import java.io.File;
import java.io.InputStream;
import java.util.UUID;

public class CacheManager{
	private static CacheManager mInstance;
	private DiskLruInputStreamCache mDiskCache;
	/**
	 * 1024*1024*1024 still fits in an int; init scales it by max_size, so 0.5 gives a limit of
	 * 536870912 bytes.
	 */
	private static long DISK_IMAGECACHE_SIZE_1GB = 1024 * 1024 * 1024;

	public static CacheManager getInstance() {
		if (mInstance == null) {
			mInstance = new CacheManager();
		}
		return mInstance;
	}

	public void clearData() {
		mDiskCache.clearCache();
	}

	public void deleteFile(Context context, String path, String md5) {
		try {
			getFile(context, path, md5).delete();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public String genUId() {
		return UUID.randomUUID().toString();
	}

	public File getFile(Context context, String path, String md5) {
		File cacheFolder = StorageUtil.getMediaCacheFolder(context);
		return new File(cacheFolder, path + "." + md5);
	}

	public InputStream getInputStream(String url, String md5) {
		try {

			return mDiskCache.getInputStream(url + "." + md5);

		} catch (NullPointerException e) {
			return null;
		}
	}

	public void init(Context context, float max_size) {
		try {
			mDiskCache = new DiskLruInputStreamCache(
					context,
					(long) (DISK_IMAGECACHE_SIZE_1GB * max_size));
		} catch (Throwable e) {
		}
	}

	/**
	 * Stores under a fresh random UUID and returns only that UUID, without the md5 suffix, so
	 * callers must keep the md5 to read the entry back.
	 */
	public String putInputStream(InputStream input, String md5) {
		String uid = genUId();
		mDiskCache.put(uid + "." + md5, input);
		return uid;
	}

	public void putInputStream(String path, InputStream input, String md5) {
		try {

			mDiskCache.put(path + "." + md5, input);
		} catch (NullPointerException e) {
		}

	}

	public void rebuldCache() {
		mDiskCache.rebuildCache();
	}

	public void setMaxSizeCache(float max_size) {
		mDiskCache.setMaxSizeCache(max_size);
	}
}
