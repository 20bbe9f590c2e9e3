/*
 * Built-in fallback theme that needs no external package: it paints a few views from the app's own
 * color and drawable resources, leaves most other hooks as no-ops or null, and reads its color
 * scheme from the set string. Building one also restores the font that was saved before an
 * external theme font took over, so switching to this theme undoes that change.
 */
package com.mivavan.diary.theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mivavan.diary.R;
import com.mivavan.diary.core.model.Font;
import com.mivavan.diary.fragment.ThemeHolder;
import com.mivavan.diary.fragment.ViewHolder;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.util.ThemeUtil;
import com.mivavan.diary.util.ViewUtil;

class DumpTheme extends AbstractDiaryTheme {
    /**
     * Expected to hold a numeric resource id; getColorScheme falls back when it does not parse.
     */
    private final String set;


    public DumpTheme(Context context, String set) {
        super(context);
        this.set = set;
        setFont();
    }

    @Override
    public void applyBackground(View view) {
        ViewUtil.setBackground(view, new ColorDrawable(context.getResources().getColor(R.color.bg_main)));
    }

    @Override
    public void setBackGroundDrawerMain(View view) {

    }

    @Override
    public void applyColorPrimaryText(TextView... tv) {
    }

    @Override
    public void applyColorsecondaryText(TextView... tv) {
    }

    @Override
    public void applyCardBg(View view) {
    }

    @Override
    public void applyHeaderBackground(View view) {
        ViewUtil.setBackground(view, new ColorDrawable(context.getResources().getColor(R.color.color_bg_editor)));
    }

    @Override
    public void applyHeaderDecor(View view) {
    }

    @Override
    public int getStyle() {
        return 0;
    }

    @Override
    public void applyEditorBackground(View view) {
        ViewUtil.setBackground(view, new ColorDrawable(Color.WHITE));
    }

    @Override
    public Drawable getMainBg() {
        return null;
    }

    @Override
    public Drawable getActionBarBg() {
        return null;
    }

    @Override
    public int getColorScheme() {
        int color;
        try {
            color = Integer.parseInt(set);
        } catch (Throwable e) {
            // Reached for a null or non-numeric set, e.g. "abc" makes parseInt throw.
            color = ThemeUtil.getThemeResId(context);
        }
        return color;
    }

    @Override
    Uri getCssTemplateUri() {
        // Points at the raw resource named style inside this app's own package.
        return Uri.parse("android.resource://" + context.getPackageName() + "/raw/style");
    }

    @Override
    String getString(String key, Object... args) {
        return null;
    }

    @Override
    public void applyTimelineAds(ThemeHolder holder) {
        holder.mViewLayout.setBackgroundResource(R.drawable.bg_timeline);
    }

    @Override
    public void applyTimelineCard(ViewHolder holder) {
        holder.mViewLayout.setBackgroundResource(R.drawable.bg_timeline);
    }
    /**
     * Turns the theme font off, then moves the saved temp font back into use and clears the temp
     * slot. With a named temp font this happens only when the current font has no name or a
     * different one, e.g. temp "a.ttf" with current "b.ttf" swaps, while equal names leave both
     * untouched; with an unnamed temp font only types 0 and 1 are restored.
     */
    private void setFont() {
        Config config = Config.get(context);
        config.setUseFontTheme(false);
        Font font = config.getFontTemp();
        Font currentFont = config.getFont();
        String fontPath = font.name;
        String fontUserPath = currentFont.name;
        if (!TextUtils.isEmpty(fontPath)) {
            if (TextUtils.isEmpty(fontUserPath) || !fontUserPath.equals(fontPath)) {
                config.setFont(font);
                config.setFontTemp(new Font());
            }
        } else {
            if (font.type == 0 || font.type == 1) {
                config.setFont(font);
                config.setFontTemp(new Font());
            }
        }
    }

    @Override
    public void appyToolbar(Toolbar toolbar) {
    }
}
