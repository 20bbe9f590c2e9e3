/*
 * Diary application object that prepares shared services at start-up and holds app-wide state for
 * activities and services. onCreate runs in a set order: crash reporting first, then Config into
 * mConf, which createImageCache and setAlarmManagerReminder read. After that come the analytics
 * proxy, a background push-id registration, a TaskService start with action.verify_uploaded, and
 * finally an upgrade recheck. Fields keep posting flags, a network failure count, a notification
 * counter and a selected-users list that other code sets and reads through the accessors.
 */
package com.mivavan.diary;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.k;
import android.support.v7.pf;
import android.text.TextUtils;

import com.mivavan.analytics.AnalyticProxy;
import com.mivavan.diary.activity.SigninActivity;
import com.mivavan.diary.core.api.ApiHelper;
import com.mivavan.diary.core.cache.CacheManager;
import com.mivavan.diary.core.cache.RequestManager;
import com.mivavan.diary.service.ReminderReceiver;
import com.mivavan.diary.service.TaskService;
import com.mivavan.diary.util.AnalyticProxyImpl;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.util.FabricHelper;
import com.mivavan.diary.util.IapUtil;
import com.google.android.gms.common.b;

import java.io.File;
import java.util.List;

public class DiaryApplication extends k {

	public static final boolean API10 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
	public static final boolean API11 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	public static final boolean API14 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	public static final boolean API16 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	public static final boolean API17 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	public static final boolean API18 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	public static final boolean API19 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	public static final boolean API21 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	public static final boolean API23 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

	/**
	 * Static, so one proxy is shared by every instance; it stays null until setAnalyticProxy gets
	 * a non-null value.
	 */
	static AnalyticProxy mProxy;
	private Config mConf;
	boolean isPostingItem = false;
	boolean isPostingDiary = false;
	boolean isPostingMedia = false;
	boolean isPostingMediaAll = false;
	boolean isPostingTag = false;
	int mNetworkFailCount = 0;
	private List<?> mSelectedUsers;

	/**
	 * Returns true only when the configured cache path exists on disk.
	 */
	public static boolean checkFolderCacheSave(Context context) {
		Config conf = Config.get(context);
		File file = new File(conf.getPathCache());
		return file != null && file.exists();
	}

	public static void clearCache() {
	}

	public static int getNumMessagerNotification() {
		return numMessages;
	}

	public static void increaseNumMessagerNotification() {
		numMessages++;
	}

	/**
	 * Static counter for message notifications, kept across activities until
	 * resetNumMessagerNotification zeroes it.
	 */
	private static int numMessages = 0;

	@Override
	public void onCreate() {
		super.onCreate();

		FabricHelper.get(getApplicationContext());

		mConf = Config.get(getApplicationContext());
		createImageCache();
		setAlarmManagerReminder();
		setAnalyticProxy(new AnalyticProxyImpl());
		registerGcmInBackground();

		startService(new Intent(this, TaskService.class).setAction("action.verify_uploaded"));

		IapUtil.recheckUpgrade(this);
	}

	/**
	 * RequestManager is initialised before CacheManager, whose size limit is parsed from the
	 * config string; a non-numeric value makes Float.parseFloat throw NumberFormatException, which
	 * propagates out of onCreate.
	 */
	private void rebuildCache() {
		RequestManager.init(this, false);
		CacheManager.getInstance().init(this,
				Float.parseFloat(mConf.getDataSizeLimitCache()));

		CacheManager.getInstance().rebuldCache();
	}

	/**
	 * Registration is attempted only when b.a().a(this) returns 0. The lookup runs on an
	 * AsyncTask, and any failure, inside or outside the task, is reported through FabricHelper
	 * instead of thrown.
	 */
	private void registerGcmInBackground() {
		try {
			if (b.a().a(this) == 0) {
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						try {
							pf gcm = pf.a(getApplicationContext());


								String regid = gcm.a(SigninActivity.SENDER_ID);

								// The id goes to the backend only when none is stored or it
								// differs from the stored one: a stored null or a changed id
								// triggers a send, an equal id does not.
								String localRegId = Config.get(getApplicationContext()).getGCMId();
								if (localRegId == null || !localRegId.equals(regid))
									sendRegistrationIdToBackend(regid);

						} catch (Throwable e) {
							// Here this is the AsyncTask, not the application.
							FabricHelper.report(this, "registerGcmInBackground fail", e);
						}
						return "";
					}
				}.execute(null, null, null);
			}
		} catch (Throwable e) {
			FabricHelper.report(this, "registerGcmInBackground fail", e);
		}
	}

	public static void resetNumMessagerNotification() {
		numMessages = 0;
	}

	private void setAlarmManagerReminder() {
		if (mConf.hasReminder()) {
			ReminderReceiver.startAlarmReminder(this);
		}
	}

	public void createImageCache() {
		// The isEmpty test short-circuits, so checkFolderCacheSave never builds a File from an
		// empty or null path. The cache is rebuilt when the path is unset or already exists, and
		// skipped when a set path is missing.
		if (TextUtils.isEmpty(mConf.getPathCache())
				|| checkFolderCacheSave(this)) {
			rebuildCache();
		}
	}

	public int getNetworkFailCount() {
		return mNetworkFailCount;

	}

	public void increaseNetworkFailCount() {
			mNetworkFailCount++;
	}

	public boolean isPostingDiary() {
		return isPostingDiary;
	}

	public boolean isPostingItem() {
		return isPostingItem;
	}

	public boolean isPostingMedia() {
		return isPostingMedia;
	}

	public boolean isPostingMediaAll() {
		return isPostingMediaAll;
	}

	public boolean isPostingTag() {
		return isPostingTag;
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> getSelectedUsers() {
		return (List<T>) mSelectedUsers;
	}

	public void setSelectedUsers(List<?> users) {
		mSelectedUsers = users;
	}

	public void resetNetworkFailCount() {
		mNetworkFailCount = 0;
	}

	protected void sendRegistrationIdToBackend(String regid) {
		// Nothing is sent when the user is not logged in.
		if (Config.get(getApplicationContext()).isLogin()) {

			ApiHelper.get(this, false).regiterDivce(regid);
		}

	}

	public void setAnalyticProxy(AnalyticProxy analytic) {
		if (analytic != null) {
			analytic.setApplication(this);
			mProxy = analytic;
		}
	}

	public void setPostingDiary(boolean isPostingDiary) {
		this.isPostingDiary = isPostingDiary;
	}

	public void setPostingItem(boolean isPostingItem) {
		this.isPostingItem = isPostingItem;
	}

	public void setPostingMedia(boolean isPostingMedia) {
		this.isPostingMedia = isPostingMedia;
	}

	public void setPostingMediaAll(boolean isPostingMediaAll) {
		this.isPostingMediaAll = isPostingMediaAll;
	}

	public void setPostingTag(boolean isPostingTag) {
		this.isPostingTag = isPostingTag;
	}

}
