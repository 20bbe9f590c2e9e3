/*
 * Inflater factory that creates framework widgets itself so it can restyle each TextView as it is
 * inflated, applying the theme's font and font scale. attach installs one shared instance on an
 * inflater, after which both onCreateView overloads route through createView, then setFontFamily.
 * The typeface is loaded once and cached on that shared instance, so every attached inflater sees
 * the same font until reloadTypeFace replaces it.
 */
package com.mivavan.diary.core.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mivavan.diary.core.model.Font;
import com.mivavan.diary.core.model.ThemeInfo;

public class FontFactory implements LayoutInflater.Factory2 {
    private static final String[] classPrefixes = new String[]{
            "android.widget.",
    };
    private static FontFactory instance;
    /**
     * Created when the class loads, so it posts to the looper of the thread that first touches
     * FontFactory.
     */
    private static final Handler handler = new Handler();

    private Typeface cacheTf = null;
    /**
     * Set on the first load attempt so that a failed or null typeface is not retried on every
     * view.
     */
    private boolean loadedTf = false;

    private FontFactory() {

    }

    public static void attach(Activity activity) {
        attach(activity.getLayoutInflater());
    }

    public static void attach(LayoutInflater inflater) {
        try {

            // Skips installation when this factory is already present under either API; if another
            // factory is set, setFactory2 throws and the exception is swallowed, leaving that
            // factory in place.
            if (inflater.getFactory2() instanceof FontFactory) {

            } else if (inflater.getFactory() instanceof FontFactory) {

            } else {
                inflater.setFactory2(getInstance());
            }
        } catch (Throwable throwable) {

        }
    }

    /**
     * Returns null on any creation failure so the caller can try the next prefix or let the
     * inflater fall back to its own handling.
     */
    private static View create(String base, String prefix, Context context, AttributeSet attrs) {
        try {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            return layoutInflater.createView(base, prefix, attrs);
        } catch (Throwable e) {

        }
        return null;
    }

    private View createView(String name, Context context, AttributeSet attrs) {
        View view = null;
        ThemeInfo themeInfo = ThemeInfo.get(context);
        // Names with a dot are first tried as fully qualified class names; if that fails, or for
        // bare names like "TextView", the "android.widget." prefix is tried.
        if (name.contains(".")) {
            view = create(name, null, context, attrs);
        }
        if (view == null) {
            for (String prefix : classPrefixes) {
                view = create(name, prefix, context, attrs);
                if (view != null) {
                    break;
                }
            }
        }

        // A null view passes through unchanged, which lets the inflater create the view itself.
        return setFontFamily(view, context, themeInfo);
    }

    public static FontFactory getInstance() {
        if (instance == null) {
            instance = new FontFactory();
        }
        return instance;
    }

    /**
     * The font argument only matters on the first call; later calls return the cached typeface
     * regardless of which font is passed.
     */
    private Typeface loadTypeface(Context context, Font font) {
        if (!loadedTf) {
            loadedTf = true;
            reloadTypeFace(context, font);
        }
        return cacheTf;
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return createView(name, context, attrs);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return createView(name, context, attrs);
    }

    /**
     * Type 1 builds a system family by name, type 2 loads a font file from the path in cache; any
     * other type or a failure leaves the cache null.
     */
    public Typeface reloadTypeFace(Context context, Font font) {
        cacheTf = null;
        try {
            if (font.type == 1) {
                cacheTf = Typeface.create(font.name, Typeface.NORMAL);
            } else if (font.type == 2) {
                cacheTf = Typeface.createFromFile(font.cache);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return cacheTf;
    }

    public View setFontFamily(View v, Context context, ThemeInfo themeInfo) {
        if (v instanceof TextView && !v.isInEditMode()) {
            final TextView tv = (TextView) v;
            // Type 0 keeps the default typeface but still applies the scale below.
            if (themeInfo.font.type != 0) {
                final Typeface tf = loadTypeface(context, themeInfo.font);
                if (tf != null) {
                    // The typeface is applied on a later message, after the current inflation step
                    // has finished.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            tv.setTypeface(tf);
                        }
                    });
                }
            }
            // Scales the current pixel size, so 14px with a fontScale of 1.5 becomes 21px; this
            // runs once per inflation and is not applied again to the same view.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    tv.getTextSize() * themeInfo.fontScale);
        }

        return v;
    }

}
