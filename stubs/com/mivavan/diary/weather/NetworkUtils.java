// Stand-in for the Yahoo weather client's unit helper: Celsius to Fahrenheit.
package com.mivavan.diary.weather;

public class NetworkUtils {

    /** Degrees Fahrenheit, rounded to whole degrees. */
    public static int convertCelciusToFahrenheit(float celsius) {
        return Math.round(celsius * 9 / 5 + 32);
    }
}
