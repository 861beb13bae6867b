/*
 * Silences the ringer for an alarm and restores it later. enableQuietMode stores the current
 * ringer mode under "LastRingerMode" in default shared preferences, then sets silent mode;
 * revertRingerMode sets the stored mode back. Both stamp lastQuietModeTime just before changing
 * the mode, which lets RingerModeChangedReceiver tell its own changes from the user's.
 */
package com.valreVel.alarmClock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.util.Log;

public class QuietModeReceiver extends BroadcastReceiver {

    /**
     * Wall-clock milliseconds of the last mode change made here, 0 until the first one; shared as
     * static state within this process.
     */
    public static double lastQuietModeTime = 0; //ms

    /**
     * Falls back to the current ringer mode when nothing has been saved, so reverting with no
     * saved value leaves the mode unchanged.
     */
    public static int getLastRingerMode(Context context) {
        int currentRingerMode =
                ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("LastRingerMode", currentRingerMode);
    }

    public static boolean saveCurrentRingerMode(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int audioRingerMode = audioManager.getRingerMode();
        return saveRingerMode(context, audioRingerMode);
    }

    public static boolean saveRingerMode(Context context, int ringerMode) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putInt("LastRingerMode", ringerMode).commit();
    }

    public static int revertRingerMode(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Log.d("QuietModeReceiver", " Reverting ringer mode.");
        QuietModeReceiver.lastQuietModeTime = System.currentTimeMillis();
        audioManager.setRingerMode(getLastRingerMode(context));
        return audioManager.getRingerMode();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("QuietModeReceiver", "Receiver called " + intent.getAction());

        long alarmId = intent.getLongExtra(AlarmStore.ALARM_ID_KEY, -1);
        enableQuietMode(context, alarmId);
    }

    public static void enableQuietMode(Context context, long alarmId) {
        AlarmConfig cfg = AlarmStore.getAlarmById(context, alarmId);

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        saveRingerMode(context, audioManager.getRingerMode());
        AlarmStore.saveAlarm(context, cfg);

        QuietModeReceiver.lastQuietModeTime = System.currentTimeMillis();
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

        Log.d("QuietModeReceiver", " Enabling quiet mode. Previous ringer mode: " + getLastRingerMode(context));
    }

}
