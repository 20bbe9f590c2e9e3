package com.mivavan.diary.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.mivavan.diary.R;
import com.mivavan.diary.core.cache.CacheManager;
import com.mivavan.diary.core.model.MediaData;
import com.mivavan.diary.core.model.Mood;
import com.mivavan.diary.core.model.Weather;

import java.io.File;
import java.util.ArrayList;

/**
 * Catalogues of moods and weathers (item i has id i, the value stored in a diary entry) and helpers
 * for the editor page and the posters of entries.
 */
public class EditorHelper {
    private static final int BITMAP_MAX_SIDE = 1280;

    private static final int[] MOOD_NAMES = {R.string.mood_happy, R.string.mood_excited, R.string.mood_loved,
            R.string.mood_calm, R.string.mood_tired, R.string.mood_sad, R.string.mood_angry, R.string.mood_sick};
    private static final int[] MOOD_ICONS = {R.drawable.mood_happy, R.drawable.mood_excited, R.drawable.mood_loved,
            R.drawable.mood_calm, R.drawable.mood_tired, R.drawable.mood_sad, R.drawable.mood_angry, R.drawable.mood_sick};

    // Ids follow DiaryItem.setWeatherWithForeCast, which maps forecast codes onto them.
    private static final int[] WEATHER_NAMES = {R.string.weather_sunny, R.string.weather_clear_night,
            R.string.weather_windy, R.string.weather_hot, R.string.weather_cold, R.string.weather_snow,
            R.string.weather_fair, R.string.weather_storm, R.string.weather_thunderstorms,
            R.string.weather_partly_cloudy, R.string.weather_rain_snow, R.string.weather_snow_showers,
            R.string.weather_freezing_drizzle, R.string.weather_drizzle, R.string.weather_showers_scattered,
            R.string.weather_partly_cloudy_night, R.string.weather_heavy_snow, R.string.weather_cloudy,
            R.string.weather_showers, R.string.weather_dust, R.string.weather_fog, R.string.weather_hail,
            R.string.weather_rain_hail};
    private static final int[] WEATHER_ICONS = {R.drawable.weather_sunny, R.drawable.weather_clear_night,
            R.drawable.weather_windy, R.drawable.weather_hot, R.drawable.weather_cold, R.drawable.weather_snow,
            R.drawable.weather_fair, R.drawable.weather_storm, R.drawable.weather_thunderstorms,
            R.drawable.weather_partly_cloudy, R.drawable.weather_rain_snow, R.drawable.weather_snow_showers,
            R.drawable.weather_freezing_drizzle, R.drawable.weather_drizzle, R.drawable.weather_showers_scattered,
            R.drawable.weather_partly_cloudy_night, R.drawable.weather_heavy_snow, R.drawable.weather_cloudy,
            R.drawable.weather_showers, R.drawable.weather_dust, R.drawable.weather_fog, R.drawable.weather_hail,
            R.drawable.weather_rain_hail};

    public static ArrayList<Mood> getMoods(Context context) {
        ArrayList<Mood> list = new ArrayList<Mood>();
        for (int i = 0; i < MOOD_NAMES.length; i++)
            list.add(getMood(context, i));
        return list;
    }

    /** The mood with this id, or null for an id outside the catalogue (e.g. -1, none). */
    public static Mood getMood(Context context, int id) {
        if (id < 0 || id >= MOOD_NAMES.length)
            return null;
        Mood mood = new Mood();
        mood.mId = id;
        mood.mName = context.getString(MOOD_NAMES[id]);
        mood.mIconResId = MOOD_ICONS[id];
        mood.mIconResName = context.getResources().getResourceEntryName(MOOD_ICONS[id]);
        return mood;
    }

    public static ArrayList<Weather> getWeathers(Context context) {
        ArrayList<Weather> list = new ArrayList<Weather>();
        for (int i = 0; i < WEATHER_NAMES.length; i++)
            list.add(getWeather(context, i));
        return list;
    }

    /** The weather with this id, or null for an id outside the catalogue (e.g. -1, none). */
    public static Weather getWeather(Context context, int id) {
        if (id < 0 || id >= WEATHER_NAMES.length)
            return null;
        Weather weather = new Weather();
        weather.mId = id;
        weather.mName = context.getString(WEATHER_NAMES[id]);
        weather.mIconResId = WEATHER_ICONS[id];
        weather.mIconResName = context.getResources().getResourceEntryName(WEATHER_ICONS[id]);
        return weather;
    }

    /** "img" for images, "video" for videos, "audio" for sound, "" for anything else or null. */
    public static String getTag(String mime) {
        if (mime == null)
            return "";
        if (mime.startsWith("image"))
            return "img";
        if (mime.startsWith("video"))
            return "video";
        if (mime.startsWith("audio"))
            return "audio";
        return "";
    }

    /**
     * Escapes a text for a single- or double-quoted JavaScript string inside a javascript: URL
     * ("%" too, since such URLs are percent-decoded); null gives "".
     */
    public static String quote(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '%': sb.append("\\u0025"); break;
                case '<': sb.append("\\u003c"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** A scaled bitmap of the media's cached file, or null. */
    public static Bitmap loadMediaToBitmap(Context context, long diaryItemId, MediaData media) {
        if (media == null)
            return null;
        try {
            return BitmapUtil.decodeScaled(media.getCacheFile(context), BITMAP_MAX_SIDE);
        } catch (Throwable e) {
            return null;
        }
    }

    private static File getPosterFile(Context context, String poster) {
        if (TextUtils.isEmpty(poster))
            return null;
        File file = CacheManager.getInstance().getFile(context, poster, "png");
        return file != null && file.isFile() ? file : null;
    }

    /** Path of the entry's cached poster, or null when it is not cached. */
    public static String getTimelinePosterPath(Context context, long diaryItemId, String poster) {
        File file = getPosterFile(context, poster);
        return file == null ? null : file.getAbsolutePath();
    }

    /** file:// URL of the entry's cached poster, or null when it is not cached. */
    public static String getTimelinePosterUrl(Context context, long diaryItemId, String poster) {
        File file = getPosterFile(context, poster);
        return file == null ? null : Uri.fromFile(file).toString();
    }

    public static Bitmap loadPosterToBitmap(Context context, long diaryItemId, String poster) {
        try {
            return BitmapUtil.decodeScaled(getPosterFile(context, poster), BITMAP_MAX_SIDE / 2);
        } catch (Throwable e) {
            return null;
        }
    }
}
