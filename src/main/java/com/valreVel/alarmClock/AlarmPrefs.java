/*
 * Reads and writes the alarm clock's user settings as typed values in the app's default
 * SharedPreferences, with one key constant per setting. Each public getter and setter goes through
 * a generic get*Pref or put*Pref helper, which fetches the default preferences for the given
 * context on every call. Writes commit synchronously and return whether the commit succeeded. The
 * default ringtone is kept under three keys (type, uri, name). When the uri or name key is absent,
 * the getters fall back to system values from AlarmUtils.
 */
package com.valreVel.alarmClock;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

public class AlarmPrefs {

    private static final String keyFirstRun = "keyFirstRun";
    private static final String keyShowNotification = "keyShowNotification";
    private static final String keyDefaultRingtoneName = "keyDefaultRingtoneName";
    private static final String keyDefaultRingtoneUri = "keyDefaultRingtoneUri";
    private static final String keyDefaultRingtoneType = "keyDefaultRingtoneType";
    private static final String keyClockTheme = "keyClockTheme";
    private static final String keyKeepScreenOn = "keyKeepScreenOn";
    private static final String keyVibrate = "keyVibrate";
    private static final String keyDefaultSnoozeDuration = "keyDefaultSnoozeDuration";
    private static final String keyFadeInDuration = "keyFadeInDuration";
    private static final String keyRingtoneVolume = "keyRingtoneVolume";
    /**
     * Volume returned by readRingtoneVolume when nothing has been stored under keyRingtoneVolume.
     */
    private static final float defaultRingtoneVolume = 0.8f;

    public static boolean isFirstRun(Context context) {
        // Reports true until some value has been stored under keyFirstRun.
        return getBooleanPref(context, keyFirstRun, true);
    }

    public static boolean setFirstRun(Context context, boolean val) {
        return putBooleanPref(context, keyFirstRun, val);
    }

    public static boolean isNotificationShown(Context context) {
        // The notification counts as shown until false is stored.
        return getBooleanPref(context, keyShowNotification, true);
    }
    public static boolean setNotificationShown(Context context, boolean val) {
        return putBooleanPref(context, keyShowNotification, val);
    }

    /**
     * Removing all three keys makes getRingtoneType return RINGTONE_SYSTEM_SOUNDS, and makes
     * getRingtoneUri and getRingtoneName fall back to AlarmUtils. Each removal commits on its own,
     * and a key that is absent is skipped.
     */
    public static void clearRingtone(Context context) {
        removeKey(context, keyDefaultRingtoneType);
        removeKey(context, keyDefaultRingtoneName);
        removeKey(context, keyDefaultRingtoneUri);
    }

    public static int getRingtoneType(Context context) {
        // With no stored type, the ringtone counts as a system sound, which is also what lets
        // getRingtoneUri fall back to the system default.
        return getIntPref(context, keyDefaultRingtoneType, AlarmConfig.RINGTONE_SYSTEM_SOUNDS);
    }

    private static boolean setRingtoneType(Context context, int type) {
        return putIntPref(context, keyDefaultRingtoneType, type);
    }

    /**
     * A stored uri wins whenever its key exists. Without one, the result depends on the type. With
     * the system-sounds type, it is the AlarmUtils default uri as a string, or null if that is
     * null. With any other type it is null.
     */
    public static String getRingtoneUri(Context context) {
        String uri = null;

        if( hasKey(context,keyDefaultRingtoneUri)) {
            uri = getStringPref(context, keyDefaultRingtoneUri, null);
        } else if (getRingtoneType(context) == AlarmConfig.RINGTONE_SYSTEM_SOUNDS) {
            Uri tmp = AlarmUtils.getDefaultRingtoneUri(context);
            if(tmp != null) uri = tmp.toString();
        }

        return uri;
    }

    private static boolean setRingtoneUri(Context context, String uri) {
        return putStringPref(context, keyDefaultRingtoneUri, uri);
    }

    public static String getRingtoneName(Context context) {
        // Uses the stored name when its key exists; otherwise the current alarm ringtone name from
        // AlarmUtils.
        return hasKey(context,keyDefaultRingtoneName)? getStringPref(context, keyDefaultRingtoneName, null) : AlarmUtils.getAlarmRingtoneName(context);
    }

    private static boolean setRingtoneName(Context context, String name) {
        return putStringPref(context, keyDefaultRingtoneName, name);
    }

    public static boolean setRingtone(Context context, int ringtoneType, String uri, String name) {
        // Writes uri, then name, then type, each with its own commit. Because && short-circuits, a
        // failed commit stops the later writes and returns false, while the keys already written
        // stay changed.
        return setRingtoneUri(context, uri) && setRingtoneName(context, name) && setRingtoneType(context, ringtoneType);
    }

    public static int getClockTheme(Context context) {
        // Theme 0 is used when none has been stored.
        return getIntPref(context, keyClockTheme, 0);
    }

    public static boolean setClockTheme(Context context, int theme) {
        return putIntPref(context, keyClockTheme, theme);
    }

    public static boolean isKeepScreenOn(Context context) {
        // The screen is not kept on unless true has been stored.
        return getBooleanPref(context, keyKeepScreenOn, false);
    }

    public static boolean setKeepScreenOn(Context context, boolean val) {
        return putBooleanPref(context, keyKeepScreenOn, val);
    }

    public static boolean isVibrateEnabled(Context context) {
        // Vibration is off unless true has been stored.
        return getBooleanPref(context, keyVibrate, false);
    }

    public static boolean setVibrate(Context context, boolean val) {
        return putBooleanPref(context, keyVibrate, val);
    }

    public static long getSnoozeDuration(Context context) {
        // The default is 5*60*1000 = 300000 ms, which is five minutes.
        return getLongPref(context, keyDefaultSnoozeDuration, 5*60*1000);
    }

    public static boolean setSnoozeDuration(Context context, long duration) {
        return putLongPref(context, keyDefaultSnoozeDuration, duration);
    }

    public static long getFadeInDuration(Context context) {
        // The default is 10000 ms, which is ten seconds.
        return getLongPref(context, keyFadeInDuration, 10000);
    }

    public static boolean setFadeInDuration(Context context, long duration) {
        return putLongPref(context, keyFadeInDuration, duration);
    }

    public static boolean setRingtoneVolume(Context context, float volume) {
        return putFloatPref(context, keyRingtoneVolume, volume);
    }

    public static float getRingtoneVolume(Context context) {
        return readRingtoneVolume(context,null);
    }

    /**
     * Returns the stored float, or 0.8 when no volume has been stored yet.
     */
    public static float readRingtoneVolume(Context context, AlarmConfig config) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        float defaultVolume = defaultRingtoneVolume;
        float volume = prefs.getFloat(keyRingtoneVolume, defaultVolume);
        return volume;
    }


    public static boolean hasKey(Context context, String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.contains(key);
    }

    public static void removeKey(Context context, String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Only commits when the key is present, so removing an absent key writes nothing.
        if (preferences.contains(key))
            preferences.edit().remove(key).commit();
    }

    /**
     * The get*Pref helpers read the current stored value on each call, so a change committed by
     * any put*Pref is seen right away.
     */
    public static boolean getBooleanPref(Context context, String key, boolean defValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean val =  preferences.getBoolean(key, defValue);
        return val;
    }

    public static long getLongPref(Context context, String key, long defValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        long val =  preferences.getLong(key, defValue);
        return val;
    }

    public static int getIntPref(Context context, String key, int defValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int val =  preferences.getInt(key, defValue);
        return val;
    }

    public static String getStringPref(Context context, String key, String defValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String val =  preferences.getString(key, defValue);
        return val;
    }

    public static boolean putBooleanPref(Context context, String key, boolean val) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean(key, val);
        // commit() writes synchronously and returns false if the write fails; the public setters
        // pass that result on.
        return edit.commit();
    }

    public static boolean putStringPref(Context context, String key, String val) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString(key, val);
        return edit.commit();
    }

    public static boolean putLongPref(Context context, String key, long val) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putLong(key,val);
        return edit.commit();
    }

    public static boolean putIntPref(Context context, String key, int val) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putInt(key,val);
        return edit.commit();
    }

    public static boolean putFloatPref(Context context, String key, float val) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putFloat(key, val);
        return edit.commit();
    }
}
