/*
 * Keeps one process-wide DiaryTheme, built from the package and set saved in preferences. init
 * must run before get, which throws otherwise. setTheme saves a new choice, discards and rebuilds
 * the theme, then refreshes the home-screen widgets.
 */
package com.mivavan.diary.theme;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.mivavan.diary.R;
import com.mivavan.diary.util.Logging;
import com.mivavan.diary.widget.DiaryWidget4x3;
import com.mivavan.diary.widget.DiaryWidgetUtil;
import com.mivavan.util.PrefUtils;

public class ThemeManager {
    static DiaryTheme theme = null;

    public static DiaryTheme get() {
        if (theme == null) {
            throw new RuntimeException("Call ThemeManager.init() first");
        }

        return theme;
    }

    public static void init(Context context) {
        if (context == null) throw new RuntimeException("context is null");
        String pkgName = PrefUtils.getString(context, R.string.selected_themeex, "");
        String set = PrefUtils.getString(context, R.string.selected_theme_set, "");
        // Builds only when no theme is cached, so changed preferences take effect only after
        // setTheme clears the field.
        if (theme == null) {
            // An empty choice or this app's own package uses DumpTheme. Any other package uses
            // SimpleTheme, with DumpTheme as the fallback when that package is not installed. The
            // application context keeps the static theme from holding an activity.
            if (!TextUtils.isEmpty(pkgName) && !context.getPackageName().equals(pkgName)) {
                try {
                    theme = new SimpleTheme(context.getApplicationContext(), pkgName, set);
                } catch (PackageManager.NameNotFoundException error) {
                    Logging.e("not found theme pkg=%s:%s, use dump theme", pkgName, set);
                    theme = new DumpTheme(context.getApplicationContext(), set);
                }
            } else {
                theme = new DumpTheme(context.getApplicationContext(), set);
            }
        }
    }

    public static void setTheme(Context context, String pkg, String set) {
        // Preferences are written before init so that the rebuild reads the new package and set.
        PrefUtils.setString(context, R.string.selected_themeex, pkg);
        PrefUtils.setString(context, R.string.selected_theme_set, set);
        if (theme != null) theme.resetTheme();

        theme = null;
        init(context);
        DiaryWidgetUtil.updateAllWidget(context);
        DiaryWidget4x3.updateAllWidget43(context);
    }
}
