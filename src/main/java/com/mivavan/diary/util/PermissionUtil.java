/*
 * Wraps runtime permission checks and requests behind the DiaryApplication.API23 flag: while it is
 * false, every permission counts as granted and requests do nothing.
 */
package com.mivavan.diary.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.mivavan.diary.DiaryApplication;

public class PermissionUtil {

    public static boolean isPermissionGrant(Context context, String permission) {
        if (DiaryApplication.API23) {
            // With the flag set, a null context or an empty permission name yields false rather
            // than an exception.
            return context != null && !TextUtils.isEmpty(permission) && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    public static void requestGrantPermission(Activity activity, int requestCode, String... permission) {
        if (DiaryApplication.API23 && activity != null) {
            // The result is delivered to the activity's onRequestPermissionsResult with this
            // requestCode, and a null activity is skipped silently.
            ActivityCompat.requestPermissions(activity, permission, requestCode);
        }
    }

    public static void requestGrantPermission(Fragment fragment, int requestCode, String... permission) {
        if (DiaryApplication.API23 && fragment != null) {
            // Same as the activity version, but the result goes to the fragment's own
            // onRequestPermissionsResult.
            fragment.requestPermissions(permission, requestCode);
        }
    }

}
