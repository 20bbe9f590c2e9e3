/*
 * Typed access to app preferences, mostly through PrefUtils with literal or string-resource keys,
 * where each getter supplies its own default. Instance methods use the Context kept by the shared
 * instance from get. The static SECURITY class needs a Context on every call. setDiaryPresent also
 * updates the database, and the font methods keep a chosen and a temporary font under separate key
 * sets.
 */
package com.mivavan.diary.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mivavan.diary.R;

import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.model.Font;
import com.mivavan.diary.core.util.AppUtil;
import com.mivavan.util.PrefUtils;

import java.util.HashSet;
import java.util.Set;

public class Config {

    /**
     * Key shared by getGCMId and setGCMId; the getter falls back to an empty string.
     */
    final String PROPERTY_REG_ID = "registration_id";
    /**
     * Created by the first get call and reused after that.
     */
    private static Config instance;
    private final Context mContext;

    /**
     * Public, so an instance made here is separate from the one get returns, though it uses the
     * same preference keys.
     */
    public Config(Context context) {
        mContext = context;
    }


    /**
     * The Context passed on the first call is kept; Contexts passed later are ignored.
     */
    public static Config get(Context context) {
        if (instance == null) {
            instance = new Config(context);
        }

        return instance;
    }

    public String getGCMId() {
        return PrefUtils.getString(mContext, PROPERTY_REG_ID, "");
    }

    public void setGCMId(String regId) {
        PrefUtils.setString(mContext, PROPERTY_REG_ID, regId);
    }


    /**
     * -1 means no diary has been stored.
     */
    public long getDiaryPresent() {
        return PrefUtils.getLong(mContext, "diary_present", -1);
    }
    /**
     * The preference is written first, then DbHelper.updateDiaryRecent records the same id in the
     * database.
     */
    public void setDiaryPresent(long id) {
        PrefUtils.setLong(mContext, "diary_present", id);
        DbHelper.getInstance(mContext).updateDiaryRecent(id);
    }

    public boolean isUseFontTheme() {
        return PrefUtils.getBoolean(mContext, "KEY_USE_FONT_OF_THEME", true);
    }

    public void setUseFontTheme(boolean b) {
        PrefUtils.setBoolean(mContext, "KEY_USE_FONT_OF_THEME", b);
    }


    /**
     * Looks the key up by resource id through a PrefUtils overload; defaults to true.
     */
    public boolean getUseCameraDefault() {
        return PrefUtils.getBoolean(mContext, R.string.key_use_camera_system, true);
    }


    public void setPathCache(String path) {
        PrefUtils.setString(mContext, "path_cache", path);
    }

    public String getPathCache() {
        return PrefUtils.getString(mContext, "path_cache", "");
    }

    public void setAccountId(String accountId) {
        PrefUtils.setString(mContext, "account_id", accountId);
    }

    /**
     * Defaults to null rather than "", like getToken; isLogin treats both as empty.
     */
    public String getAccountId() {
        return PrefUtils.getString(mContext, "account_id", null);
    }

    public void setToken(String token) {
        PrefUtils.setString(mContext, "token", token);
    }

    public String getToken() {
        return PrefUtils.getString(mContext, "token", null);
    }

    public void setNameAccount(String name) {
        PrefUtils.setString(mContext, "name_account", name);
    }

    public String getNameAccount() {
        return PrefUtils.getString(mContext, "name_account", "");
    }

    /**
     * Writes "has_new_diary"; no getter in this class reads it.
     */
    public void setNewDiary(boolean b) {
        PrefUtils.setBoolean(mContext, "has_new_diary", b);

    }

    public void setPathAvatar(String path) {
        PrefUtils.setString(mContext, "path_avatar", path);
    }

    public void setPathAvatarOnWeb(String path) {
        PrefUtils.setString(mContext, "path_avatar_on_server", path);
    }

    /**
     * Shares "login_with_account" with isLoginWith, which defaults to 0.
     */
    public void setLoginWith(int fb) {
        PrefUtils.setInt(mContext, "login_with_account", fb);

    }

    /**
     * Counts as logged in only when both token and account id are non-empty, so clearing either
     * one logs out.
     */
    public boolean isLogin() {
        return (!TextUtils.isEmpty(getToken()) && !TextUtils.isEmpty(getAccountId()));
    }

    public String getPathAvatarOnWeb() {
        return PrefUtils.getString(mContext, "path_avatar_on_server", "");

    }

    public String getPathAvatar() {
        return PrefUtils.getString(mContext, "path_avatar", "");
    }

    /**
     * font.cache is stored under FONT_URL. The _TEMP keys in setFontTemp are distinct, so writing
     * one font never changes the other.
     */
    public void setFont(Font font) {
        PrefUtils.setInt(mContext, "FONT_TYPE", font.type);
        PrefUtils.setString(mContext, "FONT_NAME", font.name);
        PrefUtils.setString(mContext, "FONT_URL", font.cache);
    }

    public void setFontTemp(Font font) {
        PrefUtils.setInt(mContext, "FONT_TYPE_TEMP", font.type);
        PrefUtils.setString(mContext, "FONT_NAME_TEMP", font.name);
        PrefUtils.setString(mContext, "FONT_URL_TEMP", font.cache);
    }

    /**
     * Reads the _TEMP keys; when they are unset, type is 0 and name and cache are empty strings.
     */
    public Font getFontTemp() {
        Font font = new Font();
        font.type = PrefUtils.getInt(mContext, "FONT_TYPE_TEMP", 0);
        font.name = PrefUtils.getString(mContext, "FONT_NAME_TEMP", "");
        font.cache = PrefUtils.getString(mContext, "FONT_URL_TEMP", "");
        return font;
    }

    public Font getFont() {
        Font font = new Font();
        font.type = PrefUtils.getInt(mContext, "FONT_TYPE", 0);
        font.name = PrefUtils.getString(mContext, "FONT_NAME", "");
        font.cache = PrefUtils.getString(mContext, "FONT_URL", "");
        return font;
    }

    /**
     * The limit is stored as a string under a resource key; the getter defaults to "1".
     */
    public void setDataSizeLimitCache(String size) {
        PrefUtils.setString(mContext, mContext.getString(R.string.key_limit_size_cache), size);

    }

    public String getDataSizeLimitCache() {
        return PrefUtils.getString(mContext, mContext.getString(R.string.key_limit_size_cache), "1");

    }

    public boolean getIsFirstRun() {
        return PrefUtils.getBoolean(mContext, "IS_FIRST_RUN", true);

    }

    public void setIsFirstRun(boolean fr) {
        PrefUtils.setBoolean(mContext, "IS_FIRST_RUN", fr);

    }

    /**
     * Shares "show_hint_swipe" with setShowHint; the default is true, so the hint shows until it
     * is set false.
     */
    public boolean hasShowHind() {
        return PrefUtils.getBoolean(mContext, "show_hint_swipe", true);

    }

    public void setShowHint(boolean b) {
        PrefUtils.setBoolean(mContext, "show_hint_swipe", b);
    }

    public String getAccountLogin() {
        return PrefUtils.getString(mContext, mContext.getString(R.string.key_account_login), "");
    }

    public void setAccountLogin(String account) {
        PrefUtils.setString(mContext, mContext.getString(R.string.key_account_login), account);

    }

    public boolean hasNotifyCreateNewItem() {
        return PrefUtils.getBoolean(mContext, mContext.getString(R.string.key_notification_when_create_item), true);
    }

    public boolean hideInviteMenu() {
        return PrefUtils.getBoolean(mContext, mContext.getString(R.string.key_invite), false);
    }

    /**
     * Stored as a string and parsed on each read; a non-numeric value throws
     * NumberFormatException.
     */
    public int getWeatherTemperatureUnit() {
        String unit = PrefUtils.getString(mContext, mContext.getString(R.string.key_temperature_unit), "0");
        return Integer.parseInt(unit);
    }

    public boolean hasReminder() {
        return PrefUtils.getBoolean(mContext, mContext.getString(R.string.key_reminder), true);

    }

    public String getReminderTime() {
        return PrefUtils.getString(mContext, mContext.getString(R.string.key_reminder_time), "21:00");
    }

    public void setTimeReminder(String time) {
        PrefUtils.setString(mContext, mContext.getString(R.string.key_reminder_time), time);

    }


    /**
     * Reads SharedPreferences directly, not through PrefUtils, to get a string set; when unset,
     * the default holds all seven strings "1" through "7".
     */
    public Set<String> getDayReminder() {
        Set<String> weekDays = new HashSet<String>();
        weekDays.add("2");
        weekDays.add("3");
        weekDays.add("4");
        weekDays.add("5");
        weekDays.add("6");
        weekDays.add("7");
        weekDays.add("1");
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sharedPrefs.getStringSet(mContext.getString(R.string.key_reminder_day), weekDays);
    }

    /**
     * The default is "0" when AppUtil.isCyanogenMod is true and "1" otherwise; a stored value
     * overrides either.
     */
    public String getTransformerStyle() {
        return PrefUtils.getString(mContext, mContext.getString(R.string.key_transformer), AppUtil.isCyanogenMod() ? "0" : "1");
    }

    public boolean isPrePremium() {
        return PrefUtils.getBoolean(mContext, "prepremium", false);
    }

    public void setPrePremium(boolean prePremium) {
        PrefUtils.setBoolean(mContext, "prepremium", prePremium);
    }

    public boolean isShowAdscustomTheme() {
        return PrefUtils.getBoolean(mContext, "key_show_ads_theme", true);
    }

    public void setShowAdscustomTheme(boolean b) {
        PrefUtils.setBoolean(mContext, "key_show_ads_theme", b);

    }

    public int isLoginWith() {
        return PrefUtils.getInt(mContext, "login_with_account", 0);

    }


    /**
     * Static helpers that take a Context on each call, apart from the shared instance. The mode is
     * a string under one resource key: "0", "1" and "2" are tested by the three is-methods below.
     */
    public static class SECURITY {
        public static boolean isPinSecurity(Context c) {
            return "1".equals(getSecurity(c));
        }

        public static boolean isPatternSecurity(Context c) {
            return "2".equals(getSecurity(c));
        }

        /**
         * Also true when no mode has been stored, since getSecurity defaults to "0".
         */
        public static boolean isNoneSecirity(Context c) {
            return "0".equals(getSecurity(c));
        }

        public static void setSecurity(Context c, String value) {
            PrefUtils.setString(c, c.getString(R.string.key_security), value);
        }

        public static String getSecurity(Context c) {
            return PrefUtils.getString(c, c.getString(R.string.key_security), "0");
        }

        /**
         * Returns 3 when no attempt count is stored.
         */
        public static int getPinAttempts(Context c) {
            return PrefUtils.getInt(c, c.getString(R.string.pref_pin_attempts), 3);
        }

        public static void setPIN(Context c,String pin) {
            PrefUtils.setString(c, c.getString(R.string.pref_pin), pin);

        }


        /**
         * Returns a fixed default PIN until setPIN stores one, so isCorrectPIN accepts that
         * default before any PIN is set.
         */
        public static String getPIN(Context c) {
            return PrefUtils.getString(c, c.getString(R.string.pref_pin), "1111");

        }

        /**
         * An exact string comparison, called on pin, so a null pin throws NullPointerException.
         */
        public static boolean isCorrectPIN(Context c,String pin) {
            return pin.equals(getPIN(c));
        }
    }


}
