package com.valreVel.alarmClock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

/**
 * Received when the system ringer mode has changed. A change that was not
 * made by {@link QuietModeReceiver} is saved as the ringer mode to restore.
 */
public class RingerModeChangedReceiver extends BroadcastReceiver {

    /**
     * A change more than 3333 ms from the last QuietModeReceiver change, in either direction,
     * counts as external. lastQuietModeTime starts at 0, so every change is external until quiet
     * mode runs in this process.
     */
    private boolean isExternalChange() {

        double timeFromLastChange =
                System.currentTimeMillis() - QuietModeReceiver.lastQuietModeTime;
        boolean wasNotValreVel = Math.abs(timeFromLastChange) > 3333;
        return wasNotValreVel;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("RingerModeChangedReceiver", " Changed ringer mode. Cause external: " + isExternalChange() + ".");
        if (isExternalChange()) {
            Log.d("RingerModeChangedReceiver", " * was external so we need to set it in");
            // Normal mode is assumed when the extra is missing.
            int externalMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL);
            QuietModeReceiver.saveRingerMode(context, externalMode);
        }
    }
}
