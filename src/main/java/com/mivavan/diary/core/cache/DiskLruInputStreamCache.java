/*
 * Wraps a DiskLruCache in the media cache folder, with one value per key, so whole input streams
 * can be stored and later opened again. put copies the stream through an editor, flushes and
 * commits, or aborts when the entry's output stream can't be opened or an IOException escapes.
 * getInputStream skips the cache's own lookup and opens the file named exactly by the key inside
 * the cache directory, returning null when no such file exists.
 */
package com.mivavan.diary.core.cache;

import android.content.Context;

import com.mivavan.diary.core.util.Logging;
import com.mivavan.diary.core.util.StorageUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class DiskLruInputStreamCache{
	/**
	 * Chunk size, 8 KB, for copying a stream into a cache entry.
	 */
	public static int IO_BUFFER_SIZE = 8 * 1024;
	private DiskLruCache mDiskCache;

	public DiskLruInputStreamCache(Context context, long maxsize) {
		File cacheFolder = StorageUtil.getMediaCacheFolder(context);

		try {
			// Opens with app version 1 and one value per entry; if opening fails mDiskCache stays
			// null.
			mDiskCache = DiskLruCache.open(cacheFolder, 1, 1, maxsize);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Returns false when the entry's output stream could not be opened or the copy failed.
	private boolean writeInPutStreamToFile(InputStream initialStream, DiskLruCache.Editor editor)
			throws IOException {
		BufferedOutputStream out = null;
		try {
			out = new BufferedOutputStream(editor.newOutputStream(0));
			int b;
			byte[] buffer = new byte[IO_BUFFER_SIZE];

			while ((b = initialStream.read(buffer)) != -1) {
				out.write(buffer, 0, b);
			}
			out.flush();
		} catch (Exception e) {
			Logging.e(e);
			return false;
		} finally {
			if (out != null)
				out.close();
		}
		return out != null;
	}

	public void clearCache() {
		try {
			mDiskCache.delete();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public File getCacheFolder() {
		return mDiskCache.getDirectory();
	}

	public InputStream getInputStream(String key) {
		File cacheFolder = getCacheFolder();
		File file = new File(cacheFolder, key);
		if (file.exists()) {
			try {
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	public String put(String key, InputStream value) {
		DiskLruCache.Editor editor = null;
		if (mDiskCache == null) {
			return "";
		}
		try {
			editor = mDiskCache.edit(key);
			if (editor == null) {
				// edit returns null while the same key is already being edited; the empty string
				// tells the caller nothing was written.
				return "";
			} else {
				if (writeInPutStreamToFile(value, editor)) {
					mDiskCache.flush();
					editor.commit();
				} else {
					editor.abort();
					return "";
				}
			}
		} catch (IOException e) {
			if (editor != null) {
				try {
					editor.abort();
				} catch (IOException e2) {
				}
			}
			return "";
		}
		return key;
	}

	public void rebuildCache() {
		try {
			mDiskCache.rebuildJournal();
		} catch (Throwable e) {
		}
	}

	public void setMaxSizeCache(float max_size) {
		// Same 1 GB base as CacheManager: a max_size of 2.0 allows 2147483648 bytes.
		if (mDiskCache != null)
			mDiskCache.setMaxSize((long) (1073741824L * max_size));
	}
}
