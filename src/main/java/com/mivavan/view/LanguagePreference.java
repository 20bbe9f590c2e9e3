/*
 * A language list preference whose entries are built once from the display_language_values
 * resource array. Each code becomes a label that names the language in itself, plus the country,
 * and the list is sorted by label. The summary shows the label of the code currently saved through
 * LocaleUtil, or the default_ string when none is saved. The dialog keeps a cancel button and
 * swaps the confirm button for one that opens the localization URL.
 */
package com.mivavan.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.mivavan.about.R;
import com.mivavan.util.LocaleUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class LanguagePreference extends ListPreference {
    /**
     * Read once at construction and null when nothing is stored; later changes to the saved value
     * don't update it.
     */
    private String mSelectedLang;

    /**
     * Pairs a stored code with its label; toString returns the label.
     */
    static class Lang implements Comparable<Object> {
        String code;
        String display;

        public Lang(String code, String display) {
            this.code = code;
            this.display = display;
        }

        static Collator sCollator = Collator.getInstance();

        public int compareTo(Object o) {
            return sCollator.compare(this.display, ((Lang) o).display);
        }

        public String toString() {
            return display;
        }
    }

    public LanguagePreference(Context context) {
        super(context);
        init(context);
    }

    public LanguagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mSelectedLang = LocaleUtil.getLangCode(context);
        // Stays empty when a saved code is missing from the array, which leaves a blank summary.
        String selectedLangDisplay = "";
        if (TextUtils.isEmpty(mSelectedLang))
            selectedLangDisplay = context.getString(R.string.default_);
        
        setTitle(R.string.language);
        setDialogTitle(R.string.language);

        String[] tempListLang = context.getResources().getStringArray(
                R.array.display_language_values);
        ArrayList<Lang> listLang = new ArrayList<Lang>();

        if (tempListLang != null)
            for (String lang : tempListLang) {
                Locale locale = null;
                // A code such as "pt_BR" splits into language and country, using only the first
                // two parts. "fr_" splits into a single part, because trailing empties are
                // dropped, and becomes language-only.
                if (lang.contains("_")) {
                    String[] temp = lang.split("_");
                    if (temp.length == 1) {
                        locale = new Locale(temp[0]);
                    } else if (temp.length > 1) {
                        locale = new Locale(temp[0], temp[1]);
                    }

                } else {
                    locale = new Locale(lang);
                }

                if (locale != null) {
                    // The language is named in its own locale, so "de" gives "Deutsch"; an empty
                    // code has no name and gets the default_ label.
                    String displayLang = locale.getDisplayLanguage(locale);
                    if (TextUtils.isEmpty(displayLang))
                        displayLang = context.getString(R.string.default_);
                    
                    // Unlike the language, the country is named in the device's current default
                    // locale.
                    String country = locale.getDisplayCountry();

                    if (!TextUtils.isEmpty(country))
                        displayLang += " (" + country + ")";

                    // Only the first character is upper-cased, so "español" becomes "Español".
                    if (displayLang.length() >= 1)
                        displayLang = displayLang.substring(0, 1).toUpperCase() + displayLang.substring(1);

                    
                    if (mSelectedLang != null)
                        if (mSelectedLang.equals(lang))
                            selectedLangDisplay = displayLang;
                   
                    listLang.add(new Lang(lang, displayLang));
                }
            }
        
        try {
            Collections.sort(listLang, new Comparator<Lang>() {
    
                @Override
                public int compare(Lang lhs, Lang rhs) {
                    // Labels are compared case-insensitively; a failing comparison counts the pair
                    // as equal, and a failing sort keeps the array order.
                    int result = 0;
                    try {
                        result = lhs.display.compareToIgnoreCase(rhs.display);
                    } catch (Throwable e) {
                    }
                    return result;
                }
            });
        } catch (Throwable e) {
        }
        
        // The two arrays are parallel: index i holds one Lang's label and its code, and
        // ListPreference stores the code of the picked row.
        String[] entries = new String[listLang.size()];
        String[] entryValues = new String[listLang.size()];

        setSummary(selectedLangDisplay);
        for (int i = 0; i < entries.length; i++) {
            Lang lang = listLang.get(i);
            entries[i] = lang.display;
            entryValues[i] = lang.code;
        }

        setEntries(entries);
        setEntryValues(entryValues);
    }
    
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        
        // The listener is empty, so the dialog just closes without changing the saved value.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        
        // The positive button opens the translation page instead of confirming; picking a list
        // item is what changes the value.
        builder.setPositiveButton(R.string.translate, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getContext().getString(R.string.get_localization_url)));
                getContext().startActivity(intent);
            }
        });
    }
}
