package com.mivavan.diary.util;

import android.app.Application;

import com.mivavan.analytics.AnalyticProxy;

/**
 * The app's analytics proxy. There is no analytics service here, so nothing is sent.
 */
public class AnalyticProxyImpl implements AnalyticProxy {

    @Override
    public void setApplication(Application context) {
    }

    @Override
    public void sendScreen(Object object) {
    }

    @Override
    public void sendEvent(String category, String action, String label) {
    }

    @Override
    public void sendException(String desc, boolean bFatal) {
    }
}
