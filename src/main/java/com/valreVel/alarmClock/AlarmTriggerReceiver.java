package com.valreVel.alarmClock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import com.valreVel.util.WakeScreenHelper;

/**
 * OnAlarmTriggerReceiver is responsible for dispatching alarm triggers to other
 * responsible parts of the application. This includes scheduling the next
 * occurrence of the alarm, launching {@link RingingScreenActivity}, and
 * displaying a notification in the notification bar.
 */
public class AlarmTriggerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 marks a broadcast without an alarm id; ringing is skipped but the next alarm is still
        // scheduled below.
        long alarmId = intent.getLongExtra(AlarmStore.ALARM_ID_KEY, -1);
        if (alarmId != -1) {
            final AlarmConfig cfg = AlarmStore.getAlarmById(context, alarmId);
            if (cfg == null) {
                Log.d("AlarmTriggerReceiver", "alarm config " + alarmId + " does not exist - QA report this");
                return;
            } else {

                // If non-repeating alarm, turn off.
                if (!AlarmConfigUtils.hasWeekdays(cfg)) {
                    // Saved as disabled before scheduleNextAlarm runs, so a one-shot alarm is not
                    // chosen again.
                    cfg.mEnabled = false;
                    AlarmStore.saveAlarm(context, cfg);
                }

                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // The saved ringer mode is restored only when this alarm uses quiet mode and the
                // phone is currently silent.
                if (cfg.mQuiet && audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    QuietModeReceiver.revertRingerMode(context);
                }

                // Launch RingingScreenActivity.
                WakeScreenHelper.wakeScreen(context, true, 30000L); // Timeout 30 secs
                RingingScreenActivity.startRinging(context, alarmId);

                AlarmNotifications.showAlarmRingingNotification(context, alarmId, 0);
            }
        }

        // Reached when the id is -1 or after ringing starts; an unknown id returns early and skips
        // this.
        AlarmStore.scheduleNextAlarm(context, true);
    }

}
