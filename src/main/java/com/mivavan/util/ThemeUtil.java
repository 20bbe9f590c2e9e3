/*
 * Resolves a theme attribute to its color, returning 0 when the current theme leaves the attribute
 * undefined.
 */
package com.mivavan.util;

import android.content.Context;
import android.content.res.TypedArray;

public class ThemeUtil {
    public static int getColor(Context context, int attr){
        TypedArray ta =  context.getTheme().obtainStyledAttributes(new int[]{attr});
        int result = ta.getColor(0, 0);
        ta.recycle();
        return result;
    }
}
