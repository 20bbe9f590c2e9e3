/*
 * Base class for the app's background intent services that gives subclasses the application object
 * cast to DiaryApplication.
 */
package com.mivavan.diary.service;

import android.app.IntentService;

import com.mivavan.diary.DiaryApplication;

public abstract class DiaryTaskService extends IntentService {
    public DiaryTaskService(String name) {
        super(name);
    }

    protected DiaryApplication getDiaryApp() {
        return (DiaryApplication) getApplication();

    }
}
