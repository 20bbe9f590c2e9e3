/*
 * Common base for diary screens that applies theme, font and locale, guards the app with a PIN or
 * pattern lock, and styles the toolbar. onCreate sets window features, theme and locale before
 * super.onCreate and creates mTintManager last. setContentView wraps the layout with toolbar
 * setup, a font-styled title, system bar tint and the themed background. The static lastVisible,
 * written in every onPause, is shared by all subclasses, so checkSecurity in onResume prompts
 * again only after three minutes away from every BaseActivity; the lock screen reports back on
 * request code 102.
 */
package com.mivavan.diary.activity;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.att;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.MetricAffectingSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.mivavan.analytics.Analytics;
import com.mivavan.diary.R;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.core.model.ThemeInfo;
import com.mivavan.diary.core.util.Logging;
import com.mivavan.diary.theme.ThemeManager;
import com.mivavan.diary.util.FabricHelper;
import com.mivavan.diary.util.FontFactory;
import com.mivavan.diary.util.IapUtil;
import com.mivavan.diary.util.SuperUtil;
import com.mivavan.diary.util.SystemBarTintManager;
import com.mivavan.util.LocaleUtil;
import com.mivavan.util.ThemeUtil;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.c;
import com.haibison.android.lockpattern.LockPatternActivity;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Title span that swaps the typeface, turns on subpixel text and scales the size by fontScale,
     * minus smallOneSize times fontScale. With smallOneSize left at 0, a 20px title and fontScale
     * 1.2 become 24px.
     */
    public class TypefaceSpan extends MetricAffectingSpan {
        private float fontScale = 1;
        private int smallOneSize = 0;
        private Typeface mTypeface;

        public TypefaceSpan(Context context, Typeface typeface, float fontScale) {
            mTypeface = typeface;
            this.fontScale = fontScale;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setTypeface(mTypeface);
            ds.setFlags(ds.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            ds.setTextSize(ds.getTextSize() * fontScale - smallOneSize * fontScale);
        }

        /**
         * Measurement applies the same changes as drawing so the span's width matches what is
         * drawn.
         */
        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.setTypeface(mTypeface);
            paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            paint.setTextSize(paint.getTextSize() * fontScale - smallOneSize * fontScale);
        }
    }

    /**
     * Epoch millis of the last pause of any BaseActivity; 0 means no pause has been recorded yet
     * or the value was reset.
     */
    private static long lastVisible = 0l;
    protected SystemBarTintManager mTintManager;

    /**
     * Setting 0 makes the next checkSecurity see an elapsed time far above three minutes, forcing
     * a prompt unless the check is skipped.
     */
    public static void resetLastVisible() {
        lastVisible = 0l;
    }

    /**
     * Skipped when a subclass bypasses it, when mSkipLock is set, or when the launching intent
     * carries relaunch=true. Otherwise a gap over 180000 ms prompts: paused at t and resumed at
     * t+200000 prompts, while t+100000 does not. PIN takes priority over pattern, and both launch
     * with code 102 so onActivityResult can react to failure.
     */
    private void checkSecurity() {
        if (isByPassSecurityCheck() || mSkipLock)
            return;

        boolean skipSecurity = false;
        try {
            skipSecurity = getIntent().getBooleanExtra("relaunch", false);
        } catch (Throwable ignore) {
        }
        if (skipSecurity)
            return;
        if (System.currentTimeMillis() - lastVisible > 3 * 60000) {// three minutes
            if (Config.SECURITY.isPinSecurity(this)) {
                Intent intent = new Intent(this, PINActivity.class).putExtra("extra_mode", PINActivity.MODE.VERIFICATION.name()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("extra_pass_security", true);
                startActivityForResult(intent, 102);
            } else if (Config.SECURITY.isPatternSecurity(this)) {
                att.b.a(this, true);
                Intent intent = new Intent(LockPatternActivity.b_3, null, this, LockPatternActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("extra_pass_security", true);
                startActivityForResult(intent, 102);
            }
        }
    }

    protected boolean actionModeOverLay() {
        return true;
    }

    /**
     * ImageButton is an ImageView, so both branches apply the filter to the drawable of every
     * image child.
     */
    public void colorizeToolbar(Toolbar toolbarView, ColorFilter colorFilter) {

        for (int i = 0; i < toolbarView.getChildCount(); i++) {
            View v = toolbarView.getChildAt(i);

            //Step 1 : Changing the color of back button (or open drawer button).
            if (v instanceof ImageButton) {
                //Action Bar back button
                ((ImageButton) v).getDrawable().setColorFilter(colorFilter);
            } else if (v instanceof ImageView) {
                ((ImageView) v).getDrawable().setColorFilter(colorFilter);
            }

            if (v instanceof ActionMenuView) {
                for (int j = 0; j < ((ActionMenuView) v).getChildCount(); j++) {

                    View innerView = ((ActionMenuView) v).getChildAt(j);
                }
            }

        }
    }

    protected int getScreenHeight() {
        return findViewById(android.R.id.content).getHeight();
    }

    public SystemBarTintManager getTintManager() {
        return mTintManager;
    }

    public Toolbar getToolbar() {
        return (Toolbar) findViewById(R.id.toolbar);
    }

    public void hideToolbar(final View viewAnimatedTo) {
        moveToolbar(-1 * getToolbar().getHeight(), viewAnimatedTo);
    }

    protected void initBannerAd() {
        initBannerAd(R.id.adView);
    }

    /**
     * Premium users get the view hidden; others see it and load a request built with c.a. Any
     * failure, including a view that is not an AdView, is reported rather than thrown.
     */
    protected void initBannerAd(int id) {
        try {
            View view1 = (findViewById(id));
            if (view1 != null) {
                if (isPremium()) {
                    view1.setVisibility(View.GONE);
                } else {
                    AdView adView = (AdView) view1;
                    adView.setVisibility(View.VISIBLE);
                    c adRequest = new c.a()
                            .a();
                    adView.a(adRequest);
                }
            }
        } catch (Throwable e) {
            FabricHelper.report(this, "initBannerAd fail", e);
        }
    }

    protected boolean isByPassSecurityCheck() {
        return false;
    }

    protected boolean isPremium() {
        return IapUtil.isPremium(this);
    }

    /**
     * Returns at once if the toolbar is already at newY; otherwise animates its translationY from
     * the current value. When a view is given, that view moves by the same amount so it follows
     * the toolbar. mTintManager must exist, which holds only after onCreate.
     */
    private void moveToolbar(float newY, final View viewAnimatedTo) {
        if (ViewCompat.getTranslationY(getToolbar()) == newY)
            return;
        int statusBarHeight = mTintManager.getConfig().getStatusBarHeight();
        ValueAnimator toolbarAnim = ValueAnimator.ofFloat(ViewCompat.getTranslationY(getToolbar()), newY);

        toolbarAnim.setInterpolator(new AccelerateDecelerateInterpolator());

        if (viewAnimatedTo == null) {

            toolbarAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedValue = (float) animation.getAnimatedValue();
                    ViewCompat.setTranslationY(getToolbar(), animatedValue);
                }
            });
        } else {
            int paddingTop = viewAnimatedTo.getPaddingTop();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                statusBarHeight = 0;
                paddingTop = 0;
            }
            ViewGroup.LayoutParams layoutParams = viewAnimatedTo.getLayoutParams();

            // The view is resized to fill the space the toolbar leaves. Hiding a 56px toolbar over
            // a 1000px content area with paddingTop 80 and a 24px status bar gives 56+1000-80+24 =
            // 1000, and showing gives 944. Below KitKat the padding and status bar terms are
            // dropped.
            layoutParams.height = (int) -newY + getScreenHeight() - paddingTop + statusBarHeight;

            // requestLayout is posted to the view's queue, so it runs after the current call
            // returns.
            viewAnimatedTo.post(new Runnable() {
                @Override
                public void run() {
                    viewAnimatedTo.requestLayout();
                }
            });

            toolbarAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedValue = (float) animation.getAnimatedValue();
                    ViewCompat.setTranslationY(getToolbar(), animatedValue);
                    ViewCompat.setTranslationY(viewAnimatedTo, animatedValue);
                }
            });
        }
        toolbarAnim.start();
    }

    protected void inject(Activity activity, boolean makeTint) {


        // Translucent navigation bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (!makeTint || !activity.getResources().getBoolean(R.bool.large_screen))) {

            mTintManager.setStatusBarTintEnabled(true);
            mTintManager.setNavigationBarTintEnabled(true);
            int tintColor = ThemeUtil.getColor(activity, R.attr.diaryColorMain700);
            mTintManager.setStatusBarTintColor(tintColor);
        }
    }

    /**
     * Always passes false for makeTint, so on KitKat and above the bars are tinted regardless of
     * screen size.
     */
    protected void makeTintSystemBar(BaseActivity baseActivity) {
        inject(this, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A lock screen that does not return RESULT_OK closes MainActivity, and relaunches any
        // other screen through SuperUtil.
        if (requestCode == 102) {
            if (resultCode != RESULT_OK) {
                if (this instanceof MainActivity) {
                    finish();
                } else
                    SuperUtil.relaunch(this, false);
            }
        }
    }

    /**
     * True when the activity is recreated from saved state after some BaseActivity has already
     * paused, so that recreation does not prompt for the lock again.
     */
    protected boolean mSkipLock = false;

    @Override
    protected void onCreate(Bundle bundle) {
        mSkipLock = bundle != null && lastVisible != 0l;
        // Window features must be requested before content is set, so this precedes
        // super.onCreate.
        if (actionModeOverLay())
            supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays whenever any
        // lock is configured.
        if (!Config.SECURITY.isNoneSecirity(this))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Font, theme and locale are applied before super.onCreate so the views created later use
        // them; failures are reported and creation continues.
        try {
            FontFactory.attach(this);
            prepareTheme();
            LocaleUtil.setLocale(this);
        } catch (Throwable e) {
            FabricHelper.report(this, "preare theme and font", e);
        }
        // A failure in super.onCreate is logged and reported instead of crashing; mTintManager is
        // still created afterwards.
        try {
            super.onCreate(bundle);
            setTitle(getTitle());
        } catch (Throwable e) {
            Logging.e(e);
            FabricHelper.report(this, "onCreate", e);
        }
        mTintManager = new SystemBarTintManager(this);
    }

    /**
     * Default up-navigation finishes the activity; a subclass returning false lets the superclass
     * handle the home item.
     */
    protected boolean onHome() {
        finish();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                if (onHome())
                    return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        lastVisible = System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkSecurity();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.sendScreen(this);

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected void prepareTheme() {
        ThemeManager.init(this);
        setTheme(ThemeManager.get().getThemeStyle());
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflating with a null parent drops the root layout's own layout params before
        // setContentView(View) installs it.
        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layoutResID, null);
        setContentView(view);

        View toolbarView = findViewById(R.id.toolbar);
        if (toolbarView != null) {
            Toolbar toolbar = (Toolbar) toolbarView;
            setSupportActionBar(toolbar);
            setCustomHomeAsUp();
            CharSequence title = getTitle();
            // The toolbar title gets the same font span as setTitle; if span creation throws, the
            // plain title is used and the error reported.
            if (!TextUtils.isEmpty(title)) {

                try {
                    SpannableString s = new SpannableString(title);
                    s.setSpan(new TypefaceSpan(this, FontFactory.getInstance().getCacheTypeFace(), ThemeInfo.get(this).fontScale), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    toolbar.setTitle(s);
                } catch (Throwable e) {
                    toolbar.setTitle(title);
                    FabricHelper.report(this, "FontFactory setSpan title", e);
                }
            }

            ThemeManager.get().appyToolbar(toolbar);
        }

        makeTintSystemBar(this);

        ThemeManager.get().applyBackground(view);
    }

    public void setCustomHomeAsUp() {
        Toolbar toolbar = getToolbar();
        if (toolbar != null)
            toolbar.setNavigationIcon(R.drawable.icon_arrowback);
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getString(titleId));
    }

    /**
     * Wraps non-empty titles in TypefaceSpan, falling back to the plain title when that throws;
     * setTitle(int) routes here so both overloads are styled.
     */
    @Override
    public void setTitle(CharSequence title) {

        if (!TextUtils.isEmpty(title)) {
            try {
                SpannableString s = new SpannableString(title);
                s.setSpan(new TypefaceSpan(this, FontFactory.getInstance().getCacheTypeFace(), ThemeInfo.get(this).fontScale), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                super.setTitle(s);
            } catch (Throwable e) {
                super.setTitle(title);
                FabricHelper.report(this, "setTitle", e);
            }
        } else {
            super.setTitle(title);
        }
    }

    public void showToolbar(final View viewAnimatedTo) {
        moveToolbar(0, viewAnimatedTo);
    }

    /**
     * Exact float comparisons mean that mid-animation the toolbar is neither hidden nor shown.
     */
    public boolean toolbarIsHidden() {
        return ViewCompat.getTranslationY(getToolbar()) == (-1 * getToolbar().getHeight());
    }

    public boolean toolbarIsShown() {
        return ViewCompat.getTranslationY(getToolbar()) == 0;
    }

}
