/*
 * Declares the lifecycle and setup calls that AdUtil forwards to the ad helper it loads by class
 * name.
 */
package org.dalritro.ad;

import android.app.Activity;
import android.view.ViewGroup;

public interface AdmobHelperInf {

    public void onDestroy();

    public void onPause();

    public void onResume();

    void setup(final Activity activity, final ViewGroup container, String idAd, final boolean resumePause);
}
