/*
 * Restores alarm scheduling when its broadcast arrives. After boot, the current ringer mode is
 * saved as the one to restore later. If a sunrise alarm exists, its location is looked up and its
 * periodic update rescheduled. The next alarm is then scheduled in every case.
 */
package com.valreVel.alarmClock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Catches broadcasts such as {@link Intent#ACTION_BOOT_COMPLETED} so that the
 * alarm can be rescheduled.
 */

public class OnRescheduleReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("OnRescheduleReceiver", " OnReschedule receive. Action: " + intent.getAction());
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.d("OnRescheduleReceiver", "  * Saved current ringer mode as the default");
            QuietModeReceiver.saveCurrentRingerMode(context);
        }
        if (AlarmStore.hasSunriseAlarm(context)) {
            AlarmStore.lookupLocationForSunrise(context);
            AlarmStore.scheduleSunriseUpdate(context);
        }

        AlarmStore.scheduleNextAlarm(context, true);
    }
}
