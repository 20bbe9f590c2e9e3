/*
 * Models one diary entry: title, HTML content, timestamps, author, tags, media attachments, and
 * context values such as location, mood, weather, temperature and step count. convertContextToJson
 * packs the context values into a JSON string and convertJsontoContext reads them back.
 * genShareIntent builds an Android send intent from the content and the cached media files. Each
 * new item gets a random UUID, yet equality uses only the local id, and ComparatorByTime orders
 * items newest first.
 */
package com.mivavan.diary.core.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DiaryItem {
    /**
     * Sorts newest first by swapping the arguments. compare on items created at 1000 ms and 2000
     * ms returns Long.compare(2000, 1000) = 1, so the 2000 ms item comes first.
     */
    public static class ComparatorByTime implements Comparator<DiaryItem> {
        @Override
        public int compare(DiaryItem lhs, DiaryItem rhs) {
            // A null on either side is treated as equal instead of throwing.
            if (lhs == null || rhs == null)
                return 0;
            // The times are compared as longs, so any gap in milliseconds keeps its sign.
            return Long.compare(rhs.mTimeCreated, lhs.mTimeCreated);
        }
    }

    private long mId = -1;
    private long mIdserverDiary;
    private long mIdDiary;
    private String mTitle;
    private String mContent;
    private String mContent_visible;
    private long mTimeCreated = System.currentTimeMillis();
    private long mTimeEdit = System.currentTimeMillis();
    /**
     * -1 marks weather and mood as unset; setWeatherWithForeCast also sets -1 for code 3200.
     */
    private int mWeather = -1;
    private int mMoodId = -1;
    /**
     * The server id defaults to 0, while the local id defaults to -1.
     */
    private long mServerID = 0;
    private double mLatitude;
    private double mLongitude;
    private String mCreateBy;
    private String mCreateName;
    private ArrayList<Tags> mArrayListTags = new ArrayList<>();
    private int mNeedSync = 0;
    private String mCreateImagePath = "";
    private ArrayList<DiaryMedia> assetLists = new ArrayList<>();
    private String poster;
    private String mLocation;
    /**
     * -1000 is the temperature until one is set or parsed.
     */
    private float mTemperature = -1000;
    private long mTimeLastSync;

    private int mStepCount;

    /**
     * Prefers the account's avatar URL over the stored creator image path. If the result is empty,
     * the text "null", or does not start with http, it returns "101" followed by a name instead.
     * That name is the account's name when an account is given, otherwise the stored creator name;
     * the diary title is used when the chosen name is empty. For example, no account, an empty
     * path and creator name x give "101x".
     */
    public String getCreateImagePathCache(AccountItem accountItem, Diary diary) {
        String url = getCreateImagePath();
        if (accountItem != null && !TextUtils.isEmpty(accountItem.getImage_url())) {
            url = accountItem.getImage_url();
        }

        if (TextUtils.isEmpty(url) || url.equals("null") || !url.startsWith("http")) {
            String name = getCreateName();

            if (accountItem != null)
                name = accountItem.getName();

            if (TextUtils.isEmpty(name)) {
                url = "101" + diary.getTitle();
            } else {
                url = "101" + name;
            }
        }

        return url;
    }

    private String uuid;

    /**
     * Gives each new item a random UUID, which setUuid can replace.
     */
    public DiaryItem() {
        mArrayListTags = new ArrayList<Tags>();
        uuid = UUID.randomUUID().toString();
    }

    /**
     * Writes the context fields under address, lat, lng, mood, temperature, weather and steps. A
     * null location drops the address key. A NaN coordinate makes put throw, so the keys after it
     * are skipped and the partial object is returned.
     */
    public String convertContextToJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("address", getLocation());
            object.put("lat", getLatitude());
            object.put("lng", getLongitude());
            object.put("mood", getMoodId());
            object.put("temperature", getTemperature());
            object.put("weather", getWeather());
            object.put("steps", getStepCount());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * Input that does not parse as JSON returns at once and leaves every field as it was.
     */
    public void convertJsontoContext(String jsonTitle) {
        JSONObject object;
        try {
            object = new JSONObject(jsonTitle);
        } catch (JSONException e1) {
            return;
        }
        // A missing address leaves the location unchanged.
        try {
            setLocation(object.getString("address"));
        } catch (JSONException e) {
        }

        // A missing numeric key stops reading the remaining ones
        try {
            // Each value is read as a string and then parsed, so "mood":3 and "mood":"3" both set
            // 3. A value that does not parse, such as "mood":"3.5", skips only that field.
            try {
                setLatitude(Double.parseDouble(object.getString("lat")));
            } catch (NumberFormatException e) {
            }

            try {
                setLongitude(Double.parseDouble(object.getString("lng")));
            } catch (NumberFormatException e) {
            }

            try {
                setMoodId(Integer.parseInt(object.getString("mood")));
            } catch (NumberFormatException e) {
            }

            try {
                setTemperature(Float.parseFloat(object.getString("temperature")));
            } catch (NumberFormatException e) {
            }

            try {
                setWeather(Integer.parseInt(object.getString("weather")));
            } catch (NumberFormatException e) {
            }

            try {
                setStepCount(Integer.parseInt(object.getString("steps")));
            } catch (NumberFormatException e) {
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Items are equal when their local ids match, so two items both still at -1 compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof DiaryItem) {
            return ((DiaryItem) o).getId() == getId();
        }
        return false;
    }

    /**
     * Builds a text/html share intent with the title as subject, the content as text, and each
     * cached media file as a stream. A non-empty media list switches the action to
     * ACTION_SEND_MULTIPLE even when none of its files exist.
     */
    public Intent genShareIntent(Context context) {

        Intent intent = new Intent();
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_SUBJECT, getTitle());

        String content = getContent();
        if (!TextUtils.isEmpty(content)) {

            // The non-greedy pattern removes each img tag up to its first >, e.g. <p>a<img
            // src=x>b</p> becomes <p>ab</p> before Html.fromHtml turns it into styled text.
            intent.putExtra(Intent.EXTRA_TEXT,
                    Html.fromHtml(content.replaceAll("<img[^>]*?>", "")));
        }

        if (assetLists != null && assetLists.size() > 0) {
            ArrayList<Uri> attachments = new ArrayList<Uri>();
            for (MediaData data : assetLists) {
                File f = data.getCacheFile(context);

                // Media without a file in the cache are left out of the attachments instead of
                // stopping the share.
                if (f.exists()) {
                    Uri uri = Uri.fromFile(f);
                    attachments.add(uri);
                }
            }

            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);

            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        } else {
            intent.setAction(Intent.ACTION_SEND);
        }

        return intent;
    }

    public ArrayList<Tags> getArrayListTags() {
        return mArrayListTags;
    }

    public ArrayList<DiaryMedia> getAssetLists() {
        return assetLists;
    }

    public String getContent() {
        return mContent;
    }

    public String getContent_visible() {
        return mContent_visible;
    }

    public String getCreateBy() {
        return mCreateBy;
    }

    public String getCreateImagePath() {
        return mCreateImagePath;
    }

    public String getCreateName() {
        return mCreateName;
    }

    public long getId() {
        return mId;
    }

    public long getIdDiary() {
        return mIdDiary;
    }

    public long getIdserverDiary() {
        return mIdserverDiary;
    }

    public double getLatitude() {
        return mLatitude;
    }

    /**
     * Collects each attachment's hash in list order; an empty list gives an empty result, and null
     * hashes are added as they are.
     */
    public List<String> getListAssetPost() {
        List<String> listAsset = new ArrayList<String>();
        if (!assetLists.isEmpty()) {
            for (DiaryMedia asset : assetLists) {
                listAsset.add(asset.mHash);
            }
        }
        return listAsset;
    }

    public String getLocation() {
        return mLocation;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public int getMoodId() {
        return mMoodId;
    }

    public int getNeedSync() {
        return mNeedSync;
    }

    public String getPoster() {
        return poster;
    }

    public long getServerId() {
        return mServerID;
    }

    public int getStepCount() {
        return mStepCount;
    }

    public float getTemperature() {
        return mTemperature;
    }

    public long getTimeCreated() {
        return mTimeCreated;
    }

    public long getTimeEdit() {
        return mTimeEdit;
    }

    public long getTimeLastSync() {
        return mTimeLastSync;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUuid() {
        return uuid;
    }

    public int getWeather() {
        return mWeather;
    }

    /**
     * Copies into the existing list, so later changes to the argument do not reach this item. A
     * null argument clears the list and then throws.
     */
    public void setArrayListTags(ArrayList<Tags> arrayListTags) {
        mArrayListTags.clear();
        mArrayListTags.addAll(arrayListTags);
    }

    /**
     * Stores the given list itself. genShareIntent checks it for null, but getListAssetPost throws
     * on a null list.
     */
    public void setAssetLists(ArrayList<DiaryMedia> assetLists) {
        this.assetLists = assetLists;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public void setContent_visible(String contentVisible) {
        mContent_visible = contentVisible;
    }

    public void setCreateBy(String createBy) {
        mCreateBy = createBy;
    }

    public void setCreateImagePath(String createImagePath) {
        mCreateImagePath = createImagePath;
    }

    public void setCreateName(String createName) {
        mCreateName = createName;
    }

    public void setId(long id) {
        mId = id;
    }

    public void setIdDiary(long idDiary) {
        mIdDiary = idDiary;
    }

    public void setIdserverDiary(long idserverDiary) {
        mIdserverDiary = idserverDiary;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public void setLocation(String address) {
        mLocation = address;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public void setMoodId(int moodId) {
        mMoodId = moodId;
    }

    public void setNeedSync(int needSync) {
        mNeedSync = needSync;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public void setServerId(long serverId) {
        mServerID = serverId;
    }

    public void setStepCount(int stepCount) {
        mStepCount = stepCount;
    }

    public void setTemperature(float temperature) {
        mTemperature = temperature;
    }

    public void setTimeCreated(long timeCreated) {
        mTimeCreated = timeCreated;
    }

    public void setTimeEdit(long timeEdit) {
        mTimeEdit = timeEdit;
    }

    public void setTimeLastSync(long TimeLastSync) {
        mTimeLastSync = TimeLastSync;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setWeather(int weather) {
        mWeather = weather;
    }

    // Maps a forecast condition code to the app's weather id
    public void setWeatherWithForeCast(int code){
        // Codes not listed leave the weather unchanged, and 3200 resets it to -1, the value a new
        // item starts with.
        switch (code) {
            case 0:
            case 23:
            case 24:
                setWeather(2);
                break;
            case 1:
            case 2:
            case 3:
            case 45:
            case 47:
                setWeather(7);
                break;
            case 4:
            case 37:
            case 38:
            case 39:
                setWeather(8);
                break;
            case 5:
            case 6:
                setWeather(10);
                break;
            case 7:
            case 10:
            case 41:
            case 43:
            case 46:
                setWeather(16);
                break;
            case 8:
            case 14:
                setWeather(12);
                break;
            case 9:
                setWeather(13);
                break;
            case 11:
            case 12:
                setWeather(18);
                break;
            case 13:
            case 15:
            case 16:
                setWeather(5);
                break;
            case 17:
            case 18:
                setWeather(21);
                break;
            case 19:
                setWeather(19);
                break;
            case 20:
            case 21:
            case 22:
                setWeather(20);
                break;
            case 25:
                setWeather(4);
                break;
            case 26:
            case 27:
            case 28:
            case 44:
                setWeather(17);
                break;
            case 29:
                setWeather(15);
                break;
            case 30:
                setWeather(9);
                break;
            case 31:
            case 33:
                setWeather(1);
                break;
            case 32:
                setWeather(0);
                break;
            case 34:
                setWeather(6);
                break;
            case 35:
                setWeather(22);
                break;
            case 36:
                setWeather(3);
                break;
            case 40:
                setWeather(14);
                break;
            case 42:
                setWeather(11);
                break;
            case 3200:
                setWeather(-1);
                break;
        }
    }

    @Override
    public String toString() {
        // Returns the title, which may be null.
        return getTitle();
    }

}
