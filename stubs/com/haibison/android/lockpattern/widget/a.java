// Stand-in for the lock-pattern library's launcher (shortened widget.a): starts create or compare for a result.
package com.haibison.android.lockpattern.widget;

import android.app.Fragment;
import android.content.Intent;

import com.haibison.android.lockpattern.LockPatternActivity;

public class a {

    /** Starts creating a pattern. */
    public static void a(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null,
                fragment.getActivity(), LockPatternActivity.class), requestCode);
    }

    /** Starts comparing with the stored pattern. */
    public static void b(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(LockPatternActivity.b_3, null,
                fragment.getActivity(), LockPatternActivity.class), requestCode);
    }
}
