// Stand-in for the Yahoo weather client's failure listener.
package com.mivavan.diary.weather;

public interface YahooWeatherExceptionListener {
    void onFailConnection(Exception e);

    void onFailParsing(Exception e);
}
