/*
 * Theme helpers: resolve attributes from the context's current theme, build the tinted default map
 * marker, and find and read external theme packages. Packages are found through the activities
 * they register for the com.mivavan.diary.theme action, and their drawables are looked up by name
 * in that package's own resources. getThemeResId and reset work with the saved theme preference
 * and the ThemeManager and FontFactory singletons.
 */
package com.mivavan.diary.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.mivavan.diary.R;
import com.mivavan.diary.theme.ThemeManager;
import com.mivavan.util.PrefUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ThemeUtil {
    public static int getResId(Context context, int attr) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{attr});
        // An unresolved attribute falls back to R.color.deeppurle_accent rather than 0; recycle
        // returns the pooled TypedArray and must come after the read.
        int res = ta.getResourceId(0, R.color.deeppurle_accent);
        ta.recycle();
        return res;
    }

    public static int getColor(Context context, int attr) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{attr});
        // An unresolved attribute yields 0, which as a color is fully transparent.
        int res = ta.getColor(0, 0);
        ta.recycle();
        return res;
    }

    public static boolean checkPackageExists(final HashSet<String> list, final String pkg) {
        // The loop exists because HashSet.contains is case-sensitive, while this match uses
        // equalsIgnoreCase; a null pkg never matches.
        List<String> pkgs = new ArrayList<>(list);
        for (String item : pkgs) {
            if (item.equalsIgnoreCase(pkg)) {
                return true;
            }
        }

        return false;
    }

    public static Bitmap getDefaultMarkerBitMap(Context context) {
        Drawable mDrawable = context.getResources().getDrawable(R.drawable.default_map_marker);
        // MULTIPLY tints the marker toward the theme's main color, so white areas take that color
        // and dark areas stay dark.
        mDrawable.setColorFilter(getColor(context, R.attr.diaryColorMain), PorterDuff.Mode.MULTIPLY);
        // The bitmap takes the drawable's intrinsic size, and createBitmap throws if either
        // dimension is not positive, as for drawables with no intrinsic size.
        Bitmap mBitmap = Bitmap.createBitmap(mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(mBitmap);
        mDrawable.setBounds(0, 0, mCanvas.getWidth(), mCanvas.getHeight());
        mDrawable.draw(mCanvas);
        return mBitmap;
    }

    public static HashSet<String> getAllExternalTheme(Context context) {
        HashSet<String> list = new HashSet<>();
        Intent intent = new Intent("com.mivavan.diary.theme");
        PackageManager pm = context.getPackageManager();
        // Each matching activity adds its package name, and the set keeps a package only once even
        // if it declares several theme activities.
        List<ResolveInfo> mThemes = pm.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);

        for (ResolveInfo mResolveInfo : mThemes) {
            list.add(mResolveInfo.activityInfo.packageName);
        }

        return list;
    }

    public static Drawable getDrawableFromApk(Context context, final String packageName,
                                              final String colorFileName, String state) {
        Drawable drawable = null;
        try {
            Resources themeResources = context.getPackageManager().getResourcesForApplication(packageName);
            // The resource name is the two parts joined, so "red" and "_on" look up the drawable
            // red_on.
            String imageName = colorFileName + state;
            Logging.e(imageName);

            int resId = themeResources.getIdentifier(imageName, "drawable", packageName);
            if (resId != 0) {
                // A missing package is caught, and a missing resource leaves resId at 0, so both
                // cases return null.
                drawable = themeResources.getDrawable(resId);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return drawable;
    }

    public static int getThemeResId(Context context) {
        try {
            // The preference is stored as a string; any parse failure, such as a non-numeric
            // value, falls back to theme 0.
            return Integer.parseInt(PrefUtils.getString(context, context.getString(R.string.key_theme), "0"));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Drops the cached theme and typeface, so the next screens load them again.
     */
    public static void reset(Context context) {
        // ThemeManager.init comes before get() so the manager is initialized before its theme is
        // reset.
        ThemeManager.init(context);
        ThemeManager.get().resetTheme();
        FontFactory.getInstance().reset();
    }

    public static void setPendingTransitionLeftInLeftOut(Activity activity) {
        // This must be called right after startActivity or finish to affect that transition; the
        // incoming screen slides in from the left and the outgoing one leaves to the right.
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
}
