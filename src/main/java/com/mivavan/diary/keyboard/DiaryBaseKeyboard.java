package com.mivavan.diary.keyboard;

import android.content.Context;

import com.mivavan.diary.core.model.DiaryItem;
import com.mivavan.keyboard.keyboards.BaseKeyboard;

/**
 * A keyboard of the diary editor, working on the entry of the current page and its diary.
 */
public abstract class DiaryBaseKeyboard extends BaseKeyboard {
    protected DiaryItem mDiaryItem;
    protected long diaryID = -1;

    public DiaryBaseKeyboard(Context context) {
        super(context);
    }

    public void setDiaryId(long diaryId) {
        diaryID = diaryId;
    }

    /** Sets the entry being edited; an open keyboard reloads to show its values. */
    public void setDiaryItem(DiaryItem diaryItem) {
        mDiaryItem = diaryItem;
        if (isActivated())
            initData();
    }
}
