/*
 * Posts and removes the app's alarm notifications, all in the "Alarms" channel, which alarmChannel
 * creates on Android 8 and later before each build. One "alarm set" notification lives under tag
 * "AlarmSetNotification" with id 0, so showing it again replaces the previous one, and a negative
 * alarm id removes it instead. Ringing or snoozed alarms each get their own notification under tag
 * "AlarmRingingNotification", keyed by the alarm id cast to int. Both kinds are ongoing and not
 * auto-cancelled, so each is removed only by a cancel call with the same tag and id pair it was
 * posted with.
 */
package com.valreVel.alarmClock;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class AlarmNotifications {
    // From Android 8 a notification shows only in a channel.
    private static String alarmChannel(Context context) {
        // Channels exist only from API 26, and creating one with an id that already exists does
        // not add a second, so repeating this before every build keeps a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationMgr.createNotificationChannel(new NotificationChannel("Alarms",
                    context.getString(R.string.notif_channel_alarms), NotificationManager.IMPORTANCE_HIGH));
        }
        return "Alarms";
    }

    public static void cancelAlarmSetNotification(Context context) {

        NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationMgr.cancel("AlarmSetNotification", 0);
    }

    public static void showAlarmSetNotification(Context context, long alarmId) {

        Intent openIntent;
        PendingIntent pendingIntent;

        // A negative id means there is no alarm to announce, so the else branch clears any set
        // notification still shown.
        if (alarmId >= 0) {
            AlarmConfig alarm = AlarmStore.getAlarmById(context, alarmId);

            openIntent = new Intent(context, AlarmListActivity.class);
            // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TOP
            // reuses an existing list activity by clearing whatever sits above it.
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with request code 0, so a tap
            // always uses this fresh intent.
            pendingIntent = PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            String formattedTime = AlarmConfigUtils.formatAlarmTime(context, alarm, true);
            String title = context.getString(R.string.notif_alarm_set, formattedTime);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, alarmChannel(context));
            // Ongoing and not auto-cancelled: the user cannot swipe it away and tapping leaves it
            // shown, so only cancelAlarmSetNotification removes it.
            mBuilder
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.stat_notify_alarm)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentTitle(title)
                    .setContentText(context.getString(R.string.notif_alarm_set_summary))
                    .setContentIntent(pendingIntent);

            NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationMgr.notify("AlarmSetNotification", 0, mBuilder.build());
        }
        else {
            cancelAlarmSetNotification(context);
        }
    }


    public static void showAlarmRingingNotification(Context context, long alarmId, int alarmState) {

        AlarmConfig alarm = AlarmStore.getAlarmById(context, alarmId);
        PendingIntent pendingIntent;

        /* tapping the notification dismisses the alarm through the player service */

        Intent dismissIntent = new Intent(context, RingtonePlayerService.class);
        dismissIntent.setAction("com.valreVel.alarm.dismiss");
        dismissIntent.putExtra("AlarmId", alarm.mId);
        // Extras do not make PendingIntents distinct, so the alarm id is also the request code;
        // with a shared code, two ringing alarms would share one PendingIntent and dismiss the
        // same alarm.
        pendingIntent = PendingIntent.getService(context, (int)alarm.mId, dismissIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, alarmChannel(context));
        // The title reads "snoozed" only for state 1; every other state shows the ringing text.
        mBuilder
                .setAutoCancel(false)
                .setOngoing(true)
                .setSmallIcon(R.drawable.stat_notify_alarm)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentTitle(context.getString(alarmState == 1 ? R.string.notif_alarm_snoozed : R.string.notif_alarm_ringing))
                .setContentText(context.getString(R.string.notif_alarm_ringing_summary))
                .setContentIntent(pendingIntent);

        NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is cast to int here and in cancelAlarmRingingNotification alike, so the tag and
        // id pair matches even for ids outside int range.
        notificationMgr.notify("AlarmRingingNotification", (int)alarmId, mBuilder.build());
    }

    public static void cancelAlarmRingingNotification(Context context, long alarmId) {

        NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationMgr.cancel("AlarmRingingNotification", (int)alarmId);
    }
}
