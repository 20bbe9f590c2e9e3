/*
 * Installs a process-wide crash handler once, through a lazily created singleton, and reports
 * caught errors. Setup first puts a no-op default handler in place, runs the awq.a call, then
 * captures whatever default handler is installed at that moment and wraps it in an inner handler.
 * That handler forwards each uncaught exception to the captured one and, when restart is enabled,
 * schedules the main screen to relaunch before killing the process. The relaunch is throttled by a
 * crash timestamp kept in preferences.
 */
package com.mivavan.diary.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.awq;
import android.support.v7.kg;

import com.mivavan.diary.activity.MainActivity;
import com.mivavan.util.PrefUtils;

public class FabricHelper {
	private Context context;

	/**
	 * The first caller's context is kept for the app's lifetime and later calls ignore their
	 * argument; the class lock makes concurrent first calls create only one instance.
	 */
	public static FabricHelper get(Context context) {
		synchronized (FabricHelper.class) {
			if (ourInstance == null) {
				ourInstance = new FabricHelper(context);
			}
		}
		return ourInstance;
	}

	/**
	 * Passes the source as the simple class name joined to the tag, or the bare tag when source is
	 * null, before the throwable; a MainActivity source with tag "load" gives "MainActivity.load".
	 */
	public static void report(Object source, String tag, Throwable e) {
		kg.a("Source", source != null ? source.getClass().getSimpleName()
				+ "." + tag : tag);
		kg.a(e);
		e.printStackTrace();
	}

	private static FabricHelper ourInstance = null;
	private Thread.UncaughtExceptionHandler mFabricHandler;

	private FabricHelper(Context context) {
		this.context = context;
		setup();
	}

	private void setup() {
		Thread.setDefaultUncaughtExceptionHandler(new DummyExceptionHandler());
		awq.a(context, new kg());
		// Read after the awq.a call, so the captured handler is whatever that call left installed,
		// else the no-op one; it becomes the delegate for the wrapper below.
		mFabricHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new FabridExceptionHandler(
				context, true));
	}

	class DummyExceptionHandler implements Thread.UncaughtExceptionHandler {
		public DummyExceptionHandler() {

		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {

		}
	}

	class FabridExceptionHandler implements Thread.UncaughtExceptionHandler {
		Context mContext = null;

		boolean shouldKill = false;

		public FabridExceptionHandler(Context cxt, boolean trueKill) {
			mContext = cxt;
			shouldKill = trueKill;
		}

		@Override
		public void uncaughtException(Thread th, Throwable e) {
			e.printStackTrace();
			try {
				if (mFabricHandler != null)
					mFabricHandler.uncaughtException(th, e);
				else
					kg.a(e);
				e.printStackTrace();

				// With no earlier crash the stored time is 0, so the first crash always schedules
				// a relaunch, while a crash 30 minutes after the previous one only kills the
				// process; the timestamp is written on both paths.
				if (shouldKill) {
					long lastTime = PrefUtils.getLong(mContext, "last_crash_timestamp",
							0);
					// Restart the app only if the previous crash was more than an hour ago
					if (System.currentTimeMillis() - lastTime > 1000 * 60 * 60) {
						Intent intent = new Intent(mContext, MainActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						PendingIntent pendingIntent = PendingIntent.getActivity(
								mContext, 123456, intent,
								PendingIntent.FLAG_CANCEL_CURRENT);
						AlarmManager mgr = (AlarmManager) mContext
								.getSystemService(Context.ALARM_SERVICE);
						mgr.set(AlarmManager.RTC,
								System.currentTimeMillis() + 100, pendingIntent);
					}
					PrefUtils.setLong(mContext, "last_crash_timestamp",
							System.currentTimeMillis());

					// The alarm is set before the kill so the pending intent outlives the process
					// and starts MainActivity about 100 ms later.
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);

				}
			} catch (Exception e2) {
				// If forwarding or scheduling throws, the error is only printed and this handler
				// does not reach the kill.
				e2.printStackTrace();
			}
		}
	}
}
