/*
 * Runs the settings screen: a profile header that fades and shifts as the page scrolls, a list of
 * preference entries, share buttons and, for non-premium users, an ad and an app promotion card.
 * onCreate loads Config and DbHelper, then initViews finds and wires the views before initLogin
 * fills the header from them, then initAd and initGoogleApi run. A single onClick dispatches by
 * view id to sign-in, sign-out, upgrade, support, feedback, share pages or a WrapperActivity
 * section. Sign-out goes through a confirmation dialog that wipes local data, cache and account
 * fields, ends the Google or Facebook session by stored login type, refreshes the header and
 * broadcasts the change.
 */
package com.mivavan.diary.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.about.Intents;
import com.mivavan.diary.R;
import com.mivavan.diary.activity.BaseActivity;
import com.mivavan.diary.activity.PremiumActivity;
import com.mivavan.diary.activity.SigninActivity;
import com.mivavan.diary.activity.WrapperActivity;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.core.cache.CacheManager;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.editor.v14.ScrollViewEx;
import com.mivavan.diary.theme.ThemeManager;
import com.mivavan.diary.util.BitmapUtil;
import com.mivavan.diary.util.Logging;
import com.mivavan.diary.util.PermissionUtil;
import com.mivavan.diary.util.ThemeUtil;
import com.mivavan.diary.view.CircleImageView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.api.c;

public class SettingsActivity extends BaseActivity implements View.OnClickListener,
        ObservableScrollViewCallbacks {

    /**
     * Assigned in initViews; initLogin toggles the sign-in and sign-out views so only one shows.
     */
    private View signOutView, signInView, profileView;
    private TextView profileNameView;
    private CircleImageView profilePhotoView;
    /**
     * Built once in initGoogleApi and shared by both Google logout methods and onDestroy.
     */
    c mGoogleApiClient;
    Config mConf;
    DbHelper mDb;

    View headerBar;
    /**
     * Stays 0 until the runnable posted in initViews measures the header, which keeps
     * onScrollChanged inactive until then.
     */
    int mParallaxImageHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        setCustomHomeAsUp();
        mConf = Config.get(this);
        mDb = DbHelper.getInstance(this);

        initViews();
        initLogin();
        initAd();
        initGoogleApi();
    }

    @Override
    protected void onDestroy() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.g();
        }
        super.onDestroy();
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // Skips all work before the header height is known, so the ratio never divides by zero.
        if (headerBar != null && mParallaxImageHeight != 0) {
            // With a height of 200 and scrollY 50, ratio is 0.25, alpha becomes 0.75 and the
            // header moves down 25; at scrollY 200 or more the ratio caps at 1 and the header is
            // fully transparent.
            float ratio = Math.min(1, (float) scrollY / mParallaxImageHeight);
            headerBar.setAlpha(1 - ratio);
            // Integer division halves the offset, so scrollY 51 gives 25, making the header scroll
            // at half speed for the parallax effect.
            ViewCompat.setTranslationY(headerBar, scrollY / 2);
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }

    private void initGoogleApi() {
        mGoogleApiClient = new c.a(this)
                .a(com.google.android.gms.plus.c.c_3)
                .a(com.google.android.gms.plus.c.d_3)
                .b();
    }

    private void initAd() {
        // Premium users see neither the ad card nor the promotion card.
        if (isPremium()) {
            findViewById(R.id.adCard).setVisibility(View.GONE);
            findViewById(R.id.smsCard).setVisibility(View.GONE);
        } else {
            AdView adView = (AdView) findViewById(R.id.adView);
            adView.a(new com.google.android.gms.ads.c.a().a());

            // promote the sound recorder app if it is not installed
            PackageManager pm = getPackageManager();
            ApplicationInfo applicationInfo = null;
            // getApplicationInfo throws when the package is absent; the catch leaves
            // applicationInfo null, which is the case that shows the card.
            try {
                applicationInfo = pm.getApplicationInfo("com.hootapps.soundrecorder", 0);
            } catch (Throwable e) {
            }
            if (applicationInfo == null) {
                // Tapping the card opens the store page for that package.
                findViewById(R.id.smsCard).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intents.startMarketAppActivity(SettingsActivity.this, "com.hootapps.soundrecorder");
                    }
                });
            } else {
                findViewById(R.id.smsCard).setVisibility(View.GONE);
            }
        }
    }

    private void doSignIn() {
        if (!mConf.isLogin()) {
            Intent intent = new Intent(this, SigninActivity.class);
            // The request code 101 is not checked; onActivityResult refreshes the header after any
            // returning activity.
            startActivityForResult(intent, 101);
        } else {
            Toast.makeText(this, "Had login", Toast.LENGTH_SHORT).show();
        }
    }

    private void doSignOut() {
        showDialogLogout();
    }

    private void doUpgrade() {
        startActivity(new Intent(this, PremiumActivity.class));
    }

    private void doSupport() {
        Intents.openMivaVanSupport(this);
    }

    /**
     * Clears only the token and account id; the profile fields are cleared by
     * deleteDataAccountManager or callFacebookLogout.
     */
    final void deleteDataAccount() {
        mConf.setToken("");
        mConf.setAccountId("");
    }

    final void logoutGoogle() {
        // Acts only when i() returns true; signOutGooge calls this directly in that case or from
        // its onConnected callback otherwise, and the stored profile is cleared before the client
        // calls.
        if (mGoogleApiClient.i()) {
            deleteDataAccountManager();
            com.google.android.gms.plus.c.g.a(mGoogleApiClient);
            mGoogleApiClient.a(new c.b() {
                @Override
                public void onConnected(Bundle bundle) {

                }

                @Override
                public void onConnectionSuspended(int i) {

                }
            });
            mGoogleApiClient.g();
            mGoogleApiClient.e();
        }
    }


    /**
     * logout facebook
     */
    public void callFacebookLogout() {
        // Initializes the SDK before LoginManager is used, then clears the same profile fields as
        // deleteDataAccountManager, including the login type reset to 0.
        FacebookSdk.sdkInitialize(getApplicationContext());
        LoginManager.getInstance().logOut();
        mConf.setAccountLogin("");
        mConf.setNameAccount("");
        mConf.setPathAvatar("");
        mConf.setPathAvatarOnWeb("");
        mConf.setLoginWith(0);
    }

    /**
     * clear the stored account profile
     */
    private void deleteDataAccountManager() {
        // Resetting the login type to 0 means a later sign-out matches neither the Google nor the
        // Facebook branch.
        mConf.setAccountLogin("");
        mConf.setNameAccount("");
        mConf.setPathAvatar("");
        mConf.setPathAvatarOnWeb("");
        mConf.setLoginWith(0);
    }
    /**
     * logout google
     */
    final void signOutGooge() {
        // Does nothing if the client was never built.
        if (mGoogleApiClient != null) {
            if (!mGoogleApiClient.i()) {
                // When i() is false, a callback is registered and e() is called, so logoutGoogle
                // runs from onConnected instead of here.
                mGoogleApiClient.a(new c.b() {
                    private boolean mLoggedOut;

                    @Override
                    public void onConnected(Bundle bundle) {
                        // The flag makes logoutGoogle run at most once even if onConnected is
                        // delivered more than once.
                        if (mLoggedOut) {
                            return;
                        }
                        mLoggedOut = true;
                        Logging.e("onConnected to logout");
                        logoutGoogle();
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        // On suspension the callback calls e() again.
                        mGoogleApiClient.e();
                    }
                });
                mGoogleApiClient.e();
            } else {
                logoutGoogle();
            }
        }
    }

    final void initLogin() {
        // Logged in: show the sign-out button, the stored avatar falling back to the default
        // contact image, and the account name; otherwise the launcher icon and app name.
        if (mConf.isLogin()) {
            signInView.setVisibility(View.GONE);
            signOutView.setVisibility(View.VISIBLE);
            Drawable background = BitmapUtil.getDrawable(this, mConf.getPathAvatar());
            if(background == null) {
                background = getResources().getDrawable(R.drawable.contact_default);
            }
            profilePhotoView.setImageDrawable(background);
            // Clearing the background here, and the image in the other branch, keeps just one
            // picture visible in the profile view.
            profilePhotoView.setBackgroundDrawable(null);
            profileNameView.setText(mConf.getNameAccount());
        } else {
            signOutView.setVisibility(View.GONE);
            signInView.setVisibility(View.VISIBLE);
            profilePhotoView.setBackgroundResource(R.drawable.ic_launcher);
            profilePhotoView.setImageDrawable(null);
            profileNameView.setText(R.string.app_name);
        }
    }


    /**
     * dialog logout
     */
    private void showDialogLogout() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(SettingsActivity.this);
        dialog.setTitle(R.string.sign_out).setMessage(R.string.message_logout);
        dialog.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    // Any Throwable from the cache reset is caught and printed so a cache failure
                    // does not stop the rest of the sign-out.
                    private void clearCache() {
                        try {
                            CacheManager.getInstance().clearData();
                            CacheManager.getInstance().rebuldCache();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // delete database
                        mDb.deleteAllDataLocal();

                        // reset diary label selected
                        mConf.setDiaryPresent(-1);

                        // clear cached data
                        clearCache();

                        deleteDataAccount();
                        if (mConf.isLoginWith() == 1) {
                            // Google sign-out runs only when an account login is stored.
                            if (!TextUtils.isEmpty(mConf.getAccountLogin())) {
                                // logout google
                                signOutGooge();
                            }
                        } else if (mConf.isLoginWith() == 2) {
                            // logout facebook
                            callFacebookLogout();
                        }

                        // Refreshes the header to the logged-out layout and notifies other
                        // components through a broadcast with action "listerner_login_out".
                        initLogin();
                        sendBroadcast(new Intent("listerner_login_out"));

                    }
                }).setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    // Cancel only dismisses the dialog; no data is touched.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        dialog.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Re-reads the login state whatever the request or result code, so a finished sign-in
        // shows the profile.
        initLogin();
    }

    @Override
    public void onClick(View v) {
        int itemId = v.getId();
        if (itemId == R.id.action_sign_in) {
            doSignIn();
        } else if (itemId == R.id.action_sign_out) {
            doSignOut();
        } else if (itemId == R.id.action_upgrade) {
            doUpgrade();
        } else if (itemId == R.id.pref_look_feel) {
            // Each preference opens WrapperActivity with its own first argument, 0 to 4.
            WrapperActivity.start(this, 0, 0);
        } else if (itemId == R.id.pref_security) {
            WrapperActivity.start(this, 1, 0);
        } else if (itemId == R.id.pref_notification) {
            WrapperActivity.start(this, 2, 0);
        } else if (itemId == R.id.pref_backup) {
            // Backup needs both storage permissions; otherwise they are requested under code 16
            // and onRequestPermissionsResult opens the same section once both are granted.
            if (PermissionUtil.isPermissionGrant(this, "android.permission.READ_EXTERNAL_STORAGE") &&
                    PermissionUtil.isPermissionGrant(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                WrapperActivity.start(this, 3, 0);
            } else {
                PermissionUtil.requestGrantPermission(this, 16, "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE");
            }
        } else if (itemId == R.id.pref_advanced) {
            WrapperActivity.start(this, 4, 0);
        } else if (itemId == R.id.pref_support) {
            doSupport();
        } else if (itemId == R.id.pref_feedback) {
            Feedback.start(this);
        } else if (itemId == R.id.pref_beta) {
            Intents.openUrl(this, R.string.community_url);
        } else if (itemId == R.id.btn_social_gplus) {
            // Each share button opens the network's share page prefilled with the app's store
            // listing.
            String url = "https://plus.google.com/share?url=https://play.google.com/store/apps/details?id=com.mivavan.diary";
            Intents.openUrl(this, url);
        } else if (itemId == R.id.btn_social_facebook) {
            String url = "https://www.facebook.com/sharer/sharer.php?u=https://play.google.com/store/apps/details?id=com.mivavan.diary";
            Intents.openUrl(this, url);
        } else if (itemId == R.id.btn_social_twitter) {
            String url = "https://twitter.com/home?status=I%20love%20%40BetterDiary%20https://play.google.com/store/apps/details?id=com.mivavan.diary";
            Intents.openUrl(this, url);
        } else if (itemId == R.id.home) {
            finish();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        }
        return false;
    }


    private void initViews() {
        int color = ThemeUtil.getColor(this, R.attr.diaryColorMain);

        LayerDrawable clip = new LayerDrawable(new Drawable[]{
                new ColorDrawable(color),
                getResources().getDrawable(R.drawable.drawer_bg),
        });


        // profile
        headerBar = findViewById(R.id.layout_background);
        // Posting defers the read until after layout, when the measured height is no longer 0.
        headerBar.post(new Runnable() {
            @Override
            public void run() {
                mParallaxImageHeight = headerBar.getMeasuredHeight();
            }
        });
        profileView = findViewById(R.id.drawer_profile);

        profilePhotoView = (CircleImageView) findViewById(R.id.image_profile);
        profileNameView = (TextView) findViewById(R.id.name_profile);

        signInView = findViewById(R.id.action_sign_in);
        signOutView = findViewById(R.id.action_sign_out);

        findViewById(R.id.action_upgrade).setOnClickListener(this);

        findViewById(R.id.home).setOnClickListener(this);

        ((ScrollViewEx) findViewById(R.id.scrollView)).setScrollViewCallbacks(this);

        // Each entry gets this activity as click listener and an icon tinted with the theme's main
        // color.
        initItem((TextView) findViewById(R.id.pref_look_feel), R.drawable.ic_settings_theme, color);
        initItem((TextView) findViewById(R.id.pref_security), R.drawable.ic_settings_sercurity, color);
        initItem((TextView) findViewById(R.id.pref_notification), R.drawable.ic_settings_notification, color);
        initItem((TextView) findViewById(R.id.pref_advanced), R.drawable.ic_settings_advance, color);
        initItem((TextView) findViewById(R.id.pref_support), R.drawable.ic_settings_support, color);
        initItem((TextView) findViewById(R.id.pref_feedback), R.drawable.ic_settings_feedback, color);
        initItem((TextView) findViewById(R.id.pref_beta), R.drawable.ic_settings_betachannel, color);
        initItem((TextView) findViewById(R.id.pref_backup), R.drawable.ic_settings_backuprestore, color);


        findViewById(R.id.btn_social_twitter).setOnClickListener(this);
        findViewById(R.id.btn_social_facebook).setOnClickListener(this);
        findViewById(R.id.btn_social_gplus).setOnClickListener(this);

        signOutView.setOnClickListener(this);
        signInView.setOnClickListener(this);

        ImageView img = (ImageView) findViewById(R.id.background_image);
        // ThemeManager sets the header background image for the current theme.
        ThemeManager.get().setBackGroundDrawerMain(img);
    }

    /**
     * Set up a settings item: click listener and a tinted left icon
     *
     * @param itemView
     * @param drawableId
     * @param color
     */
    private void initItem(TextView itemView, int drawableId, int color) {
        itemView.setOnClickListener(this);
        Drawable dr = getResources().getDrawable(drawableId);
        if (dr != null) {
            // SRC_ATOP keeps the icon's own alpha shape but paints its visible pixels in the theme
            // color, so a transparent area stays transparent.
            dr.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            itemView.setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 16 must match the one passed to requestGrantPermission in onClick; if either
        // permission is still denied, nothing opens.
        if (requestCode == 16) {
            if (PermissionUtil.isPermissionGrant(this, "android.permission.READ_EXTERNAL_STORAGE") &&
                    PermissionUtil.isPermissionGrant(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                WrapperActivity.start(this, 3, 0);
            }
        }
    }
}
