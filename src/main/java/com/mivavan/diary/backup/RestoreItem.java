/*
 * Holds what BackupHelper.doRestore needs: the archive format, the target diary id and the archive
 * path. A diary id of -1 makes either restore task report failure.
 */
package com.mivavan.diary.backup;

import com.mivavan.diary.backup.model.KeyParserXml;

public class RestoreItem implements KeyParserXml {
    public RestoreItem(SOURCE source, long diaryId, String path) {
        mSource = source;
        mDiaryId = diaryId;
        mPath = path;
    }

    public long getDiaryId() {
        return mDiaryId;
    }

    public String getPath() {
        return mPath;
    }

    public SOURCE getSource() {
        return mSource;
    }

    public String mPath = "";
    public long mDiaryId;
    public SOURCE mSource = SOURCE.BETTER_DIARY;

}
