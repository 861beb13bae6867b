/*
 * Reads and writes string, long, int and boolean values in the private SharedPreferences file
 * "dTPlayer", with a process-wide in-memory map in front of the string, long and boolean reads.
 * The put methods write both the map and the file, so later cached reads see the new value without
 * touching storage. The read methods go to the file and are what the cached getters fall back to
 * on a miss. Every write ends in applyOrCommit, and a stored value of the wrong type is removed on
 * read and the caller's default returned.
 */
package com.valreVel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

public final class Prefs {

    /**
     * Shared by all typed getters and setters and keyed only by preference key, so an entry holds
     * whatever boxed type was last put or read for that key; in the code here only putString with
     * a null value removes an entry.
     */
    public static final ConcurrentHashMap<String, Object> cache = 
            new ConcurrentHashMap<String, Object>();
    
    /**
     * Looks up Editor.apply by reflection and calls it; any exception, such as the method not
     * existing or failing when invoked, falls back to the synchronous commit, whose boolean result
     * is ignored.
     */
    public static void applyOrCommit(SharedPreferences.Editor editor) {
        try {
            Method saveMethod = SharedPreferences.Editor.class.getMethod("apply");
            saveMethod.invoke(editor);
        } catch (Exception e) {
            editor.commit();
        }
    }
    
    /**
     * On a miss the value is read from storage and stored in the map; a null result (null default
     * with the key absent) is not stored, so the next call reads storage again.
     */
    public static String getCachedString(Context context, String key, String defValue) {
        String retval;
        if (cache.containsKey(key)) {
            retval = (String) cache.get(key);
        } else {
            retval = readString(context, key, defValue);
            if (retval != null) { // ConcurrentHashMap does not allow null values
                cache.put(key, retval);
            }
        }
        return retval;
    }

    /**
     * Returns defValue when the key is missing, when the stored value is not a string (that entry
     * is then deleted from storage), or on any other failure, which is logged.
     */
    public static String readString(Context context, String key, String defValue) {
        SharedPreferences settings = context.getSharedPreferences("dTPlayer", Context.MODE_PRIVATE);
        String retval = defValue;
        try {
            retval = settings.getString(key, defValue);
        } catch (ClassCastException ce) {
            SharedPreferences.Editor editor = settings.edit();
            editor.remove(key);
            applyOrCommit(editor);
        } catch (Exception e) {
            Log.e("PrefUtils", "failed to get pref: " + key, e);
        }
        return retval;
    }

    /**
     * A null value deletes the key from both storage and the map instead of storing it, so
     * getCachedString cannot keep returning the old value.
     */
    public static void putString(Context context, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences("dTPlayer", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (value != null) {
            editor.putString(key, value);
            cache.put(key, value);
        } else {
            editor.remove(key);
            cache.remove(key);
        }
        applyOrCommit(editor);
    }

    /**
     * Unlike getCachedString, the result is always cached, including the default when the key is
     * absent, so changes made to the file without putLong are not seen afterwards.
     */
    public static long getCachedLong(Context context, String key, long defValue) {
        long retval;
        if (cache.containsKey(key)) {
            retval = (Long) cache.get(key);
        } else {
            retval = readLong(context, key, defValue);
            cache.put(key, retval);
        }
        return retval;
    }

    public static long readLong(Context context, String key, long defValue) {
        SharedPreferences settings = context.getSharedPreferences("dTPlayer", Context.MODE_PRIVATE);
        long retval = defValue;
        try {
            retval = settings.getLong(key, defValue);
        } catch (ClassCastException ce) {
            SharedPreferences.Editor editor = settings.edit();
            editor.remove(key);
            applyOrCommit(editor);
        } catch (Exception e) {
            Log.e("PrefUtils", "failed to get pref: " + key, e);
        }
        return retval;
        
    }

    /**
     * The map is updated before the write is persisted, so cached reads see the new value at once.
     */
    public static void putLong(Context context, String key, long value) {
        SharedPreferences settings = context.getSharedPreferences("dTPlayer", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        cache.put(key, value);
        applyOrCommit(editor);
    }

    /**
     * The map is not consulted here, although putInt still fills it.
     */
    public static int readInt(Context context, String key, int defValue) {
        SharedPreferences settings = context.getSharedPreferences("dTPlayer", Context.MODE_PRIVATE);
        int retval = defValue;
        try {
            retval = settings.getInt(key, defValue);
        } catch (ClassCastException ce) {
            SharedPreferences.Editor editor = settings.edit();
            editor.remove(key);
            applyOrCommit(editor);
        } catch (Exception e) {
            Log.e("PrefUtils", "failed to get pref: " + key, e);
        }
        return retval;
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences settings = context.getSharedPreferences("dTPlayer", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        cache.put(key, value);
        applyOrCommit(editor);
    }

    /**
     * Same rule as getCachedLong: on a miss even the default is cached.
     */
    public static boolean getCachedBoolean(Context context, String key, boolean defValue) {
        boolean retval;
        if (cache.containsKey(key)) {
            retval = (Boolean) cache.get(key);
        } else {
            retval = readBoolean(context, key, defValue);
            cache.put(key, retval);
        }
        return retval;
    }

    public static boolean readBoolean(Context context, String key, boolean defValue) {
        SharedPreferences settings = context.getSharedPreferences("dTPlayer", Context.MODE_PRIVATE);
        boolean retval = defValue;
        try {
            retval = settings.getBoolean(key, defValue);
        } catch (ClassCastException ce) {
            SharedPreferences.Editor editor = settings.edit();
            editor.remove(key);
            applyOrCommit(editor);
        } catch (Exception e) {
            Log.e("PrefUtils", "failed to get pref: " + key, e);
        }
        return retval;
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences settings = context.getSharedPreferences("dTPlayer", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        cache.put(key, value);
        applyOrCommit(editor);
    }

}
