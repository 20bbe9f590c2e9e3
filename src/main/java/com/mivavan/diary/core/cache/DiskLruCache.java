/*
 * Keeps an in-memory map from key to total byte size, mirrored by an append-only journal of DIRTY,
 * CLEAN and REMOVE lines. open replays the journal, rewrites it compactly and trims to the size
 * limit. edit journals DIRTY and returns an Editor whose streams write .tmp side files. commit or
 * abort calls completeEdit, which renames or deletes those files, journals the outcome, trims, and
 * compacts the journal once enough redundant lines pile up. mSize is kept equal to the sum of the
 * map's values.
 */
package com.mivavan.diary.core.cache;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A size-limited disk cache: value 0 of key K is the file dir/K itself (value i > 0 is dir/K.i),
 * so readers may open it directly. Entries are written through an Editor into a side file that
 * replaces the value on commit. The journal file lists the entries, oldest written first; when
 * the total size passes the limit the oldest entries are deleted.
 */
public class DiskLruCache {
    private static final String JOURNAL = "journal";
    private static final String HEADER = "diary.DiskLruCache 1";

    private final File mDirectory;
    private final String mHeader;
    private final int mValueCount;
    private long mMaxSize;
    private long mSize;
    /**
     * Counts journal lines appended since the last rebuild; completeEdit compares it against a
     * threshold.
     */
    private int mRedundantOps;
    private Writer mJournal;
    /**
     * Insertion order doubles as age: putEntry reinserts a key, which moves it to the end, so
     * iteration runs from the oldest write to the newest, and trimToSize evicts in that order.
     */
    private final LinkedHashMap<String, Long> mEntries = new LinkedHashMap<String, Long>();
    /**
     * Keys that have an open Editor. A second edit of the same key gets null, and trimToSize never
     * evicts these keys.
     */
    private final Set<String> mEditing = new HashSet<String>();

    private DiskLruCache(File directory, int appVersion, int valueCount, long maxSize) {
        mDirectory = directory;
        // The header includes appVersion and valueCount. A journal written with a different
        // version or value count fails the header check, and the directory is scanned instead.
        mHeader = HEADER + " " + appVersion + " " + valueCount;
        mValueCount = valueCount;
        mMaxSize = maxSize;
    }

    /**
     * Opens the cache in directory, reading its journal. Without a readable journal the files
     * already in the directory become the entries, oldest modified first.
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize)
            throws IOException {
        DiskLruCache cache = new DiskLruCache(directory, appVersion, valueCount, maxSize);
        directory.mkdirs();
        if (!cache.readJournal()) {
            cache.scanDirectory();
        }
        // The rebuild runs even after a good read: it drops REMOVE and superseded lines and opens
        // mJournal for appending. Trimming then applies maxSize, which may be smaller than on the
        // last run.
        cache.rebuildJournal();
        cache.trimToSize();
        return cache;
    }

    private boolean readJournal() {
        File journal = new File(mDirectory, JOURNAL);
        if (!journal.exists()) {
            return false;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(journal), "UTF-8"));
            if (!mHeader.equals(reader.readLine())) {
                return false;
            }
            Set<String> dirty = new HashSet<String>();
            String line;
            while ((line = reader.readLine()) != null) {
                // Keys never contain whitespace because edit rejects it, so a CLEAN line splits
                // into exactly three parts. Lines with fewer than two parts, such as a lone word,
                // are skipped.
                String[] parts = line.split(" ");
                if (parts.length < 2) {
                    continue;
                }
                // Example replay: DIRTY a, CLEAN a 10, DIRTY b. This leaves entry a with 10 bytes
                // and b in dirty, and b's .tmp files are deleted below.
                if ("CLEAN".equals(parts[0]) && parts.length == 3) {
                    dirty.remove(parts[1]);
                    putEntry(parts[1], Long.parseLong(parts[2]));
                } else if ("DIRTY".equals(parts[0])) {
                    dirty.add(parts[1]);
                } else if ("REMOVE".equals(parts[0])) {
                    dirty.remove(parts[1]);
                    removeEntry(parts[1]);
                }
            }
            // An edit the app never finished leaves only its side files behind.
            for (String key : dirty) {
                deleteValues(key, true);
            }
            // An entry whose value-0 file has disappeared from disk is dropped, and its size is
            // subtracted.
            for (Iterator<Map.Entry<String, Long>> it = mEntries.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Long> entry = it.next();
                if (!valueFile(entry.getKey(), 0, false).exists()) {
                    mSize -= entry.getValue();
                    it.remove();
                }
            }
            return true;
        } catch (Exception e) {
            mEntries.clear();
            mSize = 0;
            return false;
        } finally {
            closeQuietly(reader);
        }
    }

    private void scanDirectory() {
        File[] files = mDirectory.listFiles();
        if (files == null) {
            return;
        }
        // Sorting by last-modified time puts the oldest files first, the same order the journal
        // would give for eviction.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return Long.valueOf(lhs.lastModified()).compareTo(rhs.lastModified());
            }
        });
        for (File file : files) {
            String name = file.getName();
            // Skips the journal files, edit side files and names containing spaces. Each remaining
            // file becomes its own key, sized by its own length.
            if (file.isFile() && !name.startsWith(JOURNAL) && !name.endsWith(".tmp") && name.indexOf(' ') < 0) {
                putEntry(name, file.length());
            }
        }
    }

    private void putEntry(String key, long size) {
        // Removing before putting keeps mSize right when a key is stored again, and moves the key
        // to the newest end.
        removeEntry(key);
        mEntries.put(key, size);
        mSize += size;
    }

    private void removeEntry(String key) {
        Long old = mEntries.remove(key);
        if (old != null) {
            mSize -= old;
        }
    }

    private File valueFile(String key, int index, boolean temp) {
        // Example: key img, index 2, temp true gives dir/img.2.tmp; index 0 without temp gives
        // dir/img.
        return new File(mDirectory, (index == 0 ? key : key + "." + index) + (temp ? ".tmp" : ""));
    }

    private void deleteValues(String key, boolean temp) {
        for (int i = 0; i < mValueCount; i++) {
            valueFile(key, i, temp).delete();
        }
    }

    /**
     * Each line is flushed at once, so the file on disk follows memory if the process dies. A null
     * writer, as after delete, is rebuilt first, and the rebuild also recreates the directory.
     */
    private void journal(String line) throws IOException {
        if (mJournal == null) {
            rebuildJournal();
        }
        mJournal.write(line + "\n");
        mJournal.flush();
        mRedundantOps++;
    }

    /**
     * Writes a new journal holding only the present entries and edits, and (re)creates the
     * directory when it is gone.
     */
    public synchronized void rebuildJournal() throws IOException {
        closeQuietly(mJournal);
        mJournal = null;
        mDirectory.mkdirs();
        // The new journal is written in full to journal.tmp and only then renamed over the old
        // one.
        File temp = new File(mDirectory, JOURNAL + ".tmp");
        Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temp), "UTF-8"));
        try {
            writer.write(mHeader + "\n");
            for (String key : mEditing) {
                writer.write("DIRTY " + key + "\n");
            }
            for (Map.Entry<String, Long> entry : mEntries.entrySet()) {
                writer.write("CLEAN " + entry.getKey() + " " + entry.getValue() + "\n");
            }
        } finally {
            writer.close();
        }
        File journal = new File(mDirectory, JOURNAL);
        journal.delete();
        if (!temp.renameTo(journal)) {
            throw new IOException("Cannot write the journal in " + mDirectory);
        }
        mJournal = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(journal, true), "UTF-8"));
        mRedundantOps = 0;
    }

    /**
     * Returns the editor of key, or null while another editor of key is open.
     */
    public synchronized Editor edit(String key) throws IOException {
        // Keys become file names and journal tokens. Empty keys, names starting with the journal's
        // name, and any whitespace or slash are therefore rejected.
        if (key.length() == 0 || key.startsWith(JOURNAL) || key.matches(".*[\\s/].*")) {
            throw new IllegalArgumentException("Bad cache key: \"" + key + "\"");
        }
        if (mEditing.contains(key)) {
            return null;
        }
        // DIRTY is written before the edit starts, so if the process dies mid-edit, the next open
        // finds the key dirty and deletes its side files.
        journal("DIRTY " + key);
        mEditing.add(key);
        return new Editor(key);
    }

    /**
     * Example with two values: only index 0 has a .tmp file. On commit, value 0 is replaced and
     * the old value 1 stays. The size is the sum of both current files, and a missing file counts
     * as 0 bytes.
     */
    private synchronized void completeEdit(String key, boolean success) throws IOException {
        mEditing.remove(key);
        boolean written = false;
        long size = 0;
        for (int i = 0; i < mValueCount; i++) {
            File temp = valueFile(key, i, true);
            if (success && temp.exists()) {
                File value = valueFile(key, i, false);
                // The old file is deleted first because File.renameTo may fail when the target
                // exists, depending on the platform.
                value.delete();
                if (!temp.renameTo(value)) {
                    throw new IOException("Cannot store " + value);
                }
                written = true;
            } else {
                temp.delete();
            }
            size += valueFile(key, i, false).length();
        }
        // If nothing was written (an abort, or a commit that opened no streams), an existing entry
        // is journaled CLEAN again with its old size. Otherwise the DIRTY line is cancelled with
        // REMOVE.
        if (written) {
            putEntry(key, size);
            journal("CLEAN " + key + " " + size);
        } else if (mEntries.containsKey(key)) {
            journal("CLEAN " + key + " " + mEntries.get(key));
        } else {
            journal("REMOVE " + key);
        }
        trimToSize();
        // The journal is compacted only after 2000 redundant lines and when those lines are at
        // least as many as the entries, so large caches are not rewritten on every edit.
        if (mRedundantOps >= 2000 && mRedundantOps >= mEntries.size()) {
            rebuildJournal();
        }
    }

    private void trimToSize() throws IOException {
        // Iterates over a copy of the keys, oldest first, because removeEntry changes the map.
        // Keys under edit are skipped, so the size can stay over the limit when only those keys
        // remain.
        Iterator<String> keys = new ArrayList<String>(mEntries.keySet()).iterator();
        while (mSize > mMaxSize && keys.hasNext()) {
            String key = keys.next();
            if (!mEditing.contains(key)) {
                deleteValues(key, false);
                removeEntry(key);
                journal("REMOVE " + key);
            }
        }
    }

    public synchronized void flush() throws IOException {
        trimToSize();
        if (mJournal != null) {
            mJournal.flush();
        }
    }

    /**
     * Deletes the directory with every entry. rebuildJournal makes the cache usable again (an edit
     * does so as well).
     */
    public synchronized void delete() throws IOException {
        closeQuietly(mJournal);
        // A null writer makes the next journal() call rebuild the journal and the directory.
        mJournal = null;
        mEntries.clear();
        mEditing.clear();
        mSize = 0;
        deleteRecursively(mDirectory);
        // deleteRecursively ignores failed deletes, so this check is where a directory that is
        // still present gets reported.
        if (mDirectory.exists()) {
            throw new IOException("Cannot delete " + mDirectory);
        }
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }

    public File getDirectory() {
        return mDirectory;
    }

    public synchronized void setMaxSize(long maxSize) {
        mMaxSize = maxSize;
        try {
            // Lowering the limit evicts entries at once. An IOException from writing the journal
            // here is swallowed.
            trimToSize();
        } catch (IOException ignored) {
        }
    }

    /**
     * Writes the values of one entry; commit makes them the entry's values, abort drops them.
     */
    public class Editor {
        private final String mKey;
        /**
         * Set by the first commit or abort. After that, finish does nothing and newOutputStream
         * throws.
         */
        private boolean mDone;

        private Editor(String key) {
            mKey = key;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            if (mDone || index < 0 || index >= mValueCount) {
                throw new IllegalStateException("No value " + index + " to write for " + mKey);
            }
            // Writes go to the .tmp file, so the value file keeps its old content until commit
            // renames the side file over it.
            return new FileOutputStream(valueFile(mKey, index, true));
        }

        public void commit() throws IOException {
            finish(true);
        }

        public void abort() throws IOException {
            finish(false);
        }

        private void finish(boolean success) throws IOException {
            if (!mDone) {
                mDone = true;
                completeEdit(mKey, success);
            }
        }
    }
}
