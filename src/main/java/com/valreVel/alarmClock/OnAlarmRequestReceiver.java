/*
 * Reacts to any broadcast by looking up the next enabled alarm in AlarmStore and passing it
 * straight to AlarmStore.broadcastAlarmSet, without checking the intent.
 */
package com.valreVel.alarmClock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnAlarmRequestReceiver extends BroadcastReceiver {
    private static final String TAG = OnAlarmRequestReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmStore.broadcastAlarmSet(context, AlarmStore.getNextEnabledAlarm(context));
    }
}
