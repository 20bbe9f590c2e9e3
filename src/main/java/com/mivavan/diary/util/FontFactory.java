/*
 * Plugs into a LayoutInflater so every inflated view passes through it, and gives text views the
 * theme's typeface and size scale. A tag is built from its own name when it contains a dot,
 * otherwise with the android.widget. prefix; if both fail it returns null, leaving creation to the
 * inflater itself. The typeface is loaded once into a cache on the singleton and cleared by reset,
 * so a font change needs reset before new views pick it up.
 */
package com.mivavan.diary.util;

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

/**
 * Class to construct font that set to user
 * 
 */
public class FontFactory implements LayoutInflater.Factory2 {

	private static final String[] classPrefixes = { "android.widget." };

	private static FontFactory instance;
	private final static Handler handler = new Handler();
	private Typeface cacheTf = null;
	private boolean loadedTf = false;

	private FontFactory() {
	}

	/**
	 * Setup LayoutInflater attach to this activity
	 * 
	 * @param activity
	 *            Activity instance
	 */
	public static void attach(Activity activity) {

		attach(activity.getLayoutInflater());
	}

	/**
	 * Setup this factory on the given LayoutInflater
	 * 
	 * @param inflater
	 *            LayoutInflater instance
	 */
	public static void attach(LayoutInflater inflater) {
		try {
			// Checking both factory slots keeps a second attach on the same inflater from
			// replacing it; setFactory2 throws when a factory is already set, which the catch
			// absorbs.
			if (!(inflater.getFactory2() instanceof FontFactory)
					&& !(inflater.getFactory() instanceof FontFactory))
				inflater.setFactory2(FontFactory.getInstance());
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}


	private static View create(String name, String prefix, Context context,
			AttributeSet attrs) {
		View v = null;
		try {
			// Any failure, such as no class under this prefix, yields null so the caller can try
			// the next prefix.
			v = LayoutInflater.from(context).createView(name, prefix, attrs);
		} catch (Throwable e) {
		}

		return v;
	}

	private View createView(String name, Context context, AttributeSet attrs) {
		View view = null;
		ThemeInfo theme = ThemeInfo.get(context);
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

		return setFontFamily(view, context, theme);
	}

	public static FontFactory getInstance() {
		if (instance == null) {
			instance = new FontFactory();
		}
		return instance;

	}

	private Typeface loadTypeface(Context context, final Font font) {

		// The flag is set before loading, so a failed load leaves cacheTf null and later views
		// skip the typeface until reset.
		if (!loadedTf) {
			loadedTf = true;
			reloadTypeFace(context, font);
		}

		return cacheTf;

	}

	public Typeface getCacheTypeFace() {
		return cacheTf;
	}

	@Override
	public View onCreateView(View parent, String name, Context context,
			AttributeSet attrs) {
		return createView(name, context, attrs);
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return createView(name, context, attrs);
	}

	public Typeface reloadTypeFace(Context context, final Font font) {
		cacheTf = null;
		try {
			// Type 1 names a system family; types 2 and 3 load from the file path in font.cache;
			// any other type or a failed load returns null.
			if (font.type == 1) {
				cacheTf = Typeface.create(font.name, Typeface.NORMAL);
			} else if (font.type == 2
					|| font.type == 3) {

				cacheTf = Typeface.createFromFile(font.cache);
			}
		} catch (Throwable e) {
		}
		return cacheTf;

	}

	public void reset() {
		cacheTf = null;
		loadedTf = false;
	}

	public View setFontFamily(View view, Context context, ThemeInfo theme) {

		if (view instanceof TextView && !view.isInEditMode()) {
			final TextView textView = (TextView) view;
			// Type 0 keeps the default font, so only the size scaling below applies.
			if (theme.font.type != 0) {
				final Font font = theme.font;
				final Typeface typeface = loadTypeface(context, font);
				if (typeface != null) {
					// Posted to the handler instead of set directly, so the typeface is applied in
					// a later pass of the handler's thread, after inflation returns.
					handler.post(new Runnable() {
						@Override
						public void run() {
							textView.setTypeface(typeface);
						}
					});
				}
			}
			// Multiplies the already resolved pixel size, e.g. 42 px times 1.2 gives 50.4 px, on
			// every inflated text view whether or not it has a custom font.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					textView.getTextSize() * theme.fontScale);
		}
		return view;
	}

}
