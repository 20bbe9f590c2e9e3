package com.mivavan.diary;

import com.mivavan.diary.backup.BackupHelper;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.core.api.ApiHelper;
import com.mivavan.diary.core.cache.AccountManager;
import com.mivavan.diary.core.cache.CacheManager;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.model.ThemeInfo;
import com.mivavan.diary.theme.ThemeManager;
import com.mivavan.diary.util.FabricHelper;
import com.mivavan.diary.util.FontFactory;
import com.mivavan.diaryapiclient.DiaryApi;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The app as its host starts it: DiaryApplication, after clearing the singletons an earlier test left in
 * this JVM (they keep the first Context), and without FabricHelper's crash handler, whose System.exit
 * would end the test run.
 */
public class TestApp extends DiaryApplication {
    @Override
    public void onCreate() {
        for (Class<?> c : new Class<?>[]{Config.class, DbHelper.class, ThemeManager.class, FabricHelper.class,
                FontFactory.class, AccountManager.class, CacheManager.class, DiaryApi.class, ApiHelper.class,
                BackupHelper.class, ThemeInfo.class}) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()) {
                    try {
                        f.setAccessible(true);
                        f.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(null);
    }
}
