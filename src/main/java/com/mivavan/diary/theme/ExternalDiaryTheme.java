/*
 * Base for themes whose resources live in a separately installed package: it opens that package's
 * context and looks resources up by name, prefixing each key with the set string, and throws
 * ThemeException when a name is missing. It also installs the package's bundled font: applyFont
 * copies a raw font resource into the app's font file, then reloadfont and setFont switch the
 * configured font while keeping the previous user font in the temp slot. Any failure along the way
 * restores the saved font through setFontOld.
 */
package com.mivavan.diary.theme;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.mivavan.diary.core.model.Font;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.util.FontFactory;
import com.mivavan.diary.util.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

abstract class ExternalDiaryTheme extends AbstractDiaryTheme {
    protected final String set;
    protected final Context themeContext;
    /**
     * Static, so it is shared by all instances and holds the package of the most recently
     * constructed theme; subclasses build resource URIs from it.
     */
    protected static String pkg;
    protected final Resources resources;

    public ExternalDiaryTheme(Context context, String pkg, String set)
            throws PackageManager.NameNotFoundException {
        super(context);
        this.set = set;
        // Throws NameNotFoundException when the package is not installed, so no theme object is
        // created for it.
        themeContext = context.createPackageContext(pkg,
                Context.CONTEXT_IGNORE_SECURITY);

        ExternalDiaryTheme.pkg = pkg;
        resources = themeContext.getResources();
    }

    private void clearCacheImage() {
        try {
            new ImageLoader(context, 0).clearCache();
        } catch (Throwable e) {
        }
    }

    protected int getDimensionPixelSize(String key) {
        int id = getId(key, "dimen");
        verify(id, key);
        return resources.getDimensionPixelSize(id);
    }

    /**
     * getIdentifier returns 0 for an unknown name, which every typed getter passes to verify
     * before reading.
     */
    private int getId(String key, String defType) {
        return resources.getIdentifier(getResName(key), defType, pkg);
    }


    protected Drawable getDrawable(String key) {
        int id = getId(key, "drawable");
        verify(id, key);
        return resources.getDrawable(id);
    }

    protected int getInt(String key) {
        int id = getId(key, "integer");
        verify(id, key);

        return resources.getInteger(id);
    }

    protected int getColor(String key) {
        int id = getId(key, "color");
        verify(id, key);

        return resources.getColor(id);
    }

    protected String getString(String key, Object... formatArgs) {
        int id = getId(key, "string");
        verify(id, key);
        return resources.getString(id, formatArgs);
    }

    /**
     * For example set "blue" and key "_main_bg" look up the resource "blue_main_bg".
     */
    private String getResName(String key) {
        return set + key;
    }


    protected void reloadfont(Font defaultFont) {
        if (defaultFont != null) {
            // Type 3 marks a font file copied from a theme; it is only switched to if FontFactory
            // can load it, and the image cache is cleared before the switch.
            if (defaultFont.type == 3) {
                if (FontFactory.getInstance().reloadTypeFace(context, defaultFont) != null) {
                    clearCacheImage();
                    setFont(defaultFont);

                }
            } else {
                setFont(defaultFont);
            }
        }
    }

    private void verify(int id, String key) {
        if (id == 0) {
            throw new ThemeException(String.format(
                    "resource not found: %s:%s%s", themeContext.getPackageName(),
                    set, key));
        }
    }


    private void setFont(Font font) {
        Config config = Config.get(context);
        Font currentFont = config.getFont();
        // Only a non-theme font is saved as temp, so moving between theme fonts keeps the user's
        // own font as the one to restore.
        if(currentFont.type != 3) {
            config.setFontTemp(currentFont);
        }
        config.setFont(font);
    }

    private void setFontOld() {
        Config config = Config.get(context);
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


    public void applyFont(Context context) {
        // Does nothing unless theme fonts are enabled; DumpTheme turns this flag off.
        if (Config.get(context).isUseFontTheme()) {
            try {
                String fontPath = getString("_font_path");
                Font defaultFont = new Font();
                defaultFont.name = fontPath;
                // The copy from the theme package happens only once; an existing font file is
                // reused as is.
                if (!defaultFont.getFontFile(context).isFile()) {
                    Uri u = Uri.parse("android.resource://" + themeContext.getPackageName() + "/raw/" + fontPath);
                    InputStream is = themeContext.getContentResolver().openInputStream(u);
                    File output = defaultFont.getFontFile(context);
                    // Streams are always closed; a partially written file is deleted on failure.
                    boolean done = false;
                    try {
                        FileOutputStream fos = new FileOutputStream(output);
                        try {
                            // Copies in 1 KB chunks until read returns -1 at end of stream.
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = is.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                            }
                        } finally {
                            fos.close();
                        }
                        done = true;
                    } finally {
                        if (!done) {
                            output.delete();
                        }
                        is.close();
                    }

                    defaultFont.cache = output.getAbsolutePath();
                    defaultFont.type = 3;
                    reloadfont(defaultFont);
                } else {
                    defaultFont.cache = defaultFont.getFontFile(context).getAbsolutePath();
                    defaultFont.type = 3;
                    reloadfont(defaultFont);
                }
            } catch (Throwable e) {
                // Covers a missing _font_path string, an unreadable raw resource or a failed copy:
                // the font saved before the theme is put back.
                setFontOld();
            }
        }
    }

}
