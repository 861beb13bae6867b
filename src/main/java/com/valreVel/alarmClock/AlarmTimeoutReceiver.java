/*
 * Broadcast receiver whose onReceive accepts any intent and returns without doing anything.
 */
package com.valreVel.alarmClock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmTimeoutReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
