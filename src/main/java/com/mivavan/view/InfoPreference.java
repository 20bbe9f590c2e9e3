/*
 * A preference row whose click target comes from a custom XML attribute: a web address, a file
 * address, the version marker or an activity name. Construction reads that target. For the version
 * marker or the About class name, it fills the summary with the installed version name. Clicks
 * pass through a wrapper that logs any failure and returns false, and doOnClick picks the action
 * from the target's scheme.
 */
package com.mivavan.view;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;

import com.mivavan.about.About;
import com.mivavan.about.Intents;
import com.mivavan.about.R;
import com.mivavan.about.frament.FragmentAboutUs;

public class InfoPreference extends Preference {

    /**
     * Read from attribute index 0 of lib_info_preference; it is null when the XML omits it.
     */
    private String mUri;

    public InfoPreference(Context context) {
        this(context, null);
    }

    public InfoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }
    
    private void init(Context context, AttributeSet attrs){
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.lib_info_preference);
        mUri = typedArray.getString(0);
        typedArray.recycle();
        
        // With either marker the summary becomes the version string, a space, then pi.versionName.
        if (context.getString(R.string.version_uri).equals(mUri) || About.class.getName().equals(mUri))
            try {
                PackageInfo pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                setSummary(context.getString(R.string.version) + " " + pi.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        
        setOnPreferenceClickListener(new OnPreferenceClickListener() {
            
            @Override
            public boolean onPreferenceClick(Preference preference) {
                boolean result = false;
                // Any Throwable from launching, such as no activity able to handle the intent, is
                // logged so the settings screen does not crash.
                try {
                    result = doOnClick(preference);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return result;
            }
        });
    }
    
    protected boolean doOnClick(Preference preference){
        Uri uri = Uri.parse(mUri);
        
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme))
            Intents.openUrl(getContext(), mUri);
        else if ("file".equals(scheme)){
            Context context = getContext();
            // FragmentAboutUs.show needs an Activity; any other context hands the file address to
            // Intents.openUrl, like a web link.
            if(context instanceof Activity){
                FragmentAboutUs.show(((Activity)context), mUri);
            } else {
                Intents.openUrl(getContext(), mUri);
            }

        } else {
            if (getContext().getString(R.string.version_uri).equals(mUri)){
                Intents.startMarketAppActivity(getContext());
            } else {
                // anything else names an activity, either "package/class" or a class in this app
                ComponentName componentName;
                // For example, "com.mivavan.about.About" has no scheme and no slash, so it
                // resolves within this app's package and is started as an activity class.
                if (mUri.contains("/")){
                    componentName = ComponentName.unflattenFromString(mUri);
                } else {
                    componentName = new ComponentName(getContext(), mUri);
                }
                
                Intent intent = new Intent();
                intent.setComponent(componentName);
                getContext().startActivity(intent);
            }
            
        }
        return false;
    }
}
