// Stand-in for the Yahoo weather client's result listener.
package com.mivavan.diary.weather;

public interface YahooWeatherInfoListener {
    void gotWeatherInfo(WeatherInfo weatherInfo);
}
