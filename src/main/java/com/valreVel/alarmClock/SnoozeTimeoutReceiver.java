/*
 * Rings a snoozed alarm again when its snooze time ends: it wakes the screen for 30 seconds, opens
 * the ringing screen and shows the ringing notification.
 */
package com.valreVel.alarmClock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valreVel.util.WakeScreenHelper;

// Fires when a snooze period ends and rings the alarm again.
public class SnoozeTimeoutReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        long alarmId = intent.getLongExtra(AlarmStore.ALARM_ID_KEY, -1L);
        if(alarmId != -1L && AlarmStore.getAlarmById(context, alarmId) != null) {

            WakeScreenHelper.wakeScreen(context, true, 30000L);

            RingingScreenActivity.startRinging(context, alarmId);

            AlarmNotifications.showAlarmRingingNotification(context, alarmId, 2);
        }
        // Runs even when the id is missing or the alarm is gone, so later snoozes stay scheduled.
        AlarmStore.scheduleNextSnooze(context);
    }
}
