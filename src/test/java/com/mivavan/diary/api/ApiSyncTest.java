/*
 * Tests ApiHelper over DiaryApi against the DiaryServer from Backend on a local port. The cases
 * are a diary and entry posted and then fetched into an emptied database, a media upload read back
 * from the CDN, refused registrations and logins, and calls made with a token the server never
 * issued. Blocking calls go through offMain. Callback calls go through call, which pumps the main
 * looper until the listener answers; both fail after Backend's timeout. server and users are
 * static, so one server and one counter last for the whole JVM, and each signIn uses a new
 * address.
 */
package com.mivavan.diary.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.mivavan.diary.Backend.offMain;
import static com.mivavan.diary.Backend.pump;

import android.content.Context;

import com.mivavan.diary.core.Config;
import com.mivavan.diary.core.api.ApiException;
import com.mivavan.diary.core.api.ApiHelper;
import com.mivavan.diary.core.api.ResultListener;
import com.mivavan.diary.core.api.ResultListenerMore;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.model.Diary;
import com.mivavan.diary.core.model.DiaryItem;
import com.mivavan.diary.core.model.DiaryMedia;
import com.mivavan.diaryapiclient.DiaryApi;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.mivavan.diary.Backend;

import server.DiaryServer;

/** The API client (ApiHelper over DiaryApi) against the stand-in server on a free local port. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class ApiSyncTest {
    static DiaryServer server;
    /**
     * Numbers the test addresses; the server keeps its accounts between tests, so reusing an
     * address would hit the refusal for a taken email.
     */
    static int users;
    Context app;
    ApiHelper api;
    DbHelper db;

    @Before
    public void setUp() throws Exception {
        // Called before ApiHelper.get, so the API and CDN settings already point at the server
        // when the helper is obtained.
        server = Backend.get();
        app = RuntimeEnvironment.getApplication();
        api = ApiHelper.get(app, false);
        db = DbHelper.getInstance(app);
    }

    @Test
    public void postedDiaryAndEntryComeBackIntoEmptyDatabase() throws Exception {
        signIn();
        Diary diary = new Diary(true);
        diary.setTitle("Trip");
        db.insertDiary(diary);
        // postDiarys blocks until the reply, so it runs on a worker; the diary's server id, read
        // below, is expected to be set once it returns.
        assertTrue(offMain(() -> api.postDiarys(diary, db)));
        DiaryItem item = new DiaryItem();
        item.setTitle("Day 1");
        item.setContent("Sunny");
        item.setTimeCreated(1000);
        // The entry is tied to its diary by the server id from the post.
        item.setIdserverDiary(diary.getServerId());
        db.insertDiaryItem(item, diary.getId());
        assertTrue(offMain(() -> api.postOrUpdateDiaryItem(item, db)));

        // Every local diary is deleted, so the fetches below can only rebuild from the server.
        for (Diary local : db.getAllDiary(false)) db.deleteDiary(local);
        assertTrue(db.getAllDiary(false).isEmpty());
        // call returns 0 on success; getDiarys refills the database with the server's diaries.
        assertEquals(0, call(l -> api.getDiarys(db, l)));
        ArrayList<Diary> fetched = db.getAllDiary(false);
        assertEquals(1, fetched.size());
        assertEquals("Trip", fetched.get(0).getTitle());
        assertEquals(diary.getServerId(), fetched.get(0).getServerId());
        // getDiaryItems wants a ResultListenerMore, and more adapts the plain listener for it.
        assertEquals(0, call(l -> api.getDiaryItems(fetched.get(0), db, more(l))));
        ArrayList<DiaryItem> items = db.getDiaryItemsByDiaryId(fetched.get(0).getId());
        assertEquals(1, items.size());
        assertEquals("Sunny", items.get(0).getContent());
        // Syncing the same diary by its server id must also succeed.
        assertEquals(0, call(l -> api.syncDiary(diary.getServerId(), db, l)));
    }

    @Test
    public void uploadedMediaComesBackFromCdn() throws Exception {
        signIn();
        DiaryMedia media = new DiaryMedia("image/png", UUID.randomUUID().toString());
        // The bytes need not be a real image; the byte comparison below checks that the CDN serves
        // back exactly what was uploaded.
        byte[] bytes = "not really a png".getBytes("UTF-8");
        // The upload reads the media's cache file, so the bytes are written there first.
        try (FileOutputStream out = new FileOutputStream(media.getCacheFile(app))) {
            out.write(bytes);
        }
        assertTrue(offMain(() -> api.uploadImage(db, media)));
        // A successful upload sets sync to 1.
        assertEquals(1, media.sync);
        assertTrue(offMain(() -> api.verifyUploadedFile(media.mHash)));
        // A hash never uploaded must be refused, which shows the true above is not automatic.
        assertFalse(offMain(() -> api.verifyUploadedFile("never-uploaded")));
        // The file is read straight from the CDN URL: assets/ followed by its hash.
        try (InputStream in = new URL(DiaryApi.getCdnUrl() + "assets/" + media.mHash).openStream()) {
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0; ) got.write(b);
            assertArrayEquals(bytes, got.toByteArray());
        }
    }

    @Test
    public void takenEmailBadPasswordAndInactiveAccountAreRefused() throws Exception {
        String email = "new" + (++users) + "@example.org";
        assertEquals(0, call(l -> api.registerAccount(email, "secret1", l)));
        // Each refusal is checked by the exact error code the server returns. The cases are the
        // same address registered again, an address with an x in front and a password with a
        // space, a login before activation, and activation with a wrong code.
        assertEquals(6, call(l -> api.registerAccount(email, "secret2", l)));
        assertEquals(11, call(l -> api.registerAccount("x" + email, "two words", l)));
        assertEquals(9, call(l -> api.loginAccount(email, "secret1", null, null, l)));
        assertEquals(3, call(l -> api.activeAccount(email, "wrong", l)));
    }

    @Test
    public void callWithoutValidTokenIsRefused() throws Exception {
        signIn();
        // Replaces the saved token with one the server never issued.
        Config.get(app).setToken("made-up");
        // Callback calls report the refusal as an error code, and the blocking post reports it as
        // false.
        assertEquals(3, call(l -> api.getDiarys(db, l)));
        Diary diary = new Diary(true);
        diary.setTitle("Never");
        db.insertDiary(diary);
        assertFalse(offMain(() -> api.postDiarys(diary, db)));
    }

    /**
     * Registers, activates with the code the server holds for the address, and logs in, leaving
     * the helper signed in for the calls that follow.
     */
    String signIn() throws Exception {
        String email = "user" + (++users) + "@example.org";
        assertEquals(0, call(l -> api.registerAccount(email, "secret1", l)));
        assertEquals(0, call(l -> api.activeAccount(email, server.getActivationCode(email), l)));
        assertEquals(0, call(l -> api.loginAccount(email, "secret1", null, null, l)));
        return email;
    }

    /** Runs an asynchronous call; 0 on success, else the error code (-1 for a non-API error). */
    int call(Consumer<ResultListener> call) throws Exception {
        // A one-element array lets the anonymous listener store the answer; null means no answer
        // yet, which pump waits on.
        final Object[] out = {null};
        call.accept(new ResultListener() {
            public void success() {
                out[0] = 0;
            }

            public void fail(Exception e) {
                out[0] = e instanceof ApiException ? ((ApiException) e).getErrorCode() : -1;
            }
        });
        // If the listener never answers, pump fails after its timeout instead of hanging.
        pump(() -> out[0] != null);
        return (Integer) out[0];
    }

    static ResultListenerMore more(ResultListener l) {
        return new ResultListenerMore() {
            // The code and ids are dropped; call only needs to know that the request succeeded.
            public void successData(int code, long ids) {
                l.success();
            }

            public void success() {
                l.success();
            }

            public void fail(Exception e) {
                l.fail(e);
            }
        };
    }
}
