// Stand-in for the Yahoo weather client's result: condition code, temperature and place.
package com.mivavan.diary.weather;

public interface WeatherInfo {

    int getCurrentCode();

    int getCurrentTempC();

    String getLocationCountry();

    String getLocationCity();
}
