/*
 * Sets a ViewPager's page transformer from the transformer style read from Config.
 */
package com.mivavan.diary.util.transformer;

import android.content.Context;
import android.support.v4.view.ViewPager;

import com.mivavan.about.transformer.DepthPageTransformer;
import com.mivavan.diary.core.Config;

/**
 * Applies the page transition chosen in the settings (key_transformer): "0" none, "1" depth.
 */
public class TransformerUtil {

    public static void setTransformerStyle(Context context, ViewPager pager) {
        // Any other value, including null, clears the transformer. The true argument draws pages
        // in reverse order for the depth effect.
        if ("1".equals(Config.get(context).getTransformerStyle()))
            pager.setPageTransformer(true, new DepthPageTransformer());
        else
            pager.setPageTransformer(false, null);
    }
}
