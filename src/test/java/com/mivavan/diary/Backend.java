package com.mivavan.diary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import server.DiaryServer;

/**
 * Tests only: the backend replacement on a free local port, with the app's API and media settings pointed
 * at it; and the waits for its replies.
 */
public class Backend {
    static DiaryServer server;

    public static DiaryServer get() throws IOException {
        if (server == null)
            server = new DiaryServer(0);
        System.setProperty("diary.api", "http://127.0.0.1:" + server.getPort() + "/api/v2/");
        System.setProperty("diary.cdn", "http://127.0.0.1:" + server.getPort() + "/");
        return server;
    }

    /** The link in a mail the server printed. */
    public static String link(String mail) {
        return mail.substring(mail.indexOf("com.mivavan.diary://"));
    }

    /** Blocking calls wait on a RequestFuture that the main looper completes: run them on a worker. */
    public static <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        pump(task::isDone);
        return task.get();
    }

    public static void pump(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("no reply in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
