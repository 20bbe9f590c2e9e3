// Stand-in for the Yahoo weather client, whose service is gone: a small client of a weather server (stubs/weather/WeatherServer)
// at the base URL of the system property diary.weather. With the property unset every query fails to connect.
package com.mivavan.diary.weather;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class YahooWeather {

    private final int mConnectTimeout;
    private final int mSocketTimeout;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private YahooWeatherExceptionListener mExceptionListener;

    private YahooWeather(int connectTimeout, int socketTimeout) {
        mConnectTimeout = connectTimeout;
        mSocketTimeout = socketTimeout;
    }

    public static YahooWeather getInstance(int connectTimeout, int socketTimeout, boolean isDebug) {
        return new YahooWeather(connectTimeout, socketTimeout);
    }

    public void setExceptionListener(YahooWeatherExceptionListener listener) {
        mExceptionListener = listener;
    }

    /** Only condition codes are used, so there are no icons to download. */
    public void setNeedDownloadIcons(boolean needDownloadIcons) {
    }

    /**
     * Asks the server for the weather at the place off the main thread. The info listener gets the
     * answer, or null when the server knows none; a failed request or answer goes to the exception
     * listener. Both are called on the main thread.
     */
    public void queryYahooWeatherByLatLon(Context context, final String lat, final String lon,
                                          final YahooWeatherInfoListener listener) {
        final YahooWeatherExceptionListener exceptionListener = mExceptionListener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable answer;
                try {
                    String body = get(lat, lon);
                    final WeatherInfo info = body == null ? null : parse(new JSONObject(body));
                    answer = new Runnable() {
                        public void run() {
                            listener.gotWeatherInfo(info);
                        }
                    };
                } catch (final IOException e) {
                    answer = new Runnable() {
                        public void run() {
                            if (exceptionListener != null)
                                exceptionListener.onFailConnection(e);
                        }
                    };
                } catch (final JSONException e) {
                    answer = new Runnable() {
                        public void run() {
                            if (exceptionListener != null)
                                exceptionListener.onFailParsing(e);
                        }
                    };
                }
                mHandler.post(answer);
            }
        }).start();
    }

    /** The answer's body, or null for "not found". */
    private String get(String lat, String lon) throws IOException {
        String base = System.getProperty("diary.weather");
        if (base == null)
            throw new IOException("No weather server is set (diary.weather)");
        URL url = new URL(base + "weather?lat=" + URLEncoder.encode(lat, "UTF-8") + "&lon=" + URLEncoder.encode(lon, "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(mConnectTimeout);
        c.setReadTimeout(mSocketTimeout);
        try {
            if (c.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND)
                return null;
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Weather server answered " + c.getResponseCode());
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }

    private static WeatherInfo parse(JSONObject o) throws JSONException {
        final int code = o.getInt("code");
        final int tempC = o.getInt("temp_c");
        final String city = o.optString("city");
        final String country = o.optString("country");
        return new WeatherInfo() {
            public int getCurrentCode() {
                return code;
            }

            public int getCurrentTempC() {
                return tempC;
            }

            public String getLocationCountry() {
                return country;
            }

            public String getLocationCity() {
                return city;
            }
        };
    }
}
