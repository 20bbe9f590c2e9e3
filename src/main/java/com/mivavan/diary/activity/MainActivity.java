/*
 * Runs the diary app's main screen: a navigation drawer with the user's profile and diaries, and a
 * content frame that switches between timeline, calendar, atlas and tag fragments by index.
 * onCreate loads the config, database and API helpers, handles an incoming view link and the first
 * run, builds the drawer and then shows the timeline. Diary and login changes mostly arrive as
 * broadcast actions that one receiver handles by reloading the current diary from Config and
 * rebuilding the drawer list and fragment. Most drawer clicks are stored and carried out only
 * after the drawer has closed. Invitation deep links are handled in onStart, and their receivers
 * are registered in onStart and removed in onStop.
 */
package com.mivavan.diary.activity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.analytics.Analytics;
import com.mivavan.diary.DiaryApplication;
import com.mivavan.diary.R;
import com.mivavan.diary.core.api.ApiException;
import com.mivavan.diary.core.api.ApiHelper;
import com.mivavan.diary.core.api.ResultListener;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.fragment.BaseFragment;
import com.mivavan.diary.core.model.AccountItem;
import com.mivavan.diary.core.model.Diary;
import com.mivavan.diary.core.util.AppUtil;
import com.mivavan.diary.core.util.Logging;
import com.mivavan.diary.dialog.CreateDiaryDialog;
import com.mivavan.diary.fragment.AbstractDiaryFragmentV2;
import com.mivavan.diary.fragment.AtlasFragment;
import com.mivavan.diary.fragment.CalendarFragment;
import com.mivavan.diary.fragment.DiaryFragmentV2;
import com.mivavan.diary.fragment.TagFragment;
import com.mivavan.diary.activity.IntroActivity;
import com.mivavan.diary.service.TaskService;
import com.mivavan.diary.settings.SettingsActivity;
import com.mivavan.diary.theme.ThemeManager;
import com.mivavan.diary.util.AppturboUnlockTools;
import com.mivavan.diary.util.BitmapUtil;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.util.NotificationUtil;
import com.mivavan.diary.util.PermissionUtil;
import com.mivavan.diary.util.SuperUtil;
import com.mivavan.diary.util.SystemBarTintManager;
import com.mivavan.diary.util.ThemeUtil;
import com.mivavan.diary.view.CircleImageView;
import com.mivavan.diary.widget.DiaryWidget4x3;
import com.mivavan.diary.widget.DiaryWidgetUtil;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Drawer clicks, Google API client callbacks and sensor events all come to this activity; the
 * sensor and connection callbacks only log or do nothing.
 */
public class MainActivity extends BaseActivity implements SensorEventListener, View.OnClickListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Alias of the activity, used as the Context for dialogs, toasts and helpers, including inside
	 * anonymous listeners where a bare this would be the listener.
	 */
	public MainActivity context = this;

	// all config diary
	Context mContext;
	Config mConf;
	DbHelper mDb;
	/**
	 * The selected diary; each change broadcast reloads it from the id stored as
	 * Config.getDiaryPresent, so Config, not this field, holds the selection.
	 */
	Diary mDiary;
	ApiHelper mApi;

	// sync
	private View mImageSync;

	// UI
	private DrawerLayout mDrawerLayout;
	private DrawerLayout.DrawerListener mDrawerToggle;
	private View mBackgroundDrawer;
	private TextView drawer_time_line;
	private TextView drawer_calendar;
	private TextView drawer_atlas;
	private TextView drawer_tags;
	private TextView drawer_setting;
	private TextView drawer_premium;
	TextView drawer_invite;
	private TextView nameProfile;
	private TextView emailProfile;
	private CircleImageView imageProfile;
	private View inDicatiorExpand;
	private LinearLayout mLinearLayoutListDiary;
	private View mLayoutListDiary;
	private ImageView mRecent1;
	private ImageView mRecent2;
	private TextView mCurrentTitleView;
	private TextView mCurrentSumView;
	private ImageView mCurrentImageDiary;

	private BaseFragment mCurrentFragment;

	/**
	 * Login state the drawer was last built for; initLogin compares it with Config and rebuilds
	 * the profile area only when the two differ.
	 */
	private boolean mLogin;

	private LayoutInflater mLayoutInflater;

	// diaries
	final ArrayList<Diary> mListDiary = new ArrayList<Diary>();

	/**
	 * Holds at most two diaries, shown as the quick-switch avatars; getItemRecent refills it from
	 * mListDiary each time the list is rebuilt.
	 */
	private final ArrayList<Diary> mListDiaryRecent = new ArrayList<Diary>();

	// dialog
	private AlertDialog dialog_active;
	/**
	 * One progress dialog shared by account activation, invitation accept and sharing. Each flow
	 * replaces it, and the callbacks dismiss it only if it is still showing.
	 */
	ProgressDialog mProgress;
	/**
	 * Drawer view that was clicked; its action waits for onAppDrawerClosed, which runs it and then
	 * clears this field.
	 */
	View actionView;
	/**
	 * True while the drawer is open; the home button uses it to choose between closing and opening
	 * the drawer.
	 */
	public boolean mDraOpened = false;

	// fragment
	private CalendarFragment diaryCalendarFragment;
	private AtlasFragment atlasFragment;
	private TagFragment tagFragment;

	// extra
	private boolean mShowExpandListDiary = false;

	// accept sharing
	protected boolean modeAcceptDiary = false;
	/**
	 * Index of the content shown: 0 timeline, 1 calendar, 2 atlas, 3 tags. onSaveInstanceState
	 * saves it and onRestoreInstanceState shows it again.
	 */
	int fragment_index = 0;
	private static final String EXTRA_FRAGMENT_INDEX = "extra_fragment_index";
	private GoogleApiClient mGoogleApiClient;
	private BroadcastReceiver mDeepLinkReceiver = null;
	/**
	 * Set once the launch intent's referral has been handled, so onStart does not process the same
	 * intent each time the activity returns to the foreground.
	 */
	private boolean mReferralProcessed = false;

	/**
	 * Registered in registerDeepLinkReceiver during onStart and removed in onStop. Photo-download
	 * broadcasts make the current fragment refresh its data.
	 */
	private BroadcastReceiver mBroadCastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && "_UPDATE_PHOTO_LOAD_FROM_CLOUD_RECEIVER".equals(intent.getAction())) {
				notifyDataChanged();
			}
		}

	};

	/**
	 * Does nothing until replaceFragment has set a current fragment.
	 */
	final void notifyDataChanged() {
		if (mCurrentFragment != null)
			mCurrentFragment.notifyDataChanged();
	}

	/**
	 * Registered in handleNotification during onCreate and unregistered in onDestroy, so it also
	 * receives actions while the activity is stopped.
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// When a login state broadcast arrives, the drawer is refreshed. If the user is now
			// logged in, the account is also added to the app's account cache with need_get_info
			// set to 1.
			if (action.equals("listerner_login")) {
				initLogin();
				if (mConf.isLogin()) {
					AccountItem item = new AccountItem(mConf.getAccountId());
					item.setName(mConf.getNameAccount());
					item.setEmail(mConf.getAccountLogin());
					item.setImage_url(mConf.getPathAvatarOnWeb());
					item.setNeed_get_info(1);
					com.mivavan.diary.core.cache.AccountManager.get(context).addItem(item);
				}

			} else if (action.equals("listerner_login_finish")) {
				// When login finishes, the present diary is reloaded and selected again. Selecting
				// it resets the timeline, the diary list and the widgets.
				mDiary = mDb.getDiaryById(mConf.getDiaryPresent(), false);
				selectedDiary(mDiary);
				initLogin();
			} else if (action.equals("listerner_login_out")) {
				// On logout, the app goes back to the timeline, or, if the timeline is already
				// shown, only asks fragments to reload without redrawing the drawer header.
				mDiary = mDb.getDiaryById(mConf.getDiaryPresent(), false);
				if (fragment_index != 0) {
					showFragment(0);
				} else {
					updateFragmentView(false);
				}
				initLogin();
			} else if (action.equals("listerner_change_diary")) {
				// Any diary change rebuilds the drawer list and reloads the fragments; the
				// application cache is cleared after the rebuild.
				mDiary = mDb.getDiaryById(mConf.getDiaryPresent(), false);
				Logging.e("LISTERNER_CHANE_DIARY %s", mDiary.getTitle());
				createListDiary();
				updateFragmentView(false);
				initLogin();

				DiaryApplication.clearCache();
			} else if (action.equals("listerner_change_setting_diary")) {
				createListDiary();
			} else if ("update_ui_sync_diary".equals(action)) {
				// First step of a manual sync. A missing extra counts as success, which chains
				// into the tag download; on failure the sync icon stops spinning here.
				if (intent.getBooleanExtra("extra_success", true)) {
					TaskService.downloadDiariesTags(MainActivity.this, true);
				} else {
					dimissProgress();
				}
			} else if ("update_ui_download_all_tags".equals(action)) {
				// Second step of the sync: the list is rebuilt only on success, and the spinner is
				// stopped in both cases.
				if (intent.getBooleanExtra("extra_success", true)) {
					createListDiary();
				}
				dimissProgress();
			} else if ("listener_setting_invite_change".equalsIgnoreCase(action)) {
				if (drawer_invite != null) {
					// Shows or hides the invite drawer item again after the setting changes.
					if (Config.get(mContext).hideInviteMenu()) {
						drawer_invite.setVisibility(View.GONE);
					} else {
						drawer_invite.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.decor_drawer_main);
		// If setup fails, the activity closes with a toast. The return skips the rest of onCreate,
		// which reads mConf, mDb and mDiary.
		try {
			initData();
		} catch (Throwable e) {
			finish();
			Toast.makeText(this, R.string.error_try_again, Toast.LENGTH_SHORT).show();
			return;
		}
		// Order matters: the link handling uses mApi and mConf from initData, and showFragment
		// needs the drawer TextViews set up by initLayout.
		handleExternIntent();
		handleNotification();
		handleFirstRun();
		initLayout();
		showFragment(0);

		checkCacheFolderGood();

		// enableAutoManage ties the client's connection to this activity's lifecycle, with 0 as
		// the client id and this activity receiving failures.
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.enableAutoManage(this, 0 , this)
				.a(AppInvite.b);
		mGoogleApiClient = builder.b();
	}

	/**
	 * Only warns the user; the activity keeps running even if the cache folder check fails.
	 */
	private void checkCacheFolderGood() {
		if (!DiaryApplication.checkFolderCacheSave(context)) {
			Toast.makeText(context, R.string.folder_cache_no_good, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The popup's edit and delete items act on the diary passed in, which is taken from the
	 * more-button's tag.
	 */
	private void showpopupMenu(View view, final Diary diary) {
		PopupMenu popupMenu = new PopupMenu(context, view);
		popupMenu.inflate(R.menu.menu_diary_edit);
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.action_edit:
					editDiary(diary);
					break;
				case R.id.action_delete:
					deleteDiaryDialog(diary);
					break;

				default:
					break;
				}
				return true;
			}
		});
		popupMenu.show();
	}

	/**
	 * A VIEW intent can carry either an account activation link (an email or active_code query
	 * parameter) or a diary-sharing invitation. Without internet, only a toast is shown and the
	 * link is dropped.
	 */
	private void handleExternIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			String action = intent.getAction();
			if (Intent.ACTION_VIEW.equals(action)) {
				mUri_diary_share = intent.getData();
				if (!AppUtil.checkInternetConnection(context)) {
					Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
				} else if (mUri_diary_share != null && !TextUtils.isEmpty(mUri_diary_share.toString())) {
					// If either parameter is present, the API is asked to activate the account.
					// Success and failure each dismiss the progress and then show their own result
					// dialog.
					final String email = mUri_diary_share.getQueryParameter("email");
					String activeCode = mUri_diary_share.getQueryParameter("active_code");
					if (!TextUtils.isEmpty(email) || !TextUtils.isEmpty(activeCode)) {
						createProgress(getString(R.string.syncing));
						mApi.activeAccount(email, activeCode, new ResultListener() {

							@Override
							public void success() {
								if (mProgress != null && mProgress.isShowing()) {
									dismissDialog(mProgress);
								}
								showDialogActiveEmail(email);
							}

							@Override
							public void fail(Exception e) {
								if (mProgress != null && mProgress.isShowing()) {
									dismissDialog(mProgress);
								}
								showDialogActiveFailEmail(email);
							}

						});
					} else {
						// A share link needs a signed-in user. Otherwise, the sign-in flow is
						// started with modeAcceptDiary set, and onActivityResult accepts the
						// invite afterwards.
						if (!mConf.isLogin()) {
							showDialogRequestLogin();
						} else {
							showDialogConfirmAccept(mUri_diary_share);
						}
					}
				}
			}
		}
	}

	/**
	 * Kept so that onActivityResult can still read the invite_code after the user signs in.
	 */
	private Uri mUri_diary_share;

	/**
	 * Must run first, because almost every other method reads these helpers and mDiary.
	 */
	private void initData() {
		mContext = this;
		mConf = Config.get(this);
		mDb = DbHelper.getInstance(context);
		mApi = ApiHelper.get(context, false);

		mDiary = mDb.getDiaryById(mConf.getDiaryPresent(), false);

		mLayoutInflater = LayoutInflater.from(context);
		// Starts as the opposite of the real state, so the first initLogin call always sees a
		// change and builds the profile area and the list.
		mLogin = !mConf.isLogin();
	}

	/**
	 * Finds the drawer views and wires their click listeners, then fills the profile, diary list
	 * and header and applies the theme text colours.
	 */
	private void initLayout() {
		mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		mImageSync = findViewById(R.id.sync_image);

		mDrawerLayout.closeDrawers();
		// set a custom shadow that overlays the main content when the drawer
		// opens
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		mDrawerToggle = new SideDrawerListenerV21();

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		mCurrentTitleView = (TextView)findViewById(R.id.selected_diary_title);
		mCurrentImageDiary = (ImageView)findViewById(R.id.image_icon_diary);
		mCurrentSumView = (TextView)findViewById(R.id.selected_diary_sum);

		// Must come after the drawer layout is found, because it pads child views of that layout.
		setInsets(mDrawerLayout);

		findViewById(R.id.add_diary).setOnClickListener(this);
		findViewById(R.id.sync_diary).setOnClickListener(this);
		findViewById(R.id.drawer_profile).setOnClickListener(this);
		findViewById(R.id.drawer_login).setOnClickListener(this);
		findViewById(R.id.drawer_present_diary).setOnClickListener(this);

		// left drawer action
		drawer_time_line = (TextView)findViewById(R.id.drawer_timeline);
		drawer_time_line.setOnClickListener(this);
		drawer_calendar = (TextView)findViewById(R.id.drawer_calendar);
		drawer_calendar.setOnClickListener(this);
		drawer_atlas = (TextView)findViewById(R.id.drawer_atlas);
		drawer_atlas.setOnClickListener(this);
		drawer_tags = (TextView)findViewById(R.id.drawer_tag);
		drawer_tags.setOnClickListener(this);
		// The atlas item is shown only when SuperUtil.checkPlayServices passes.
		if (SuperUtil.checkPlayServices(this)) {
			drawer_atlas.setVisibility(View.VISIBLE);
		} else {
			drawer_atlas.setVisibility(View.GONE);
		}
		drawer_setting = (TextView)findViewById(R.id.drawer_setting);
		drawer_setting.setOnClickListener(this);
		drawer_premium = (TextView)findViewById(R.id.drawer_upgrade);
		drawer_premium.setOnClickListener(this);
		drawer_invite = (TextView)findViewById(R.id.drawer_invite);
		drawer_invite.setOnClickListener(this);
		if (Config.get(this).hideInviteMenu()) {
			drawer_invite.setVisibility(View.GONE);
		} else {
			drawer_invite.setVisibility(View.VISIBLE);
		}

		// list diary expand
		inDicatiorExpand = findViewById(R.id.indicator);
		mLinearLayoutListDiary = (LinearLayout)findViewById(R.id.group_diary_drawer);
		mLayoutListDiary = findViewById(R.id.layout_list_diary_drawer);
		mRecent1 = (ImageView)findViewById(R.id.avatar_diary_1);
		mRecent2 = (ImageView)findViewById(R.id.avatar_diary_2);

		// profile
		imageProfile = (CircleImageView)findViewById(R.id.image_profile);
		nameProfile = (TextView)findViewById(R.id.name_profile);
		emailProfile = (TextView)findViewById(R.id.email_profile);

		initLogin();

		mBackgroundDrawer = mDrawerLayout.findViewById(R.id.layout_background);
		// The post delays the background setup until after layout, so getMeasuredHeight in
		// setBackgroundDrawer usually returns a real height.
		mBackgroundDrawer.post(new Runnable() {

			@Override
			public void run() {
				setBackgroundDrawer();
			}
		});

		// This fills the header and title right away; before this, initLogin had already called
		// createListDiary, which updates the header as well.
		updateDrawerSelectedDiary(mDiary);
		ThemeManager.get().applyColorPrimaryText(drawer_tags, drawer_atlas, drawer_calendar, drawer_invite, drawer_time_line,
				drawer_setting, drawer_premium, nameProfile, (TextView)findViewById(R.id.drawer_login));
		ThemeManager.get().applyColorsecondaryText(emailProfile, (TextView)findViewById(R.id.new_text),
				(TextView)findViewById(R.id.sync_text));
	}

	/**
	 * login user
	 */
	final void initLogin() {
		// Runs only when the login state differs from mLogin. It then shows either the profile
		// block or the login button, and rebuilds the diary list and the sync button visibility.
		if (mLogin != mConf.isLogin()) {
			mLogin = mConf.isLogin();
			if (mConf.isLogin()) {
				findViewById(R.id.drawer_profile).setVisibility(View.VISIBLE);
				findViewById(R.id.drawer_login).setVisibility(View.GONE);

				// Uses the locally stored avatar, or contact_default when BitmapUtil returns null
				// for that path.
				Drawable avatar = BitmapUtil.getDrawable(this, mConf.getPathAvatar());
				if (avatar == null) {
					avatar = getResources().getDrawable(R.drawable.contact_default);
				}
				imageProfile.setImageDrawable(avatar);
				nameProfile.setText(mConf.getNameAccount());

				String email = mConf.getAccountLogin();

				if (TextUtils.isEmpty(email))
					emailProfile.setVisibility(View.GONE);
				else {
					emailProfile.setVisibility(View.VISIBLE);
					emailProfile.setText(email);
				}

				// Closes the activation dialog that asked the user to sign in, since the login has
				// now happened.
				if (dialog_active != null && dialog_active.isShowing()) {
					dismissDialog(dialog_active);
				}
			} else {
				findViewById(R.id.drawer_profile).setVisibility(View.GONE);
				findViewById(R.id.drawer_login).setVisibility(View.VISIBLE);
				findViewById(R.id.drawer_login).setOnClickListener(this);
			}

			// The diary list and sync button depend on login, so both are redone on every state
			// change.
			createListDiary();
			setVisibleButtonSync();
		}
	}

	public void openDrawer() {
		mDrawerLayout.openDrawer(Gravity.LEFT);
	}

	/**
	 * On KitKat and later, both the content frame and the drawer menu get top padding equal to the
	 * tint manager's top inset, so they start below the status bar.
	 */
	void setInsets(View decor) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			SystemBarTintManager.SystemBarConfig config = mTintManager.getConfig();

			View frame = decor.findViewById(R.id.frame);
			View side = decor.findViewById(R.id.drawer_menu);

			frame.setPadding(0, config.getPixelInsetTop(true, false), 0, 0);
			side.setPadding(0, config.getPixelInsetTop(true, false), 0, 0);
		}
	}

	/**
	 * Runs the action for a drawer click after the drawer has closed. Diary selections return
	 * early; other ids then go through the second chain of checks for upgrade, content and invite
	 * items.
	 */
	protected void handleDrawerClosed(View view) {
		int vid = view.getId();

		if (vid == R.id.drawer_setting) {
			startActivity(new Intent(this, SettingsActivity.class));
		} else if (vid == R.id.drawer_login) {
			startActivityForResult(new Intent(this, SigninActivity.class), 101);
		} else if (vid == R.id.add_diary) {
			addDiary();
		} else if (vid == R.id.sync_diary) {
			sync_diary();
		} else if (vid == R.id.id_layout_item_diary) {
			selectedDiary((Diary)view.getTag());
			// Selecting a diary already reloads the timeline through showFragment(0), so the
			// fragment checks below are skipped.
			return;
		} else if (vid == R.id.avatar_diary_1 || vid == R.id.avatar_diary_2) {
			Diary d = (Diary)view.getTag();
			selectedDiary(d);
			return;
		}

		if (vid == R.id.drawer_upgrade) {
			startActivity(new Intent(this, PremiumActivity.class));
		} else if (vid == R.id.drawer_timeline) {
			// Tapping the timeline while it is showing does nothing, which avoids recreating
			// DiaryFragmentV2.
			if (fragment_index != 0) {
				showFragment(0);
			}

		} else if (vid == R.id.drawer_calendar) {
			showFragment(1);
		} else if (vid == R.id.drawer_atlas) {
			showFragment(2);
		} else if (vid == R.id.drawer_tag) {
			fragment_index = 3;
			showFragment(3);
		} else if (vid == R.id.drawer_invite) {
			onInviteClicked();
		}
	}

	/**
	 * Reuses one TagFragment across visits; its argument bundle is empty.
	 */
	private void showFragmentTag() {
		if (tagFragment == null) {
			tagFragment = new TagFragment();
			Bundle b = new Bundle();
			tagFragment.setArguments(b);
		}
		replaceFragment(tagFragment);
		setTitle(R.string.tag);
		setItemSelected(drawer_time_line, false);
		setItemSelected(drawer_calendar, false);
		setItemSelected(drawer_atlas, false);
		setItemSelected(drawer_tags, true);
	}

	/**
	 * Needs fine or coarse location. If neither is granted, it asks for both under request code 18
	 * and returns; onRequestPermissionsResult calls it again if either is then granted.
	 */
	private void showFragmentAlast() {
		if (!PermissionUtil.isPermissionGrant(this, Manifest.permission.ACCESS_FINE_LOCATION)
				&& !PermissionUtil.isPermissionGrant(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
			}, 18);
			return;
		}
		// The old atlas is removed and a new one built with the current diary id, so switching
		// diaries never shows an old map.
		if (atlasFragment != null) {
			getFragmentManager().beginTransaction().remove(atlasFragment).commitAllowingStateLoss();
		}
		atlasFragment = AtlasFragment.getInstance(mDiary.getId());
		replaceFragment(atlasFragment);
		setTitle(R.string.atlas);
		setItemSelected(drawer_time_line, false);
		setItemSelected(drawer_calendar, false);
		setItemSelected(drawer_tags, false);
		setItemSelected(drawer_atlas, true);
	}

	/**
	 * show calendar fragment
	 */
	public void showFragmentCalender() {
		// Created once and reused for later visits.
		if (diaryCalendarFragment == null) {
			diaryCalendarFragment = new CalendarFragment();

			Bundle b = new Bundle();
			diaryCalendarFragment.setArguments(b);

		}
		replaceFragment(diaryCalendarFragment);
		setItemSelected(drawer_time_line, false);
		setItemSelected(drawer_calendar, true);
		setItemSelected(drawer_atlas, false);
		setItemSelected(drawer_tags, false);
	}

	/**
	 * Stores the index first, so onSaveInstanceState records it, then dispatches. Indexes other
	 * than 0 to 3 change no fragment, but the toolbar is still refreshed.
	 */
	final void showFragment(final int fInex) {
		fragment_index = fInex;
		switch (fragment_index) {
		case 0:
			showFragmentDiary();

			break;
		case 1:
			showFragmentCalender();
			break;
		case 2:
			showFragmentAlast();
			break;
		case 3:
			showFragmentTag();
			break;

		default:
			break;
		}
		showToolbar(null);

	}

	private DiaryFragmentV2 diaryFragment;

	/**
	 * mCurrentFragment is set before the commit, so notifyDataChanged reaches the new fragment at
	 * once. commitAllowingStateLoss lets the swap go through after state has been saved, and any
	 * error is only logged.
	 */
	private void replaceFragment(BaseFragment fragment) {
		try {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.setCustomAnimations(R.anim.fragment_in, R.anim.fragment_out, R.anim.fragment_in, R.anim.fragment_out);
			mCurrentFragment = fragment;
			transaction.replace(R.id.content_frame, mCurrentFragment);
			transaction.commitAllowingStateLoss();
		} catch (Throwable e) {
			Logging.e(e);
		}
	}

	/**
	 * A new timeline fragment is always built, removing the old one first, so it loads the
	 * currently selected diary. The title becomes the diary's name.
	 */
	public void showFragmentDiary() {
		if (diaryFragment != null) {
			try {
				getFragmentManager().beginTransaction().remove(diaryFragment).commitAllowingStateLoss();
			} catch (Throwable e) {
			}

		}
		diaryFragment = new DiaryFragmentV2();
		setTitle(getTextDiaryPresent());
		replaceFragment(diaryFragment);
		setItemSelected(drawer_time_line, true);
		setItemSelected(drawer_calendar, false);
		setItemSelected(drawer_atlas, false);
		setItemSelected(drawer_tags, false);
	}

	/**
	 * The selected item gets the drawer_selected colour; the others go back to the theme's
	 * diaryBgLight background.
	 */
	private void setItemSelected(TextView textView, boolean mode) {
		if (mode) {
			textView.setBackgroundColor(getResources().getColor(R.color.drawer_selected));
		} else {
			textView.setBackgroundResource(ThemeUtil.getResId(context, R.attr.diaryBgLight));
		}
	}

	/**
	 * Opens the create dialog with no starting name; on OK the new diary is stored, selected and
	 * queued for upload.
	 */
	private void addDiary() {
		new CreateDiaryDialog(context, new CreateDiaryDialog.CallBackCreateOrEdit() {

			@Override
			public void callBackOk(String name) {
				Diary diary = new Diary(true);
				diary.setTitle(name);
				// The row id returned by insertDiary becomes the diary's id before it is selected,
				// since selectedDiary stores that id in Config.
				long id = mDb.insertDiary(diary);
				diary.setId(id);
				mListDiary.add(diary);
				selectedDiary(diary);
				TaskService.postPendingDiarys(context);
			}
		}, null).show();
	}

	/**
	 * Diaries that are null or have a negative id are ignored. The dialog opens with the current
	 * title filled in.
	 */
	public void editDiary(final Diary diary) {
		if (diary == null || diary.getId() < 0) {
			return;
		}
		String ori = diary.getTitle();
		new CreateDiaryDialog(context, new CreateDiaryDialog.CallBackCreateOrEdit() {

			@Override
			public void callBackOk(String name) {
				diary.setTitle(name);
				// needUpdate 1 marks the diary so that postPendingDiarys sends the rename.
				diary.setNeedUpdate(1);
				mDb.updateDiary(diary);
				TaskService.postPendingDiarys(context);
				// update name of view
				postUpdateDiaryChange();
				DiaryWidgetUtil.updateAllWidget(context);
				DiaryWidget4x3.updateWidget4x3ByDiaryId(context, diary.getId());
				if (diary.getId() != mDiary.getId()) {
					createListDiary();
				}
			}
		}, ori).show();
	}

	/**
	 * delete diary
	 * 
	 * @param d
	 *            Diary
	 */
	public void deleteDiaryDialog(final Diary d) {
		// Stops before the confirm dialog for null diaries or diaries with a negative id.
		if (d == null || d.getId() < 0) {
			return;
		}
		showDialogConfigDelete(d);

	}

	/**
	 * Owners see the delete wording and non-owners see the shared-diary wording; OK deletes the
	 * diary and broadcasts the change.
	 */
	protected void showDialogConfigDelete(final Diary d) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(d.isOwner() ? R.string.delete : R.string.delete_diary_shared_title);
		builder.setMessage(d.isOwner() ? R.string.delete_diary_confirm : R.string.delete_diary_shared);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteDiary(d);
				// If the deleted diary was the present one, the present id moves to the value from
				// checkExitsDiary; otherwise only the drawer list is rebuilt.
				if (mConf.getDiaryPresent() == d.getId()) {
					mConf.setDiaryPresent(mDb.checkExitsDiary());
				} else {
					createListDiary();
				}
				postUpdateDiaryChange();
				DiaryWidgetUtil.updateAllWidget(context);
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * A logged-in user's diary that has a server id is only marked deleted and queued so the
	 * server delete can follow. Diaries never uploaded, or those of a logged-out user, are deleted
	 * locally at once.
	 */
	public void deleteDiary(Diary diary) {
		if (mConf.isLogin() && diary.getServerId() > 0) {
			mDb.maskdeleteDiary(diary);
			TaskService.deletePendingDiarys(this);
		} else {
			mDb.deleteDiary(diary);
		}

		if (diary.getId() == mDiary.getId()) {

			// If the current diary was removed and getListDiary(-1, false) still returns two or
			// more diaries, DiaryManager is opened so the user can pick one. Otherwise the present
			// id falls back to checkExitsDiary.
			if (mDb.getListDiary(-1, false).size() >= 2) {
				showSelectDiary();
			} else {
				mConf.setDiaryPresent(mDb.checkExitsDiary());
			}
			postUpdateDiaryChange();
		}
	}

	/**
	 * Saves the id in Config, which the change broadcasts read. The app cache is then cleared, and
	 * the timeline, list and widgets are redrawn.
	 */
	final void selectedDiary(Diary d) {
		mConf.setDiaryPresent(d.getId());
		mDiary = d;

		DiaryApplication.clearCache();

		showFragment(0);
		createListDiary();
		DiaryWidgetUtil.updateAllWidget(context);
		Logging.e("selectedDiary %s", getTextDiaryPresent());
	}

	/**
	 * Failures are swallowed, so a bad drawable or a missing view only leaves the header without
	 * this background.
	 */
	final void setBackgroundDrawer() {
		try {
			Resources r = context.getResources();
			Drawable db = r.getDrawable(R.drawable.drawer_bg);
			ColorDrawable c = new ColorDrawable(ThemeUtil.getColor(context, R.attr.diaryColorMain));
			// The theme's main colour sits underneath, with the drawer_bg image drawn on top.
			Drawable[] drawables = new Drawable[] {c, db};
			LayerDrawable d = new LayerDrawable(drawables);
			int height = mBackgroundDrawer.getMeasuredHeight();

			// If the view was not measured yet, the height falls back to the header dimension plus
			// the action bar height.
			if (height <= 0) {
				height = getResources().getDimensionPixelOffset(R.dimen.dimen_height_header1)
						+ getTintManager().getConfig().getActionBarHeight();
			}

			mBackgroundDrawer.setBackgroundDrawable(d);
			mBackgroundDrawer.getLayoutParams().height = height;
			mBackgroundDrawer.requestLayout();

			ThemeManager.get().setBackGroundDrawerMain(mBackgroundDrawer);
		} catch (Throwable e) {
		}
	}

	private void handleFirstRun() {
	    // The first-run flag is cleared before the intro starts, so a restart does not show the
	    // intro again.
	    if (mConf.getIsFirstRun()) {
	        if (mDb.needInitData()) mDb.initData();
	        mConf.setIsFirstRun(false);
	        
	        startActivityForResult(new Intent(this, IntroActivity.class), 103);
	        
	        // The promotion checks run off the main thread. onPostExecute then shows the dialog
	        // only when both checks passed and prePremium was set.
	        new AsyncTask<Void, Void, Boolean>() {
	            protected Boolean doInBackground(Void... params) {
	                Context context = MainActivity.this.getApplicationContext();
	                boolean isAotdUser = (AppturboUnlockTools.isPromoPeriod(context) && AppturboUnlockTools
	                        .isAppturboUnlockable(context));
	                if (isAotdUser) {
	                    com.mivavan.diary.core.Config.get(context).setPrePremium(true);
	                    return true;
	                }
	                return false;
	            }

	            protected void onPostExecute(Boolean isAotdUser) {
	                if (isAotdUser)
	                    showAppTurboAotDDialog();
	            }
	        }.execute();
	    }
	}

	/**
	 * Plain dialog with the aotd_message text and one continue button that only closes it; errors
	 * are printed.
	 */
	final void showAppTurboAotDDialog() {
		com.mivavan.diary.util.Logging.e("showAppTurboAotDDialog");
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.aotd_message);
			builder.setPositiveButton(R.string.action_continue, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * If the database has share notifications waiting, the invitation viewer opens. Pending
	 * notifications are then cleared and the app-wide receiver is registered.
	 */
	private void handleNotification() {
		if (mDb.hasListDiaryNotifyShare()) {
			// show invitation
			startActivity(new Intent(context, InvitationViewer.class));
		}
		NotificationUtil.cancelAllNotification(context);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("listerner_login");
		intentFilter.addAction("listerner_login_finish");
		intentFilter.addAction("listerner_login_out");
		intentFilter.addAction("listerner_change_diary");
		intentFilter.addAction("listerner_change_setting_diary");
		intentFilter.addAction("update_ui_sync_diary");
		intentFilter.addAction("update_ui_load_from_task_service");
		intentFilter.addAction("update_ui_sync_diary_from_task_service");
		intentFilter.addAction("update_ui_download_all_tags");
		intentFilter.addAction("listener_setting_invite_change");
		registerReceiver(broadcastReceiver, intentFilter);
	}

	/**
	 * getCurrentFocus can be null when nothing has focus; the catch absorbs that case and any
	 * other error.
	 */
	private void hideKeyboardInsearch() {
		try {
			InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		} catch (Throwable e) {
		}

	}

	/**
	 * Rebuilds the options menu so it can reflect whether the drawer is open.
	 */
	public void onAppDrawerOpened(View drawerView) {
		mDraOpened = true;
		invalidateOptionsMenu();
	}

	/**
	 * Closing the drawer also collapses the diary list and then runs the deferred click stored in
	 * actionView.
	 */
	public void onAppDrawerClosed(View drawerView) {
		mDraOpened = false;
		invalidateOptionsMenu();
		inVisibleListDiary();
		if (actionView != null)
			handleDrawerClosed(actionView);
		actionView = null;
	}

	/**
	 * get item text diary present
	 * 
	 * @return
	 */
	private String getTextDiaryPresent() {
		// A negative id or an empty title both give the my_diary string; for example, a diary with
		// id 3 and title "" shows my_diary.
		String textDiaryPresent;
		if (mDiary.getId() < 0) {
			textDiaryPresent = getString(R.string.my_diary);
		} else {
			textDiaryPresent = TextUtils.isEmpty(mDiary.getTitle()) ? getString(R.string.my_diary) : mDiary.getTitle();
		}
		return textDiaryPresent;
	}

	/**
	 * sync data
	 */
	private void sync_diary() {
		// The sync icon spins without end until dimissProgress cancels the animation after the
		// broadcast steps finish.
		Animation roAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_animation);
		if (roAnimation != null && mImageSync != null) {
			roAnimation.setRepeatCount(Animation.INFINITE);
			mImageSync.startAnimation(roAnimation);
		}

		// Pending diaries are posted only when more than one diary is listed; syncAllDiary runs in
		// every case.
		if (mListDiary != null && mListDiary.size() > 1) {
			TaskService.postPendingDiarys(getApplicationContext());
		}

		TaskService.syncAllDiary(this, true);
	}

	/**
	 * Sent app-wide and handled by this activity's own receiver, which reloads mDiary and rebuilds
	 * the drawer and fragments.
	 */
	protected void postUpdateDiaryChange() {
		sendBroadcast(new Intent("listerner_change_diary"));
	}

	/**
	 * With no present diary and exactly one listed, that diary becomes the present one. Any error,
	 * such as no running animation, is swallowed.
	 */
	protected void dimissProgress() {
		try {
			if (mConf.getDiaryPresent() < 0 && mListDiary.size() == 1) {
				mConf.setDiaryPresent(mDb.checkExitsDiary());
			}
			Animation animation = mImageSync.getAnimation();
			animation.cancel();
		} catch (Throwable e) {
		}
	}

	/**
	 * set visible button sync
	 */
	private void setVisibleButtonSync() {
		// Sync is offered only to logged-in users.
		findViewById(R.id.sync_diary).setVisibility(mConf.isLogin() ? View.VISIBLE : View.GONE);
	}

	/**
	 * The home button toggles the drawer based on mDraOpened; every other item goes to the base
	 * class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean b;

		switch (item.getItemId()) {
		case android.R.id.home:
			if (mDraOpened) {
				mDrawerLayout.closeDrawers();
			} else {
				openDrawer();
			}
			b = true;
			break;

		default:
			b = super.onOptionsItemSelected(item);
		}
		return b;

	}

	/**
	 * The dialog cannot be cancelled, so only the flow's own callback closes it; an empty message
	 * leaves it without text.
	 */
	private void createProgress(String message) {

		mProgress = new ProgressDialog(context);
		if (!TextUtils.isEmpty(message))
			mProgress.setMessage(message);

		if (mProgress != null) {
			mProgress.setCancelable(false);
			mProgress.show();
		}
	}

	/**
	 * Any error from dismissing is logged and not passed on.
	 */
	void dismissDialog(DialogInterface dialog) {
		try {
			dialog.dismiss();
		} catch (Throwable e) {
			Logging.e(e);
		}
	}

	/**
	 * Fills the active_fail_mes text with the email from the link.
	 */
	final void showDialogActiveFailEmail(String email) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.active_fail);
			String str_content = getString(R.string.active_fail_mes, email);
			builder.setMessage(str_content);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismissDialog(dialog);
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	/**
	 * Stored in dialog_active so initLogin can close it once the user signs in.
	 */
	final void showDialogActiveEmail(final String email) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.activation);
			String str_content;
			if (mConf.isLogin()) {
				str_content = getString(R.string.active_success_mes_login);
			} else {
				str_content = getString(R.string.active_success_mes_not_login, email);
			}
			builder.setMessage(str_content);
			builder.setPositiveButton((!mConf.isLogin()) ? R.string.sign_in : android.R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// When logged out, the link's email is saved as the account login
							// before sign-in opens, so the sign-in screen can use it.
							if (!mConf.isLogin()) {
								mConf.setAccountLogin(email);
								Intent intent = new Intent(context, SigninActivity.class);
								startActivityForResult(intent, 101);
							} else {
								Toast.makeText(context, "Had login", Toast.LENGTH_SHORT).show();
							}
							dismissDialog(dialog);
						}
					});
			// The not-now button is added only when the user is logged out; a logged-in user gets
			// just OK.
			if (!mConf.isLogin()) {
				builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismissDialog(dialog);
					}
				});
			}
			dialog_active = builder.create();
			dialog_active.show();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * OK sets modeAcceptDiary before sign-in so that onActivityResult accepts the shared diary
	 * when sign-in succeeds.
	 */
	private void showDialogRequestLogin() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.sign_in);
		builder.setMessage(R.string.sign_in_required);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				modeAcceptDiary = true;
				startActivityForResult(new Intent(context, SigninActivity.class), 101);
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismissDialog(dialog);
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Shows the dialog only if the link has a non-empty invite_code. Accept downloads the diary,
	 * and reject tells the server while ignoring its result.
	 */
	private void showDialogConfirmAccept(Uri uri) {
		try {
			String invitation_code = uri.getQueryParameter("invite_code");
			if (!TextUtils.isEmpty(invitation_code)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.accept);
				builder.setMessage(R.string.message_invitation);
				final String code = invitation_code;
				builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismissDialog(dialog);
						acceptDownloadDiary(code);
					}
				}).setNegativeButton(R.string.reject, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mApi.reject_invitation_code(code, new ResultListener() {

							@Override
							public void success() {

							}

							@Override
							public void fail(Exception e) {

							}
						});
						dismissDialog(dialog);
					}
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Cleared in every case, so a later sign-in does not accept this link again.
		modeAcceptDiary = false;
	}

	/**
	 * The progress has no message. Success shows a done toast; on failure, only an ApiException's
	 * message is shown.
	 */
	protected void acceptDownloadDiary(String string) {
		createProgress("");
		mApi.accept_invitation_code(string, mDb, new ResultListener() {

			@Override
			public void success() {
				if (mProgress != null && mProgress.isShowing()) {
					dismissDialog(mProgress);
				}
				Toast.makeText(context, R.string.donwload_diary_done, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void fail(Exception e) {
				if (mProgress != null && mProgress.isShowing()) {
					dismissDialog(mProgress);
				}
				if (e instanceof ApiException) {
					Toast.makeText(context, e.getMessage().toString(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// resetLastVisible is skipped for configuration changes, when the activity is only being
		// recreated.
		if (!isChangingConfigurations())
			resetLastVisible();
		// Unregistering a receiver that is not registered throws, so the call is wrapped and
		// errors are ignored.
		try {
			unregisterReceiver(broadcastReceiver);
		} catch (Throwable e) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {

		case 101:

			initLogin();

			// Only request code 101 (sign-in) is handled. After a successful sign-in that began
			// from a share link, the invite_code is accepted once and modeAcceptDiary is cleared.
			if (mConf.isLogin() && modeAcceptDiary && mUri_diary_share != null) {
				modeAcceptDiary = false;
				try {
					String code = mUri_diary_share.getQueryParameter("invite_code");
					acceptDownloadDiary(code);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			break;

		}

	}

	/**
	 * Sets the drawer icon on the toolbar and passes open and close events to the activity's
	 * handlers.
	 */
	class SideDrawerListenerV21 extends DrawerLayout.SimpleDrawerListener {
		private boolean flipped;
		private float offset = 0f;
		private Toolbar mAb;

		@SuppressWarnings("deprecation")
		public SideDrawerListenerV21() {
			Resources res = getResources();
			// getToolbar comes from the base activity and must already return the toolbar, since
			// initLayout creates this listener during onCreate.
			mAb = getToolbar();
			mAb.setNavigationIcon(R.drawable.icon_drawer);

		}

		@Override
		public void onDrawerClosed(View drawerView) {
			super.onDrawerClosed(drawerView);
			MainActivity.this.onAppDrawerClosed(drawerView);
		}

		@Override
		public void onDrawerOpened(View drawerView) {
			super.onDrawerOpened(drawerView);
			// The keyboard is hidden before the open is handled, so it does not cover the drawer.
			hideKeyboardInsearch();
			MainActivity.this.onAppDrawerOpened(drawerView);
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			// flipped turns true when the drawer is almost fully open (offset 0.995 or more) and
			// false when almost closed (0.005 or less), and keeps its value in between.
			offset = slideOffset;
			if (offset >= .995) {
				flipped = true;
			} else if (offset <= .005) {
				flipped = false;
			}
		}

	}

	/**
	 * The expand toggle, the more button and sync act at once and leave the drawer open. Every
	 * other click is stored and the drawer is closed, so handleDrawerClosed runs it.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.drawer_present_diary:
			if (mShowExpandListDiary) {
				inVisibleListDiary();
			} else {
				visibleListDiary();
			}
			break;
		case R.id.ima_more_diary:
			showpopupMenu(v, (Diary)v.getTag());
			break;
		case R.id.sync_diary:
			sync_diary();
			break;

		default:
			actionView = v;
			mDrawerLayout.closeDrawers();
			break;
		}

	}

	/**
	 * Checks login, internet and a diary id above 0, in that order, and shows the first failing
	 * reason as a toast.
	 */
	public void shareDiary() {
		if (!mConf.isLogin()) {
			Toast.makeText(context, R.string.sign_in_required, Toast.LENGTH_SHORT).show();
		} else if (!AppUtil.checkInternetConnection(context)) {
			Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
		} else if (mDiary == null || mDiary.getId() <= 0) {
			Toast.makeText(context, R.string.select_a_diary, Toast.LENGTH_SHORT).show();
		} else {
			// A diary with a server id opens the sharing screen directly. Otherwise it is posted
			// first so it gets a server id, while a progress dialog waits.
			if (mDiary.getServerId() > 0) {
				Intent intent = new Intent(context, DiarySharingManager.class);
				startActivity(intent);
			} else {
				// The new progress is handed to the timeline fragment, when it is an
				// AbstractDiaryFragmentV2, so the fragment can close it.
				loaddingShare();
				if (mCurrentFragment instanceof AbstractDiaryFragmentV2)
					((AbstractDiaryFragmentV2) mCurrentFragment).waitPostToShare(mProgress);
				TaskService.postPendingDiarys(context); 
				// queued after the post: the reload it sends, posted or not, closes the dialog
				startService(new Intent(context, TaskService.class).setAction("update_diary_ui"));
			}

		}
	}

	/**
	 * Touches outside do not close this progress, which stays up while the diary is posted.
	 */
	private void loaddingShare() {
		mProgress = new ProgressDialog(context);
		mProgress.setMessage(getString(R.string.syncing));
		mProgress.setCanceledOnTouchOutside(false);
		mProgress.show();
	}

	private void showSelectDiary() {
		Intent intent = new Intent(context, DiaryManager.class);
		startActivity(intent);
	}

	public Diary getSelectedDiary() {
		return mDiary;
	}

	/**
	 * Title and header text come from mDiary through getTextDiaryPresent, while the avatar uses
	 * the diary passed in.
	 */
	private void updateDrawerSelectedDiary(Diary diary) {

		String textDiaryPresent = getTextDiaryPresent();

		setTitle(textDiaryPresent);

		mCurrentTitleView.setText(textDiaryPresent);

		// A diary with id 0 or more shows its sharing status and avatar. A negative id hides the
		// status and builds an avatar from the display text.
		if (mDiary.getId() >= 0) {
			mDiary.setStatusShareToView(context, mCurrentSumView);
			mCurrentImageDiary.setImageDrawable(BitmapUtil.getAvatarDiary(context, diary));

		} else {
			mCurrentSumView.setVisibility(View.GONE);
			mCurrentImageDiary.setImageDrawable(BitmapUtil.getAvatarDiaryPresent(context, textDiaryPresent));
		}
	}

	/**
	 * The header is redrawn only when asked; the load_data_diary_item broadcast is sent in every
	 * case.
	 */
	final void updateFragmentView(boolean updateDrawer) {
		if (updateDrawer) {
			updateDrawerSelectedDiary(mDiary);
		}
		sendBroadcast(new Intent("load_data_diary_item"));
	}

	/**
	 * Collapses the diary list and clears the arrow's selected state so it matches
	 * mShowExpandListDiary.
	 */
	private void inVisibleListDiary() {
		mLayoutListDiary.setVisibility(View.GONE);
		mShowExpandListDiary = false;
		inDicatiorExpand.setSelected(mShowExpandListDiary);
	}

	private void visibleListDiary() {
		mLayoutListDiary.setVisibility(View.VISIBLE);
		mShowExpandListDiary = true;
		inDicatiorExpand.setSelected(mShowExpandListDiary);
		mLayoutListDiary.requestLayout();
	}

	/**
	 * Refreshes the header, reloads the list from the database with the present id as the
	 * argument, and builds one row per diary. The container is hidden when the list is empty, and
	 * the recent avatars are redone last.
	 */
	final void createListDiary() {
		updateDrawerSelectedDiary(mDiary);
		mListDiary.clear();
		mListDiary.addAll(mDb.getListDiary(mConf.getDiaryPresent(), false));
		mLinearLayoutListDiary.removeAllViews();
		if (!mListDiary.isEmpty()) {
			mLinearLayoutListDiary.setVisibility(View.VISIBLE);
			for (int i = 0; i < mListDiary.size(); i++) {
				bindViewDiary(mListDiary.get(i));
			}
		}else{
		    mLinearLayoutListDiary.setVisibility(View.GONE);
		}
		createListDiaryRecent();
	}

	private void bindViewDiary(Diary diary) {
		// Rows are inflated with no parent and added by bindViewDiary's last step. The tags on the
		// row and its more-button let the click handlers find the diary.
		LinearLayout linearLayout = (LinearLayout)mLayoutInflater.inflate(R.layout.item_list_diary_drawer, null);
		TextView name = (TextView)linearLayout.findViewById(R.id.txt_title_diary);
		ImageView icon = (ImageView)linearLayout.findViewById(R.id.avatar_diary);
		TextView share = (TextView)linearLayout.findViewById(R.id.txt_detail_share);
		ImageView btnMore = (ImageView)linearLayout.findViewById(R.id.ima_more_diary);
		name.setText(diary.getTitle());
		diary.setStatusShareToView(context, share);
		icon.setImageDrawable(BitmapUtil.getAvatarDiary(context, diary));
		linearLayout.setTag(diary);
		linearLayout.setOnClickListener(this);
		btnMore.setTag(diary);
		btnMore.setOnClickListener(this);
		mLinearLayoutListDiary.addView(linearLayout);
	}

	/**
	 * Both avatars are hidden first, so a list with zero recents shows neither.
	 */
	private void createListDiaryRecent() {
		getItemRecent();
		int n = mListDiaryRecent.size();
		mRecent1.setVisibility(View.GONE);
		mRecent2.setVisibility(View.GONE);
		// Case 2 falls through to case 1: index 1 goes to the second avatar and index 0 to the
		// first.
		switch (n) {
		case 2:
			mRecent2.setVisibility(View.VISIBLE);
			Diary d = mListDiaryRecent.get(1);
			mRecent2.setImageDrawable(BitmapUtil.getAvatarDiary(context, d));
			mRecent2.setOnClickListener(this);
			mRecent2.setTag(d);
		case 1:
			mRecent1.setVisibility(View.VISIBLE);
			d = mListDiaryRecent.get(0);
			mRecent1.setImageDrawable(BitmapUtil.getAvatarDiary(context, d));
			mRecent1.setOnClickListener(this);
			mRecent1.setTag(d);
			break;
		default:
			break;
		}
	}

	/**
	 * Diaries that have been picked (lastPick above 0) come first, newest first. If fewer than two
	 * were picked and the list holds more than one diary, never-picked diaries fill up to two. For
	 * example, with picks 0, 500, 0, the result is the 500 diary and then the first 0 diary.
	 */
	private void getItemRecent() {
		mListDiaryRecent.clear();
		for (Diary d : mListDiary) {
			if (d.getLastPick() > 0) {
				mListDiaryRecent.add(d);
			}
		}

		if (mListDiaryRecent.size() > 1) {
			try {
				Collections.sort(mListDiaryRecent, new ShortLastPickComparator());
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else if (mListDiary.size() > 1) {
			for (Diary d : mListDiary) {
				if (d.getLastPick() == 0) {
					mListDiaryRecent.add(d);
					if (mListDiaryRecent.size() == 2) {
						break;
					}
				}
			}
		}

		// Keeps the first two: with 5 entries, index 2 is removed three times, leaving 2.
		int n = mListDiaryRecent.size();
		if (n > 2) {
			for (int i = 2; i < n; i++) {
				mListDiaryRecent.remove(2);
			}
		}
	}

	private class ShortLastPickComparator implements Comparator<Diary> {

		@Override
		public int compare(Diary lhs, Diary rhs) {
			// newest pick first; compared without casting the difference to int
			long lhsPick = lhs.getLastPick();
			long rhsPick = rhs.getLastPick();
			// For example, picks 100 and 300 compare as 1, so the diary picked at 300 sorts ahead.
			return rhsPick > lhsPick ? 1 : (rhsPick < lhsPick ? -1 : 0);
		}

	}

	/**
	 * invite friend with google
	 */
	private void onInviteClicked() {
		// Builds the invite with the title, message, the deep link from createDeepLinkInvitation
		// and the matching account. Errors are only printed, and the analytics event is sent even
		// when the launch failed.
		try {
			Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title))
					.a(getString(R.string.invitation_message))
					.a(Uri.parse(createDeepLinkInvitation()))
					.setAccount(getAccount())
					.a();
			startActivityForResult(intent, 145);
		} catch (Throwable ex) {
			ex.printStackTrace(); 
		}
		Analytics.sendEvent(getApplication(), "invite", "activate", "deeplink");
	}

	/**
	 * @return URL
	 */
	private String createDeepLinkInvitation() {
		// Formats the invitation_deep_link string with the invitation_merci string and the account
		// name saved in Config.
		return getString(R.string.invitation_deep_link, getString(R.string.invitation_merci), Config.get(this)
				.getNameAccount());
	}

	/**
	 * get account google
	 */
	private Account getAccount() {

		// Returns the device account of type com.google whose name matches the login email,
		// ignoring case. It returns null when logged out, when the email is empty, or when nothing
		// matches.
		if (Config.get(this).isLogin()) {
			String name = Config.get(this).getAccountLogin();
			if (!TextUtils.isEmpty(name)) {
				AccountManager mAccountManager = AccountManager.get(this);
				Account[] accounts = mAccountManager.getAccountsByType("com.google");
				for (Account account : accounts) {
					if (account.name.equalsIgnoreCase(name)) {
						return account;
					}
				}
			}
		}
		return null;
	}

	/**
	 * register deep link
	 */
	private void registerDeepLinkReceiver() {
		// Listens on the local broadcast manager for the action named by action_deep_link, and
		// passes matching intents to processReferralIntent.
		mDeepLinkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (AppInviteReferral.a(intent)) {
					processReferralIntent(intent);
				}
			}
		};
		IntentFilter deeplinkFilter = new IntentFilter(getString(R.string.action_deep_link));
		LocalBroadcastManager.getInstance(this).registerReceiver(mDeepLinkReceiver, deeplinkFilter);

		// The photo-download receiver is registered here too, so it follows the same onStart and
		// onStop pairing.
		registerReceiver(mBroadCastReceiver, new IntentFilter("_UPDATE_PHOTO_LOAD_FROM_CLOUD_RECEIVER"));
	}

	/************************************************************************
	 * Process deep link (App Invite open) intent
	 * 
	 * @param intent
	 it from google invite
	 */

	final void processReferralIntent(Intent intent) {
		// Reads the link's msg and invitor query parameters and shows them in the thanks dialog;
		// an empty link skips the dialog.
		if (AppInviteReferral.a(intent)) {
			// Extract invitation ID from intent
			AppInviteReferral.c(intent);
			// Extract deep link from intent
			String link = AppInviteReferral.d(intent);
			Logging.e(link);
			if (!TextUtils.isEmpty(link)) {
				Uri uri = Uri.parse(link);
				String message = uri.getQueryParameter("msg");
				String invitor = uri.getQueryParameter("invitor");
				showDialogThanks(invitor, message);
			}

			// The invitation status update runs only when mGoogleApiClient.i() returns true.
			if (mGoogleApiClient.i()) {
				updateInvitationStatus(intent);
			}
		}
	}

	private void showDialogThanks(String invitor, String message) {
		final Dialog dialogThanksInvitation = new Dialog(this);
		dialogThanksInvitation.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogThanksInvitation.setContentView(R.layout.dialog_thanks_invitation);
		TextView txtMessage = (TextView)dialogThanksInvitation.findViewById(R.id.txtMessageDialogThanksInvitation);
		TextView txtInvitor = (TextView)dialogThanksInvitation.findViewById(R.id.txtInvitorDialogThanksInvitation);
		txtMessage.setText(message);
		// An empty inviter hides the inviter line; the message is always set, even when null.
		if (TextUtils.isEmpty(invitor)) {
			txtInvitor.setVisibility(View.GONE);
		} else {
			txtInvitor.setVisibility(View.VISIBLE);
			txtInvitor.setText(invitor);
		}

		((Button)dialogThanksInvitation.findViewById(R.id.btnOkDialogThanksInvitation))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogThanksInvitation.dismiss();
					}
				});
		dialogThanksInvitation.show();
		Analytics.sendEvent(getApplication(), "invite", "activated", "deeplink");

	}

	/**
	 * Unregister the deep link receiver.
	 */
	private void unregisterDeepLinkReceiver() {
		// The local receiver is unregistered only if it was created. The global one is wrapped
		// because unregistering a receiver that is not registered throws.
		if (mDeepLinkReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mDeepLinkReceiver);
		}
		try {
			unregisterReceiver(mBroadCastReceiver);
		} catch (Throwable e) {
		}
	}

	private void updateInvitationStatus(Intent intent) {
		String invitationId = AppInviteReferral.c(intent);
		if (AppInviteReferral.b(intent)) {
			AppInvite.c.a(mGoogleApiClient, invitationId);
		}
		AppInvite.c.b(mGoogleApiClient, invitationId);
	}

	/**
	 * The connection callbacks do nothing; enableAutoManage in onCreate connects and disconnects
	 * the client.
	 */
	@Override
	public void onConnected(Bundle bundle) {

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

	}

	@Override
	public void onConnectionSuspended(int cause) {

	}

	@Override
	protected void onStart() {
		super.onStart();
		registerDeepLinkReceiver();
		// If there was a deep link, process it as an invitation.
		Intent intent = getIntent();
		// Only the launch intent is checked. Later deep links arrive through the local receiver.
		if (!mReferralProcessed && AppInviteReferral.a(intent)) {
			mReferralProcessed = true;
			processReferralIntent(intent);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with onStart, so both receivers are active only while the activity is visible.
		unregisterDeepLinkReceiver();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		// For code 16, a missing read or write storage permission closes the activity with a
		// toast.
		case 16:
			if (!PermissionUtil.isPermissionGrant(this, Manifest.permission.READ_EXTERNAL_STORAGE)
					|| !PermissionUtil.isPermissionGrant(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				Toast.makeText(this, R.string.dont_have_permission_use_app, Toast.LENGTH_LONG).show();
				finish();
			}
			break;
		// For code 18, either location permission is enough to retry opening the atlas.
		case 18:
			if (PermissionUtil.isPermissionGrant(this, Manifest.permission.ACCESS_FINE_LOCATION)
					|| PermissionUtil.isPermissionGrant(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				showFragmentAlast();
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When Config.isLoginWith() returns 2, AppEventsLogger is activated; onPause deactivates
		// it under the same check, so the calls stay paired.
		if (Config.get(this).isLoginWith() == 2) {
			AppEventsLogger.activateApp(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (Config.get(this).isLoginWith() == 2) {
			AppEventsLogger.deactivateApp(this);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		try {
			// Shows the saved fragment before the base restore. A bundle without the key gives 0,
			// the timeline. Errors are logged and reported without being rethrown.
			showFragment(savedInstanceState.getInt(EXTRA_FRAGMENT_INDEX));

			super.onRestoreInstanceState(savedInstanceState);
		} catch (Throwable e) {
			Logging.e(e);
			Analytics.sendException(getApplication(), e.getMessage(), false);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			// Stores the index that onRestoreInstanceState reads back.
			outState.putInt(EXTRA_FRAGMENT_INDEX, fragment_index);
			super.onSaveInstanceState(outState);
		} catch (Throwable e) {
			Logging.e(e);
			Analytics.sendException(getApplication(), e.getMessage(), false);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		Logging.e("onAccuracyChanged - accuracy: " + accuracy);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Sensor events are only logged: heart rate and step count print values[0] as an int, and
		// step detection prints the current time.
		if (event.sensor.getType() == Sensor.TYPE_HEART_RATE) {
			Logging.e("TYPE_HEART_RATE: %s", (int)event.values[0] + "");
		} else if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
			Logging.e("TYPE_STEP_COUNTER: %s", "Count: " + (int)event.values[0]);
		} else if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
			Logging.e("TYPE_STEP_DETECTOR: %s", "Detected at " + (new Date()));
		} else {
			Logging.e("Sensor: %s %s", event.sensor.getType(), event.values);
		}
	}
}
