/*
 * Turns snooze lengths into alarm clock fields and measures how long remains until an alarm fires,
 * as raw milliseconds, whole minutes, hours or an "mm:ss" countdown. getMillisUntilAlarm is the
 * single source: an alarm with a negative mSnoozeStartTime is timed from its hour, minute and
 * second on today's date, and any other alarm from mSnoozeStartTime plus mSnoozeDuration.
 * snoozeWithOptions with resetTime puts an alarm into the first mode, and the mNapStartTime it
 * records feeds the next-day rule. The formatting and unit methods all derive their value from
 * getMillisUntilAlarm.
 */
package com.valreVel.alarmClock;

import java.util.Calendar;

public class AlarmTimeUtils {

    /**
     * Scratch values shared by every method and overwritten on each call; no result depends on
     * what an earlier call left in them.
     */
    private static Calendar calendar;
    private static double targetTime, currentTime, millisRemaining;
    private static float snoozeMinutes;
    private static int minutesRemaining, secondsRemaining;
    private static String minuteText, secondText;

    public static void snooze(AlarmConfig config, float snooze) {
        snoozeWithOptions(config, snooze, false, true);
    }

    public static void snoozeWithOptions(AlarmConfig config, float snooze, boolean roundToMinute, boolean resetTime) {

        calendar = Calendar.getInstance();
        // snooze is in hours: 0.125 becomes 7.5 minutes.
        snoozeMinutes = snooze * 60;

        // With rounding, 7.5 minutes adds 8 minutes; without it, 7 minutes are added and then
        // round(0.5 * 60) = 30 seconds.
        if (roundToMinute) {
            calendar.add(Calendar.MINUTE, Math.round(snoozeMinutes));
        } else {
            calendar.add(Calendar.MINUTE, (int) Math.floor(snoozeMinutes));
            calendar.add(Calendar.SECOND, Math.round(snoozeMinutes % 1.0f * 60.0f));
        }

        // -1 in both fields makes getMillisUntilAlarm time the alarm from the clock fields set
        // below.
        if (resetTime) {
            config.mSnoozeDuration = -1;
            config.mSnoozeStartTime = -1;
        }

        config.mHour = calendar.get(Calendar.HOUR_OF_DAY);
        config.mMin = calendar.get(Calendar.MINUTE);
        config.mSec = calendar.get(Calendar.SECOND);
        // Records when the snooze was set, which getMillisUntilAlarm uses to move a time already
        // passed today onto tomorrow.
        config.mNapStartTime = System.currentTimeMillis();
    }

    public static double getMillisUntilAlarm(AlarmConfig alarm) {

        currentTime = Calendar.getInstance().getTimeInMillis();

        if (alarm.mSnoozeStartTime < 0) {
            calendar = Calendar.getInstance();

            calendar.set(Calendar.HOUR_OF_DAY, alarm.mHour);
            calendar.set(Calendar.MINUTE, alarm.mMin);
            calendar.set(Calendar.SECOND, alarm.mSec);

            /* reuse the current millisecond so the difference is in whole seconds */
            calendar.set(Calendar.MILLISECOND, (int)(currentTime % 1000.0));

            targetTime = calendar.getTimeInMillis();
        } else {
            targetTime = alarm.mSnoozeStartTime + alarm.mSnoozeDuration;
        }

        /* a nap started within the last hour whose time already passed today is moved to tomorrow,
           but only used if it is then less than an hour away */
        if (targetTime < currentTime && alarm.mSnoozeStartTime < 0 && System.currentTimeMillis() - alarm.mNapStartTime < 3600000) {
            // mSnoozeStartTime < 0 guarantees calendar was set earlier in this same call. Example:
            // snoozing at 23:59:30 for one minute gives 00:00:30, which today lies in the past;
            // one day later it is a minute away, under an hour, so it is used.
            calendar.add(Calendar.DAY_OF_YEAR, 1);

            if ((calendar.getTimeInMillis() - System.currentTimeMillis() < 3600000)) {
                targetTime = calendar.getTimeInMillis();
            }
        }

        // Negative once the target has passed and the next-day rule did not apply.
        return targetTime - currentTime;
    }

    public static String getTimeUntilAlarmText(AlarmConfig alarmConfig) {
        return formatTimeUntilAlarm(alarmConfig, false);
    }

    public static String formatTimeUntilAlarm(AlarmConfig alarmConfig, boolean clampToZero) {

        // clampToZero turns a past alarm into "00:00" instead of a negative countdown.
        if (clampToZero ) {
            millisRemaining = Math.max(0.0, getMillisUntilAlarm(alarmConfig));
        }
        else {
            millisRemaining = getMillisUntilAlarm(alarmConfig);
        }

        if (millisRemaining > 3600000) { // more than an hour is shown as zero
            millisRemaining = 0.0;
        }

        // 125000 ms gives "02:05", and -125000 ms gives "-02:05". Anything above an hour shows
        // "00:00".
        minutesRemaining = (int)((Math.abs(millisRemaining) / 1000.0) / 60);
        secondsRemaining = (int)((Math.abs(millisRemaining) / 1000.0) % 60);
        minuteText = (minutesRemaining < 10) ? "0" + minutesRemaining : String.valueOf(minutesRemaining);
        secondText = (secondsRemaining < 10) ? "0" + secondsRemaining : String.valueOf(secondsRemaining);

        // The sign appears only from -1000 ms down, so -500 ms shows "00:00" rather than "-00:00".
        return (millisRemaining <= -1000 ? "-" : "") + minuteText + ":" + secondText;
    }

    public static int getMinutesUntilAlarm(AlarmConfig alarmConfig) {
        millisRemaining = getMillisUntilAlarm(alarmConfig);
        // The int cast truncates toward zero: 90000 ms gives 1 and -90000 ms gives -1.
        return (int)((millisRemaining / 1000.0) / 60);
    }

    public static float getHoursUntilAlarm(AlarmConfig alarmConfig) {
        millisRemaining = getMillisUntilAlarm(alarmConfig);
        // 5400000 ms gives 1.5 hours.
        return (float)(millisRemaining / 3600000.0);
    }
}
