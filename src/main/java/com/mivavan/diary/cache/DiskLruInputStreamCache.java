/*
 * Stores input streams as entries of a DiskLruCache opened on the media cache folder, and hands
 * them back as plain file streams opened straight from that folder by key. Writes go through an
 * editor that is committed only after the whole stream has been copied, and aborted otherwise.
 * When the cache failed to open, put returns "" and setMaxSizeCache does nothing, while clearCache
 * and rebuildCache swallow the resulting exception.
 */
package com.mivavan.diary.cache;

import android.content.Context;

import com.mivavan.diary.util.Logging;
import com.mivavan.diary.util.StorageUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DiskLruInputStreamCache {

	public static int IO_BUFFER_SIZE = 8 * 1024;
	private DiskLruCache mDiskCache;
	private File mCacheFolder;

	public DiskLruInputStreamCache(Context context, long maxSize) {
		try {
			// On IOException mDiskCache stays null and the methods below skip the cache.
			mCacheFolder = StorageUtil.getMediaCacheFolder(context);
			mDiskCache = DiskLruCache.open(
					mCacheFolder, 1, 1, maxSize);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies in IO_BUFFER_SIZE chunks into value 0 of the editor and returns false if reading or
	 * writing throws. An IOException from close still reaches put. The input stream is not closed
	 * here; the caller keeps ownership of it.
	 */
	private boolean writeInPutStreamToFile(InputStream in,
			DiskLruCache.Editor editor) throws IOException {
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(editor.newOutputStream(0));
			byte[] buffer = new byte[IO_BUFFER_SIZE];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.flush();
			return true;
		} catch (Exception e) {
			Logging.e(e);
			return false;
		} finally {
			if (out != null)
				out.close();
		}
	}

	public void clearCache() {
		try {
			mDiskCache.delete();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public File getCacheFolder() {

		// Falls back to the folder from StorageUtil when the cache could not be opened.
		return mDiskCache != null ? mDiskCache.getDirectory() : mCacheFolder;
	}

	/**
	 * Returns null when no file named key exists or it cannot be opened. The caller must close the
	 * returned stream.
	 */
	public InputStream getInputStream(String key) {
		File file = new File(getCacheFolder(), key);
		if (file.exists()) {
			try {
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Returns "" when the cache is unavailable, edit yields null or the entry is aborted, and the
	 * key once stored.
	 */
	public String put(String key, InputStream is) {
		DiskLruCache.Editor editor = null;
		if (mDiskCache == null) {
			return "";
		}
		try {
			editor = mDiskCache.edit(key);
			if (editor == null) {
				return "";
			}
			if (writeInPutStreamToFile(is, editor)) {
				mDiskCache.flush();
				editor.commit();

			} else {
				editor.abort();
				return "";
			}
			return key;
		} catch (IOException e) {
			try {
				if (editor != null) {
					editor.abort();
				}
			} catch (IOException ignored) {
			}
		}
		return "";
	}

	public void rebuildCache() {
		try {
			mDiskCache.rebuildJournal();
		} catch (Throwable e) {

		}
	}

	public void setMaxSizeCache(float limitInGb) {
		// 1 GB in bytes
		if (mDiskCache != null)
			mDiskCache.setMaxSize((long) (1073741824L * limitInGb));
	}
}
