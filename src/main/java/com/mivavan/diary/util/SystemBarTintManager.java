/*
 * At construction, reads the window flags and the theme to learn which system bars the window
 * draws under. It then builds a SystemBarConfig of bar sizes from platform dimension resources and
 * adds one tint view to the decor view for each such bar, starting hidden. Callers show the tint
 * views and set the status bar colour, while the navigation tint keeps its default colour. The
 * config's insets let content be padded by the bar sizes. Below API 19 both availability flags
 * stay false, so no tint view is created and every setter does nothing.
 */
package com.mivavan.diary.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Colours the status and navigation bars of an activity whose window draws under translucent
 * system bars (API 19+), and reports the bar sizes so content can be padded clear of them.
 */
public class SystemBarTintManager {
    /**
     * Background of the navigation tint view, an ARGB colour with alpha 0x99 over black.
     */
    private static final int DEFAULT_NAV_TINT = 0x99000000;

    /**
     * Built once in the constructor, so its sizes reflect the orientation and resources at that
     * moment.
     */
    private final SystemBarConfig mConfig;
    private boolean mStatusBarAvailable;
    /**
     * Also cleared when the config reports no navigation bar, so no navigation tint view is made
     * on such devices.
     */
    private boolean mNavBarAvailable;
    /**
     * Null when its bar is unavailable; every setter checks for null before touching it.
     */
    private View mStatusBarTintView;
    private View mNavBarTintView;

    @TargetApi(19)
    public SystemBarTintManager(Activity activity) {
        Window win = activity.getWindow();
        // The translucent window flags and theme attributes exist only from KitKat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int flags = win.getAttributes().flags;
            // Either the flag set on the window in code or the theme attribute makes the bar count
            // as translucent.
            mStatusBarAvailable = (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0
                    || themeFlag(activity, android.R.attr.windowTranslucentStatus);
            mNavBarAvailable = (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0
                    || themeFlag(activity, android.R.attr.windowTranslucentNavigation);
        }
        // Gets the navigation flag before it is cleared, but its insets still come out 0 then,
        // because the navigation sizes read 0 without a navigation bar.
        mConfig = new SystemBarConfig(activity, mStatusBarAvailable, mNavBarAvailable);
        if (!mConfig.hasNavigationBar())
            mNavBarAvailable = false;
        // Each tint view is added after the decor's existing children, so it draws above the
        // content lying under the bar.
        ViewGroup decor = (ViewGroup) win.getDecorView();
        if (mStatusBarAvailable) {
            mStatusBarTintView = new View(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mConfig.getStatusBarHeight());
            params.gravity = Gravity.TOP;
            mStatusBarTintView.setLayoutParams(params);
            // Stays invisible until setStatusBarTintEnabled(true).
            mStatusBarTintView.setVisibility(View.GONE);
            decor.addView(mStatusBarTintView);
        }
        if (mNavBarAvailable) {
            mNavBarTintView = new View(activity);
            FrameLayout.LayoutParams params;
            // A bottom bar gets a full-width view of the bar's height, while a side bar gets a
            // full-height view of the bar's width pinned to the right.
            if (mConfig.isNavigationAtBottom()) {
                params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mConfig.getNavigationBarHeight());
                params.gravity = Gravity.BOTTOM;
            } else {
                params = new FrameLayout.LayoutParams(mConfig.getNavigationBarWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.RIGHT;
            }
            mNavBarTintView.setLayoutParams(params);
            mNavBarTintView.setBackgroundColor(DEFAULT_NAV_TINT);
            mNavBarTintView.setVisibility(View.GONE);
            decor.addView(mNavBarTintView);
        }
    }

    private static boolean themeFlag(Context context, int attr) {
        TypedValue tv = new TypedValue();
        // True only when the theme resolves the attribute and its value is non-zero, as a boolean
        // attribute set to true is.
        return context.getTheme().resolveAttribute(attr, tv, true) && tv.data != 0;
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        if (mStatusBarTintView != null)
            mStatusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setNavigationBarTintEnabled(boolean enabled) {
        if (mNavBarTintView != null)
            mNavBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setStatusBarTintColor(int color) {
        if (mStatusBarTintView != null)
            mStatusBarTintView.setBackgroundColor(color);
    }

    public SystemBarConfig getConfig() {
        return mConfig;
    }

    /**
     * Sizes of the system bars. The insets count a bar only when the window draws under it.
     */
    public static class SystemBarConfig {
        private final boolean mTranslucentStatusBar;
        private final boolean mTranslucentNavBar;
        private final int mStatusBarHeight;
        private final int mActionBarHeight;
        private final boolean mHasNavigationBar;
        private final int mNavigationBarHeight;
        private final int mNavigationBarWidth;
        private final boolean mInPortrait;
        private final float mSmallestWidthDp;

        SystemBarConfig(Activity activity, boolean translucentStatusBar, boolean translucentNavBar) {
            Resources res = activity.getResources();
            mInPortrait = res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            // An integer dp value stored as a float for the 600 comparison in
            // isNavigationAtBottom.
            mSmallestWidthDp = res.getConfiguration().smallestScreenWidthDp;
            mStatusBarHeight = dimen(res, "status_bar_height");
            TypedValue tv = new TypedValue();
            // Converts the theme's actionBarSize dimension to pixels, and is 0 when the theme does
            // not define it.
            mActionBarHeight = activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)
                    ? TypedValue.complexToDimensionPixelSize(tv.data, res.getDisplayMetrics()) : 0;
            // In landscape the platform's landscape height resource is used.
            mNavigationBarHeight = dimen(res, mInPortrait ? "navigation_bar_height" : "navigation_bar_height_landscape");
            mNavigationBarWidth = dimen(res, "navigation_bar_width");
            int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
            // getIdentifier returns 0 when the resource is absent, and then any non-zero
            // navigation bar height is taken as proof of a bar.
            mHasNavigationBar = id > 0 ? res.getBoolean(id) : mNavigationBarHeight > 0;
            mTranslucentStatusBar = translucentStatusBar;
            mTranslucentNavBar = translucentNavBar;
        }

        private static int dimen(Resources res, String name) {
            int id = res.getIdentifier(name, "dimen", "android");
            // A dimension the platform does not have reads as 0 pixels.
            return id > 0 ? res.getDimensionPixelSize(id) : 0;
        }

        public int getStatusBarHeight() {
            return mStatusBarHeight;
        }

        public int getActionBarHeight() {
            return mActionBarHeight;
        }

        public boolean hasNavigationBar() {
            return mHasNavigationBar;
        }

        public int getNavigationBarHeight() {
            return mHasNavigationBar ? mNavigationBarHeight : 0;
        }

        public int getNavigationBarWidth() {
            return mHasNavigationBar ? mNavigationBarWidth : 0;
        }

        /** The navigation bar sits at the bottom on tablets and in portrait. */
        public boolean isNavigationAtBottom() {
            // For example, a 720 dp tablet in landscape keeps the bar at the bottom, while a 360
            // dp phone in landscape has it on the right.
            return mSmallestWidthDp >= 600 || mInPortrait;
        }

        /**
         * Top inset: the status bar height when the window draws under it (withStatusBar), plus
         * the action bar height when withActionBar.
         */
        public int getPixelInsetTop(boolean withStatusBar, boolean withActionBar) {
            // Example: a 24 px translucent status bar and a 56 px action bar give 80 with both
            // flags, while an opaque status bar gives 56.
            return (withStatusBar && mTranslucentStatusBar ? mStatusBarHeight : 0)
                    + (withActionBar ? mActionBarHeight : 0);
        }

        public int getPixelInsetBottom() {
            return mTranslucentNavBar && isNavigationAtBottom() ? getNavigationBarHeight() : 0;
        }

        /**
         * Non-zero only for a translucent side bar, which is the phone-landscape case.
         */
        public int getPixelInsetRight() {
            return mTranslucentNavBar && !isNavigationAtBottom() ? getNavigationBarWidth() : 0;
        }
    }
}
