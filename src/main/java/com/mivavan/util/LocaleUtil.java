/*
 * Reads the app's language code from the "language" key of the default shared preferences and
 * applies it as the process default locale and resource configuration. The locale methods set up a
 * preference screen. A "translate" entry opens the localization URL, and a change listener passes
 * each new language code to an optional callback, which can then re-apply it through setLocale.
 * getLangCode is the single read path that both sides use.
 */
package com.mivavan.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mivavan.about.R;

import java.util.Locale;

public class LocaleUtil {
    /**
     * Key that holds the chosen code, either a bare language such as "de" or a language_country
     * pair.
     */
    public static String LANGUAGE = "language";
	
    private static String TRANSLATE = "translate";
    
    /**
     * Returns null when context is null or nothing is saved; setLocale treats that like an empty
     * code and leaves the locale unchanged.
     */
    public static String getLangCode(Context context) {
        String lang = null;
        if (context != null)
            lang = PreferenceManager.getDefaultSharedPreferences(context).getString(LANGUAGE, null);
        return lang;
    }

    public static void locale(PreferenceFragment preferenceFragment) {
        locale(preferenceFragment, null);
    }

    public static void locale(final PreferenceFragment preferenceFragment,
            final Callback languageCallback) {
    	Preference p = preferenceFragment.findPreference(TRANSLATE);
    	if (p != null){
            p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(preferenceFragment.getString(R.string.get_localization_url)));
                    preferenceFragment.startActivity(intent);
                    // Returning false leaves the click unconsumed, so the preference's own
                    // handling still runs after the browser is launched.
                    return false;
                }
            });
    	}
        
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(preferenceFragment.getActivity());
        pref.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // The listener fires for every changed key in the default preferences, so only the
                // language key is forwarded, and the code is re-read through getLangCode.
                if (LANGUAGE.equals(key)) {
                    if (languageCallback != null)
                        languageCallback.onLanguageSelected(getLangCode(preferenceFragment.getActivity()));
                }
            }
        });
        
    }

	public static void setLocale(Context context) {
		if (context != null) {
			String lang = getLangCode(context);
			if (!TextUtils.isEmpty(lang)) {
				Locale locale;
				// codes like "pt_BR" carry a country part
				if (lang.length() > 2) {
					String[] temp = lang.split("_");
					// A longer code without exactly one underscore, such as "a_b_c", falls back to
					// a language-only Locale built from the whole string.
					if (temp.length == 2)
						locale = new Locale(temp[0], temp[1]);
					else
						locale = new Locale(lang);
				} else
					locale = new Locale(lang);
				// Setting both the JVM default and this context's resources makes later string
				// lookups through this context resolve in the chosen language.
				Locale.setDefault(locale);
				Configuration config = new Configuration();
				config.locale = locale;
				context.getResources().updateConfiguration(config,
						context.getResources().getDisplayMetrics());
			}
		}
	}
	
	public interface Callback {
	    public void onLanguageSelected(String langCode);
	}
}
