/*
 * Concrete external theme that maps each styling hook to a fixed key suffix in the theme package,
 * such as _main_bg or _primary_text_color. Lookups go through the inherited name-based getters,
 * which throw when a resource is missing, so every hook catches failures: most report them through
 * FabricHelper and leave the view as it was, the getters return null or a default, and a missing
 * decor hides its view. The theme font is applied as soon as the package context exists.
 */
package com.mivavan.diary.theme;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.diary.fragment.ThemeHolder;
import com.mivavan.diary.fragment.ViewHolder;
import com.mivavan.diary.util.FabricHelper;
import com.mivavan.diary.util.ThemeUtil;
import com.mivavan.diary.util.ViewUtil;

@SuppressWarnings("deprecation")
class SimpleTheme extends ExternalDiaryTheme {

    public SimpleTheme(Context context, String pkg, String set)
            throws PackageManager.NameNotFoundException {
        super(context, pkg, set);

        // Runs after super so the theme resources used by applyFont are already available.
        applyFont(context);
    }

    @Override
    public void applyBackground(View view) {
        try {
            ViewUtil.setBackground(view, getDrawable("_main_bg"));
        } catch (Throwable e) {
            FabricHelper.report(this, "applyBackground", e);
        }
    }

    @Override
    public void applyColorPrimaryText(TextView... tv) {
        try {
            // Null or empty input does nothing; the color is looked up once and shared by all
            // views, and a null element stops the loop at that point.
            if (tv != null && tv.length > 0) {
                int color = getColor("_primary_text_color");
                for (TextView t : tv)
                    t.setTextColor(color);
            }
        } catch (Throwable e) {
            FabricHelper.report(this, "applyColorPrimaryText", e);
        }
    }

    @Override
    public void applyColorsecondaryText(TextView... tv) {
        try {
            if (tv != null && tv.length > 0) {
                int color = getColor("_secondary_text_color");
                for (TextView t : tv)
                    t.setTextColor(color);
            }
        } catch (Throwable e) {
            FabricHelper.report(this, "applyColorsecondaryText", e);
        }
    }

    @Override
    public void applyCardBg(View view) {
        try {
            ViewUtil.setBackground(view, getDrawable("_bg_timeline"));
        } catch (Throwable e) {
            FabricHelper.report(this, "applyCardBg", e);
        }
    }

    @Override
    public void applyHeaderBackground(View view) {
        try {
            view.setBackgroundColor(getColor("_editor_header_color"));
        } catch (Throwable e) {
            FabricHelper.report(this, "applyHeaderBackground", e);
        }
    }

    @Override
    public void applyHeaderDecor(View view) {
        try {
            // Height is set on the existing layout params, so a view without them throws and lands
            // in the catch below.
            view.getLayoutParams().height = getDimensionPixelSize("_dimen_decor");
            ViewUtil.setBackground(view, getDrawable("_decordown_item"));
            view.requestLayout();
        } catch (Throwable e) {
            // Any missing decor resource hides the view rather than leaving it half styled.
            if (view != null)
                view.setVisibility(View.GONE);
        }
    }

    @Override
    public int getStyle() {
        try {
            return getInt("_style");
        } catch (Throwable e) {
        }
        // 0 is the style used when the theme defines no _style integer.
        return 0;
    }

    @Override
    public void applyEditorBackground(View view) {
        applyBackground(view);
    }

    @Override
    public Drawable getMainBg() {
        try {
            return getDrawable("_main_bg");
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Drawable getActionBarBg() {
        try {
            return getDrawable("_actionbar_bg");
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int getColorScheme() {
        int scheme = 0;
        try {
            scheme = getInt("_color_scheme");
        } catch (Throwable e) {
            // Without _color_scheme the scheme comes from ThemeUtil, as in DumpTheme for a
            // non-numeric set.
            scheme = ThemeUtil.getThemeResId(context);
        }
        return scheme;
    }

    @Override
    protected Uri getCssTemplateUri() {
        // For set "blue" the URI ends in /raw/blue_style under the shared static theme package
        // name.
        return Uri.parse("android.resource://" + ExternalDiaryTheme.pkg + "/raw/" + set + "_style");
    }


    @Override
    public void applyTimelineAds(ThemeHolder holder) {

        try {
            applyCardBg(holder.mViewLayout);
            applyHeaderDecor(holder.mBottomDecor);
        } catch (Throwable e) {
            FabricHelper.report(this,"applyTimelineAds",e);
        }
    }

    @Override
    public void setBackGroundDrawerMain(View view) {
        try {
            Drawable bgDrawer = getDrawable("_hearder_drawer_inner");
            // An ImageView shows the drawable as its image and drops its background; other views
            // take it as background. Failures are ignored without a report.
            if (view instanceof ImageView) {
                ((ImageView) view).setImageDrawable(bgDrawer);
                view.setBackgroundResource(0);
            } else {
                ViewUtil.setBackground(view, bgDrawer);
            }
        } catch (Throwable e) {

        }

    }

    @Override
    public void applyTimelineCard(ViewHolder holder) {
        try {
            // Steps run in order and stop at the first missing resource, so a failure can leave
            // the card partly themed.
            holder.mTitleView.setTextColor(getColor("_primary_text_color"));
            holder.mSumView.setTextColor(getColor("_secondary_text_color"));
            holder.mTimeView.setTextColor(getColor("_secondary_text_color"));
            holder.mMoodView.setTextColor(getColor("_secondary_text_color"));
            ViewUtil.setBackground(holder.mTimeView, getDrawable("_bg_timeline_timestamp"));
            if (holder.mBottomDecor != null) {
                applyHeaderDecor(holder.mBottomDecor);
            }
            applyCardBg(holder.mViewLayout);
        } catch (Throwable e) {
            FabricHelper.report(this,"applyTimelineCard",e);
        }
    }

    @Override
    public void appyToolbar(Toolbar toolbar) {
        try {
            ViewUtil.setBackground(toolbar, getDrawable("_actionbar_bg"));
        } catch (Throwable e) {
            FabricHelper.report(this,"appyToolbar",e);
        }
    }
}
