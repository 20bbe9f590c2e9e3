/*
 * Maps a color scheme number to app and editor style resources and builds the HTML template the
 * diary editor uses. The template is made once from a raw resource, a subclass-supplied CSS file,
 * font data from ThemeInfo and sizes derived from the screen. The result is kept in a static field
 * shared by every instance and also written to a cache file. resetTheme clears both copies, so the
 * next genEditorTemplate call rebuilds from scratch. The CSS URI and string lookup come from
 * subclasses.
 */
package com.mivavan.diary.theme;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.mivavan.diary.R;
import com.mivavan.diary.core.model.ThemeInfo;
import com.mivavan.diary.core.util.StorageUtil;
import com.mivavan.diary.util.FontFactory;
import com.mivavan.diary.util.Logging;

import java.util.Locale;

abstract class AbstractDiaryTheme implements DiaryTheme {

    /**
     * Process-wide template copy; null or empty means it must be loaded or built.
     */
    private static String sHtmlTemplate = null;
    protected final Context context;
    /**
     * Set by resetTheme; once true it stays true for the process, so later builds skip the cache
     * file and rebuild from the raw template.
     */
    private static boolean sRegenerate = false;

    public AbstractDiaryTheme(Context context) {
        this.context = context;
    }

    @Override
    public int getThemeStyle() {

        int colorScheme = getColorScheme();
        // -1 picks a random scheme
        if (colorScheme == -1) {
            // Math.random()*100 truncates to 0..99 and %9 leaves 0..8; e.g. 0.47 gives 47, then 2
            // (Amber). A random pick therefore lands on schemes 1..8 or falls through to the
            // DeepPurple default for 0, never on 9..15.
            colorScheme = ((int) (Math.random() * 100)) % 9;
        }
        switch (colorScheme) {
            case 1:
                return R.style.Diary_Teal;
            case 2:
                return R.style.Diary_Amber;
            case 3:
                return R.style.Diary_Indigo;
            case 4:
                return R.style.Diary_Pink;
            case 5:
                return R.style.Diary_LightBlue;
            case 6:
                return R.style.Diary_Cyan;
            case 7:
                return R.style.Diary_Green;
            case 8:
                return R.style.Diary_DeepOrange;
            case 9:
                return R.style.Diary_BlueGrey;
            case 10:
                return R.style.Diary_Brown;
            case 11:
                return R.style.Diary_Lime;
            case 12:
                return R.style.Diary_Purple;
            case 13:
                return R.style.Diary_Pink_Pink;
            case 14:
                return R.style.Diary_Cyan_Winter;
            case 15:
                return R.style.Diary_Teal_tinybook;
        }
        // Any number outside 1..15, including 0, gets DeepPurple.
        return R.style.Diary_DeepPurple;
    }

    @Override
    public int getEditorThemeStyle() {

        int colorScheme = getColorScheme();
        // -1 picks a random scheme
        if (colorScheme == -1) {
            // Same random draw as getThemeStyle but made independently, so on the random scheme
            // the editor style can differ from the app style.
            colorScheme = ((int) (Math.random() * 100)) % 9;
        }
        switch (colorScheme) {
            case 1:
                return R.style.Diary_Teal_Editor;
            case 2:
                return R.style.Diary_Amber_Editor;
            case 3:
                return R.style.Diary_Indigo_Editor;
            case 4:
                return R.style.Diary_Pink_Editor;
            case 5:
                return R.style.Diary_LightBlue_Editor;
            case 6:
                return R.style.Diary_Cyan_Editor;
            case 7:
                return R.style.Diary_Green_Editor;
            case 8:
                return R.style.Diary_DeepOrange_Editor;
            case 9:
                return R.style.Diary_BlueGrey_Editor;
            case 10:
                return R.style.Diary_Brown_Editor;
            case 11:
                return R.style.Diary_Lime_Editor;
            case 12:
                return R.style.Diary_Purple_Editor;
            case 13:
                return R.style.Diary_Pink_Pink_Editor;
            case 14:
                return R.style.Diary_Cyan_Winter_Editor;
            case 15:
                return R.style.Diary_Teal_tinybook_Editor;
        }
        // Unmatched numbers fall back to the DeepPurple editor style.
        return R.style.Diary_DeepPurple_Editor;
    }

    @Override
    public int getCurrentThemeColor() {
        Logging.e(getColorScheme() + "");
        int[] appR = new int[]{R.attr.diaryColorMain};
        // The TypedArray is recycled once the color is read.
        TypedArray a = context.obtainStyledAttributes(getThemeStyle(), appR);
        // If the style lacks diaryColorMain, cyan_main is used; on the random scheme getThemeStyle
        // draws anew, so the color can differ between calls.
        int color = a.getColor(0, context.getResources().getColor(R.color.cyan_main));
        a.recycle();
        return color;
    }

    private CharSequence formatFontSize(float fontSizeEm) {
        // Locale.ENGLISH keeps a dot as the decimal separator so the CSS stays valid; 1.4f gives
        // "1.400em".
        return String.format(Locale.ENGLISH, "%.3fem", fontSizeEm);
    }

    @Override
    public String genEditorTemplate() {
        // Lookup order: the static copy, then the cache file (unless a reset happened), then a
        // fresh build from the raw template.
        if (TextUtils.isEmpty(sHtmlTemplate)) {
            if (!sRegenerate) sHtmlTemplate = StorageUtil.readCacheFile(context, "template1.html");
            if (TextUtils.isEmpty(sHtmlTemplate)) {
                final String css = StorageUtil.readFile(context, getCssTemplateUri());
                sHtmlTemplate = StorageUtil.readRawFile(context, R.raw.template);

                try {
                    // The raw template holds __name__ tokens replaced with plain String.replace,
                    // which hits every occurrence.
                    sHtmlTemplate = sHtmlTemplate.replace("__style__", css);
                    ThemeInfo tInfo = ThemeInfo.get(context);
                    String fontName = tInfo.font.name;
                    String fontType = "";
                    // Font type 0 fills the font-name token with a fixed value here, so the later
                    // __font_name__ replace finds nothing. Type 1 uses the font name alone. Any
                    // other type also emits an @font-face rule pointing at the font's cached file.
                    if (tInfo.font.type == 0) {
                        sHtmlTemplate = sHtmlTemplate.replace("__font_name__", "1001");
                    } else if (tInfo.font.type == 1) {
                        fontName = tInfo.font.name;
                    } else {
                        fontName = tInfo.font.name;
                        fontType = String.format("@font-face { font-family: '%s'; src: url('%s')}", tInfo.font.name, tInfo.font.cache);
                    }

                    if (fontName == null) fontName = "";

                    Resources res = context.getResources();
                    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                    int margin = res.getDimensionPixelSize(R.dimen.editor_side_margin);
                    int hPadding = res.getDimensionPixelSize(R.dimen.editor_side_padding);
                    // Pixel sizes are divided by density to give CSS px. Example: a screen 1080 px
                    // wide at density 3 is 360; margin plus padding of 48 px gives padding 16,
                    // width 360-32=328 and max image width 316.
                    int padding = (int) ((margin + hPadding) / metrics.density);

                    int maxImgWidth = (int) (metrics.widthPixels / metrics.density) - padding * 2 - 12;
                    int width = (int) (metrics.widthPixels / metrics.density) - padding * 2; // trừ đi padding


                    // Font sizes scale with fontFactor; at 1.5, body text is 1.500em, foot
                    // 1.200em, title and h1 2.100em, and h2 1.800em.
                    sHtmlTemplate = sHtmlTemplate
                            .replace("__font_size_p__", formatFontSize(1f * tInfo.fontFactor))
                            .replace("__font_size_foot__", formatFontSize(0.8f * tInfo.fontFactor))
                            .replace("__font_size_title__", formatFontSize(1.4f * tInfo.fontFactor))
                            .replace("__font_size_h1__", formatFontSize(1.4f * tInfo.fontFactor))
                            .replace("__font_size_h2__", formatFontSize(1.2f * tInfo.fontFactor))
                            .replace("__font_name__", fontName)
                            .replace("__font_face__", fontType)
                            .replace("__width__", String.valueOf(width) + "px")
                            .replace("__main_padding__", String.valueOf(padding) + "px")
                            .replace("__max_img_width__", String.valueOf(maxImgWidth) + "px");

                    // The finished template goes to a cache file so later process starts skip the
                    // build.
                    StorageUtil.writeCacheFile(context, "template1.html", sHtmlTemplate);
                } catch (Throwable e) {
                    // On any failure the stack trace is printed and whatever sHtmlTemplate holds
                    // at that point is returned; it is not written to the cache file.
                    e.printStackTrace();
                }
            }
        }
        return sHtmlTemplate;
    }

    abstract Uri getCssTemplateUri();

    abstract String getString(String id, Object... objects);

    @Override
    public void resetTheme() {
        // Clearing the static copy, flagging regeneration and deleting the cache file together
        // force the next genEditorTemplate call to rebuild; fonts and ThemeInfo are reset so the
        // rebuild reads fresh values.
        sHtmlTemplate = null;
        sRegenerate = true;
        StorageUtil.deleteCacheFile(context, "template1.html");
        FontFactory.getInstance().reset();
        ThemeInfo.reset();
    }
}
