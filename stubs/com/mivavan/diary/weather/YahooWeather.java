// Stand-in for the Yahoo weather client: the Yahoo weather service is gone, so every query fails to connect and gives no weather.
package com.mivavan.diary.weather;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

public class YahooWeather {

    private YahooWeatherExceptionListener mExceptionListener;

    private YahooWeather() {
    }

    public static YahooWeather getInstance(int connectTimeout, int socketTimeout, boolean isDebug) {
        return new YahooWeather();
    }

    public void setExceptionListener(YahooWeatherExceptionListener listener) {
        mExceptionListener = listener;
    }

    public void setNeedDownloadIcons(boolean needDownloadIcons) {
    }

    /** Reports the failed connection on the main thread; the info listener is not called. */
    public void queryYahooWeatherByLatLon(Context context, String lat, String lon, YahooWeatherInfoListener listener) {
        final YahooWeatherExceptionListener exceptionListener = mExceptionListener;
        if (exceptionListener == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                exceptionListener.onFailConnection(new IOException("The weather service is not available"));
            }
        });
    }
}
