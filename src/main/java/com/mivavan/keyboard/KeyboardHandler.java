/*
 * Hosts custom keyboards in an activity and tracks the system soft keyboard's height. The
 * constructor inflates a template that wraps the caller's layout. setKeybooardList then creates
 * the KeyboardWrapper; most public methods only forward to it and do nothing until it exists.
 * installSoftKeyboardAwareness adds an invisible full-screen overlay window, and its layout
 * changes give the soft keyboard's height to the wrapper. uninstalllSoftkeyboardListener removes
 * the overlay and saves the last height for the next install.
 */
package com.mivavan.keyboard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mivavan.keyboard.Util.Logging;
import com.mivavan.keyboard.Util.PrefUtils;
import com.mivavan.keyboard.keyboards.BaseKeyboard;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class KeyboardHandler {

    Activity mActivity;
    KeyboardWrapper mKeyboardWrapper;
    View mInjectingView;
    int mScreenHeight;
    int mScreenWidth;
    int mHeightStatusBar = 0;
    /**
     * Last known soft-keyboard height in pixels. It starts from the saved preference or the
     * default dimension and is saved on uninstall.
     */
    int mDelta;
    private ViewGroup mRootView;
    /**
     * Guards adding and removing the overlay view, so only one overlay is added at a time.
     */
    private final Object lock = new Object();
    private ViewGroup mToolBarContainer;

    /**
     * The caller's layout goes into the template's main_content frame, and toolbarContainerId is
     * looked up only inside that layout, so an id from elsewhere leaves the container null.
     */
    private KeyboardHandler(Activity activity, int layout, int toolbarContainerId) {
        this.mActivity = activity;
        mRootView = (ViewGroup) LayoutInflater.from(mActivity).inflate(R.layout.keyboard_activity_template, null);
        View v = LayoutInflater.from(mActivity).inflate(layout, null);
        ((FrameLayout) mRootView.findViewById(R.id.main_content)).addView(v);
        mToolBarContainer = (ViewGroup) v.findViewById(toolbarContainerId);
    }

    public static KeyboardHandler build(Activity activity, int layout, int toolbarContainerId) {
        return new KeyboardHandler(activity, layout, toolbarContainerId);
    }

    /**
     * Only TextView targets (including subclasses such as EditText) and WebView targets get focus
     * changes forwarded.
     */
    public static boolean canHandle(View view) {
        return view instanceof TextView || view instanceof WebView;
    }

    /**
     * Looks up the platform dimension status_bar_height by name. An id of 0 means it was not
     * found, and the height stays 0. The height also stays 0 when hasOnScreenSystemBar returns
     * true.
     */
    private int getStatusBarHeight() {
        int heightStatusBar = 0;
        boolean hasOnScreenBar = hasOnScreenSystemBar();
        if (!hasOnScreenBar) {
            int resourceId = mActivity.getResources()
                    .getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                heightStatusBar = mActivity.getResources().getDimensionPixelSize(resourceId);
            }
        } else {
            Logging.e("No status bar");
        }
        return heightStatusBar;
    }

    /**
     * Calls Display.getRawHeight by reflection. If that fails, the raw height is 0, the difference
     * is not positive, and the result is false.
     */
    private boolean hasOnScreenSystemBar() {
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        int realDisplayHeight;
        try {
            Method mGetRawH = Display.class.getMethod("getRawHeight");
            realDisplayHeight = (Integer) mGetRawH.invoke(display);
        } catch (Exception ex) {
            realDisplayHeight = 0;
            Logging.e(ex.getMessage());
        }
        return realDisplayHeight - display.getHeight() > 0;
    }

    public void activeFirstCustomKeyboard() {
        if (mKeyboardWrapper != null) {
            mKeyboardWrapper.activeFirstKeyboard();
        }
    }

    public void activeKeyboard(String type) {
        if (mKeyboardWrapper != null) {
            mKeyboardWrapper.activeKeyboard(type);
        }
    }

    public void closeKeyboard(boolean forceClose) {
        if (mKeyboardWrapper != null && mKeyboardWrapper.isOpened()) {
            mKeyboardWrapper.hide(forceClose);
        }
    }

    public BaseKeyboard findKeyboard(String type) {
        if (mKeyboardWrapper == null) {
            return null;
        }
        return mKeyboardWrapper.findKeyboard(type);
    }

    public View getRootView() {
        return mRootView;
    }

    public void hideSoftKeyboard() {
        if (mKeyboardWrapper != null) {
            mKeyboardWrapper.hideKeyboard();
        }
    }

    public void inactiveAllCustomKeyboard() {
        if (mKeyboardWrapper != null) {
            mKeyboardWrapper.inActiveAll();
        }
    }

    public void installSoftKeyboardAwareness() {
        Logging.e("Install keyboard");
        mHeightStatusBar = getStatusBarHeight();
        mDelta = PrefUtils.getInt(mActivity, "keyboard_height", mActivity.getResources().getDimensionPixelSize(R.dimen.keyboard_default_height));
        synchronized (lock) {
            // A second install while the overlay exists does nothing. After uninstall the field is
            // null again, so a new overlay is created.
            if (mInjectingView == null) {
                mInjectingView = new View(mActivity);
                mInjectingView.getViewTreeObserver()
                        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                            @Override
                            public void onGlobalLayout() {
                                try {
                                    DisplayMetrics dm = new DisplayMetrics();
                                    mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                                    mScreenHeight = mActivity.getWindowManager().getDefaultDisplay().getHeight();
                                    mScreenWidth = mActivity.getWindowManager().getDefaultDisplay().getWidth();
                                    int injectin_height = mInjectingView.getHeight();
                                    int injectin_width = mInjectingView.getWidth();
                                    Logging.e("screen: %s-%s, injection: %s-%s", mScreenWidth, mScreenHeight, injectin_width, injectin_height);
                                    // The soft keyboard shrinks the overlay, so the screen height
                                    // minus the overlay height and the status bar is the keyboard
                                    // height. For example, a 1920 screen, a 1100 overlay and a 75
                                    // status bar give 745, which is shown. With the keyboard gone,
                                    // an 1845 overlay gives 0 and the wrapper hides.
                                    int heightis = mScreenHeight - injectin_height - mHeightStatusBar;
                                    Logging.e("Delta: %s - %s - %s = %s", mScreenHeight, injectin_height, mHeightStatusBar, heightis);
                                    // Up to 100 pixels counts as no soft keyboard, so small
                                    // leftovers never open the wrapper.
                                    if (heightis <= 100) {
                                        mKeyboardWrapper.hide(false);
                                    } else {
                                        mDelta = heightis;
                                        mKeyboardWrapper.show(mDelta);
                                    }
                                } catch (NullPointerException e) {
                                    Logging.e("Can not install keyboard: %s", e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        });
                WindowManager.LayoutParams mParams;
                // A full-size transparent window that takes neither focus nor touches, so it stays
                // invisible to the user.
                mParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,

                        WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSPARENT
                );
                mParams.gravity = Gravity.RIGHT | Gravity.TOP;
                // With FLAG_NOT_FOCUSABLE, this flag makes the window interact with the input
                // method, so the soft keyboard resizes it and the layout listener fires.
                mParams.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
                // The activity window must already be attached. Otherwise the token is null and
                // addView fails.
                mParams.token = mActivity.getWindow().getDecorView().getWindowToken();
                mActivity.getWindowManager().addView(mInjectingView, mParams);
            }
        }
    }

    public boolean isOpened() {
        return mKeyboardWrapper == null ? false : mKeyboardWrapper.isOpened();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mKeyboardWrapper != null) {
            mKeyboardWrapper.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onFocusChange(View v, String text) {
        if (KeyboardHandler.canHandle(v) && mKeyboardWrapper != null) {
            this.mKeyboardWrapper.onFocusChange(v, text);
        }
    }

    public void onPause() {
        if (mKeyboardWrapper != null) {
            mKeyboardWrapper.onPause();
        }
    }

    public void onResume() {
        if (mKeyboardWrapper != null) {
            this.mKeyboardWrapper.onResume();
        }
    }

    public void setKeyboardBackground(Drawable bg) {
        if (mKeyboardWrapper != null) {
            mKeyboardWrapper.setKeyboardBackground(bg);
        }
    }

    public void setKeyboardStateListener(
            KeyboardWrapper.KeyboardStateListener listener) {
        if (mKeyboardWrapper != null) {
            this.mKeyboardWrapper.setKeyboardStateListener(listener);
        }
    }

    /**
     * A null list becomes empty. Each call replaces any earlier wrapper, so listener, background
     * and toolbar settings must be applied after this call.
     */
    public void setKeybooardList(List<BaseKeyboard> keyboardList) {
        if (keyboardList == null) {
            keyboardList = new ArrayList<BaseKeyboard>();
        }
        mKeyboardWrapper = new KeyboardWrapper(mActivity, mRootView, keyboardList, mToolBarContainer);
    }

    public void setManualControlToolbar(boolean manual) {
        if (mKeyboardWrapper != null) {
            this.mKeyboardWrapper.setManualControlToolbar(manual);
        }
    }

    public void showSoftKeyboard() {
        if (mKeyboardWrapper != null) {
            mKeyboardWrapper.showKeyboard();
        }
    }

    public void uninstalllSoftkeyboardListener() {
        Logging.e("Uninstall keyboard");
        synchronized (lock) {
            try {
                // Removing when no overlay is installed throws. The error is caught and logged,
                // and the height is still saved.
                mActivity.getWindowManager().removeView(mInjectingView);
                mInjectingView = null;
            } catch (Throwable e) {
                Logging.e(e);
            }
        }
        // Saved under the key installSoftKeyboardAwareness reads, so the next install starts from
        // this height.
        PrefUtils.setInt(mActivity, "keyboard_height", mDelta);
    }
}
