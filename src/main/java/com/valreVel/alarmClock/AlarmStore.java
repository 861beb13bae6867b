/*
 * Keeps every alarm as one serialized list in the default shared preferences and drives the system
 * AlarmManager from that list. Each read goes through getAlarms, which deserializes a new list.
 * Each write replaces the whole list through saveAlarms, so a change to a returned AlarmConfig
 * lasts only once it is saved. The scheduling methods pick the earliest alarm from storage:
 * scheduleNextAlarm sets the trigger broadcast and then quiet mode, while snooze methods store the
 * start and duration before scheduleNextSnooze sets the timeout. Every broadcast kind uses request
 * code 0 and a match on action only, so at most one of each kind is pending.
 */
package com.valreVel.alarmClock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.valreVel.serialization.ObjectSerializer;
import com.valreVel.util.SunriseCalculator;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class AlarmStore {

    /**
     * Extra key that carries the alarm id on the trigger, quiet-mode and snooze-timeout intents.
     */
    public static String ALARM_ID_KEY = "AlarmId";

    /*
        INITIALIZE DATABASE FOR VERSION 3
     */

    static boolean needsDatabaseUpgrade(Context context) {
        // With nothing stored the version reads as -1, so a fresh install also counts as needing
        // an upgrade until saveDatabaseVersion writes 3.
        return getStoredDatabaseVersion(context) < getLatestDatabaseVersion(context);
    }

    static int getLatestDatabaseVersion(Context context) {
        return 3;
    }

    static int getStoredDatabaseVersion(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("Database", -1);
    }

    /**
     * Returns commit's result, so false means the version was not written and the upgrade will be
     * reported as needed again.
     */
    static boolean saveDatabaseVersion(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("Database", getLatestDatabaseVersion(context));
        return editor.commit();
    }

    static void upgradeDatabase(Context context, int oldVersion, int newVersion) {
        // Runs only when crossing into version 3: old -1 with new 3 runs it, while old 3 with new
        // 4 skips it.
        if( oldVersion < 3 && newVersion >= 3 ) {
            // Reset the default ringtone if it uses a legacy ringtone type
            int ringtoneType = AlarmPrefs.getRingtoneType(context);
            if( ringtoneType == AlarmConfig.RINGTONE_SONGS || ringtoneType == AlarmConfig.RINGTONE_PLAYLISTS ) {
                AlarmPrefs.clearRingtone(context);
            }

            // Resolve all alarm ringtone settings to reference ringtones
            updateAlarmRingtones(context);
        }
    }

    /**
     * resolveRingtone changes configs in place, so the list is written back only when at least one
     * config was changed.
     */
    static void updateAlarmRingtones( Context context ) {
        ArrayList<AlarmConfig> configs = getAlarms( context );
        int updated = 0;
        for( AlarmConfig config : configs ) {
            if( resolveRingtone( context, config ) ) {
                updated++;
            }
        }
        if( updated > 0 ) {
            saveAlarms( context, configs );
        }
    }

    /**
     * Only configs without a ringtone URI are touched. Returns true whenever it rewrote the
     * config, the fallback case included, so the caller knows to save. A config that already has a
     * URI, or has any other ringtone type, comes back unchanged with false.
     */
    static boolean resolveRingtone( Context context, AlarmConfig config ) {
        if( config.mRingtoneUri == null ) {
            if( config.mRingtoneType == AlarmConfig.RINGTONE_SYSTEM_SOUNDS ) {
                RingtoneManager manager = new RingtoneManager(context);
                manager.setIncludeDrm(false);
                manager.setType(RingtoneManager.TYPE_RINGTONE | RingtoneManager.TYPE_ALARM);
                Cursor list = manager.getCursor();
                // For system sounds the stored id is used as a row position in the ringtone
                // cursor; for example, id 4 looks up the URI and title of the fifth row.
                int position = (int) config.mRingtoneId;
                Uri ringtoneUri = manager.getRingtoneUri(position);
                // Reset before the outcome is known, so both the found path and the fallback path
                // leave -1.
                config.mRingtoneId = -1;
                boolean failed = false;
                if (ringtoneUri != null) {
                    config.mRingtoneUri = ringtoneUri.toString();
                    // If the cursor cannot reach the row, the URI is still kept and the name
                    // becomes empty.
                    config.mRingtoneName = list.moveToPosition(position)
                            ? list.getString(RingtoneManager.TITLE_COLUMN_INDEX) : "";
                }
                else {
                    failed = true;
                }
                // Closed before the fallback runs, so the cursor is released on both paths.
                list.close();
                if( failed ) {
                    // We do not have a ringtone we can use. Fall back to the default ringtone settings.
                    config.mRingtoneType = AlarmPrefs.getRingtoneType(context);
                    config.mRingtoneUri = AlarmPrefs.getRingtoneUri(context);
                    config.mRingtoneName = AlarmPrefs.getRingtoneName(context);
                }

                return true;
            }
            else if( config.mRingtoneType == AlarmConfig.RINGTONE_SONGS || config.mRingtoneType == AlarmConfig.RINGTONE_PLAYLISTS ) {
                // Use default ringtone settings
                config.mRingtoneType = AlarmPrefs.getRingtoneType(context);
                config.mRingtoneUri = AlarmPrefs.getRingtoneUri(context);
                config.mRingtoneName = AlarmPrefs.getRingtoneName(context);

                return true;
            }
        }
        return false;
    }

    /*
        DEFAULT ALARMS
     */

    public static boolean addDefaultAlarms( Context context ) {
        // Both configs start from the same defaults and differ only in id, weekdays and time. Both
        // are stored disabled.
        AlarmConfig config1 = AlarmConfigUtils.createDefaultConfig(context);
        AlarmConfig config2 = AlarmConfigUtils.createDefaultConfig(context);

        config1.mId = System.currentTimeMillis();
        // The +1 keeps the two ids distinct even when both calls read the same millisecond.
        config2.mId = System.currentTimeMillis() + 1;
        config1.mWeekdays = "2,3,4,5,6";
        config2.mWeekdays = "1,7";
        config1.mHour = 8;
        config1.mMin = 0;
        config2.mHour = 10;
        config2.mMin = 0;
        config1.mEnabled = false;
        config2.mEnabled = false;

        // Appended to the alarms already stored, not in place of them.
        ArrayList<AlarmConfig> alarms = getAlarms( context );
        alarms.add( config1 );
        alarms.add( config2 );
        return saveAlarms( context, alarms );
    }

    /*
        ALARM STORAGE
     */

    public static AlarmConfig findAlarmById( ArrayList<AlarmConfig> configs, long id ) {
        // Linear scan: the first match wins if ids repeat, and null means no match.
        for( AlarmConfig config : configs ) {
            if( config.mId == id ) {
                return config;
            }
        }
        return null;
    }

    public static AlarmConfig getAlarmById( Context context, long id ) {
        // Negative ids return null without reading storage, while 0 is still looked up.
        if( id >= 0 ) {
            return findAlarmById( getAlarms( context ), id );
        }
        return null;
    }

    /**
     * Never returns null. A missing key, a null result or a deserialization error all give an
     * empty list, and the error is only printed.
     */
    public static ArrayList<AlarmConfig> getAlarms(Context context) {
        ArrayList<AlarmConfig> alarms = null;
        try {
            String serialized = PreferenceManager.getDefaultSharedPreferences(context).getString("AlarmList", null);
            if (serialized != null) alarms = (ArrayList<AlarmConfig>) ObjectSerializer.deserialize( serialized );
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        if (alarms == null) {
            alarms = new ArrayList<AlarmConfig>();
        }
        return alarms;
    }

    // return -1 on failure
    public static long saveAlarm(Context context, AlarmConfig config) {
        // An id of 0 or less marks a new alarm, which gets the current time in milliseconds as its
        // id.
        if (config.mId <= 0) {
            config.mId = newAlarmId(config);
        }
        ArrayList<AlarmConfig> alarms = getAlarms(context);
        AlarmConfig existingConfig = findAlarmById(alarms, config.mId);
        if (existingConfig != null) {
            // Replacing at the same index keeps the stored order of the list when an existing
            // alarm is edited.
            int index = alarms.indexOf(existingConfig);
            alarms.remove(existingConfig);
            alarms.add(index, config);
        } else {
            alarms.add(config);
        }
        // Returns the id, newly assigned if needed, or -1 when writing the list failed.
        return saveAlarms(context, alarms) ? config.mId : -1;
    }

    /**
     * Returns false for a null list or an IOException during serialization; otherwise true.
     */
    public static boolean saveAlarms(Context context, ArrayList<AlarmConfig> alarms) {
        boolean success = false;
        try {
            if (alarms != null) {
                String serialized = ObjectSerializer.serialize(alarms);
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putString("AlarmList", serialized);
                editor.commit();
                success = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }

    public static boolean deleteAlarmById(Context context, long id) {
        boolean success = false;
        // saveAlarm never stores an id of 0 or less, so such ids are rejected here without reading
        // storage.
        if( id > 0 ) {
            ArrayList<AlarmConfig> alarms = getAlarms(context);
            AlarmConfig alarm = findAlarmById(alarms, id);
            if (alarm != null) {
                alarms.remove(alarm);
                success = saveAlarms(context, alarms);
                // Picks the next remaining alarm. Trigger intents match regardless of id, so when
                // another enabled alarm remains, its trigger replaces one that was set for the
                // deleted alarm.
                scheduleNextAlarm(context, true);

                // Reschedule any snoozed alarms
                scheduleNextSnooze(context);
            }
        }
        return success;
    }

    public static boolean deleteAlarm(Context context, AlarmConfig config) {
        return deleteAlarmById( context, config.mId );
    }

    /**
     * Each alarm's trigger and snooze are cancelled before the empty list is saved. The empty save
     * has to come last because dismissSnooze writes each config back through saveAlarm. Returns
     * how many alarms were removed.
     */
    public static int deleteAllAlarms(Context context) {
        ArrayList<AlarmConfig> alarms = getAlarms(context);
        for (AlarmConfig config : alarms) {
            cancelAlarm(context, config);
            cancelSnooze(context, config);
        }
        saveAlarms(context, new ArrayList<AlarmConfig>());
        return alarms.size();
    }

    /**
     * The config is not consulted; the id is simply the current time in milliseconds.
     */
    private static long newAlarmId(AlarmConfig config) {
        return System.currentTimeMillis();
    }

    /*
        ALARM GETTERS
     */

    public static boolean hasSunriseAlarm( Context context ) {
        // Stops at the first alarm of the sunrise type; getSunriseAlarm below returns that same
        // first match.
        ArrayList<AlarmConfig> configs = getAlarms( context );
        for( AlarmConfig config : configs ) {
            // 2002: sunrise alarm
            if( config.mType == AlarmConfig.TYPE_SUNRISE ) return true;
        }
        return false;
    }

    public static AlarmConfig getSunriseAlarm( Context context ) {
        ArrayList<AlarmConfig> configs = getAlarms( context );
        for( AlarmConfig config : configs ) {
            // 2002: sunrise alarm
            if( config.mType == AlarmConfig.TYPE_SUNRISE ) return config;
        }
        return null;
    }

    /*
        ALARM SETTERS
     */

    public static void broadcastAlarmSet(Context context, AlarmConfig config) {
        // setPackage limits delivery of the broadcast to receivers in this app's package.
        Intent i = new Intent("com.valreVel.alarmClock.alarm.set").setPackage(context.getPackageName());
        if (config != null) {
            i.putExtra("AlarmHour", config.mHour);
            i.putExtra("AlarmMin", config.mMin);
            i.putExtra("AlarmSec", config.mSec);
            i.putExtra("AlarmWeekdays", config.mWeekdays);
        }
        else {
            // A null config means no enabled alarm remains, which receivers learn from this flag
            // instead of the time extras.
            i.putExtra("NoAlarms", true);
        }
        context.sendBroadcast(i);
    }

    /**
     * Returns the alarm that was scheduled, or null when none is enabled. Quiet mode is reverted
     * and rescheduled on both paths.
     */
    public static AlarmConfig scheduleNextAlarm( Context context, boolean bShowNotification ) {
        AlarmConfig next = getNextEnabledAlarm(context);
        if( next != null ) {
            long trigger = AlarmConfigUtils.getNextTriggerMillis( next );
            scheduleAlarm( context, next, trigger );

            if(  bShowNotification && AlarmPrefs.isNotificationShown( context ) ) {
                // Display quick notification
                AlarmNotifications.showAlarmSetNotification( context, next.mId );
            }

            // Send alarm set broadcast
            broadcastAlarmSet( context, next );
        }
        else {
            // With no alarm, the notification call receives id -1 whatever bShowNotification says.
            AlarmNotifications.showAlarmSetNotification( context, -1 );

            broadcastAlarmSet( context, null );
            Log.i(null, "=======================");
            Log.i(null, "=\tNO ALARM SCHEDULED");
            Log.i(null, "=======================");
        }

        // Schedule quiet mode for the next appropriate alarm
        QuietModeReceiver.revertRingerMode(context);
        scheduleQuietMode(context);

        return next;
    }

    /**
     * Quiet mode begins eight hours before the next enabled quiet alarm. For example, an alarm at
     * 07:00 gives 23:00 the evening before. If it is already past 23:00, quiet mode is turned on
     * now instead of being scheduled.
     */
    private static AlarmConfig scheduleQuietMode( Context context ) {
        AlarmConfig next = getNextQuietAlarm(context);
        if( next != null ) {
            long trigger = AlarmConfigUtils.getNextTriggerMillis( next );

            // Schedule quiet mode on 8 hours prior to alarm
            long quietTrigger = trigger - (8 * DateUtils.HOUR_IN_MILLIS);
            if( quietTrigger <= System.currentTimeMillis() ) {
                // If quiet time is before the current time, then we enable it immediately
                cancelQuietMode( context );
                QuietModeReceiver.enableQuietMode(context, next.mId);
            }
            else {
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent i = new Intent("com.valrevel.alarm.quietMode").setPackage(context.getPackageName());
                i.putExtra(ALARM_ID_KEY, next.mId);
                // Extras don't affect PendingIntent matching, so request code 0 with
                // FLAG_CANCEL_CURRENT replaces any earlier quiet-mode broadcast.
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                setAlarmCompat( am, AlarmManager.RTC_WAKEUP, quietTrigger, pi );
                Log.d("AlarmStore", "Quiet mode in " + (quietTrigger - System.currentTimeMillis()) );
            }
        }
        else {
            // With no quiet alarm left, any pending quiet broadcast is dropped.
            cancelQuietMode( context );
        }
        return next;
    }

    private static void cancelQuietMode( Context context ) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // No id extra is needed: intent matching ignores extras, so this finds the broadcast set
        // by scheduleQuietMode.
        Intent i = new Intent("com.valrevel.alarm.quietMode").setPackage(context.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast( context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE );
        am.cancel(pi);
    }

    /**
     * Finds the earliest next trigger among enabled alarms with mQuiet set. On a tie the earlier
     * list entry wins, and null means there is none.
     */
    public static AlarmConfig getNextQuietAlarm(Context context) {
        ArrayList<AlarmConfig> alarms = getAlarms(context);
        AlarmConfig next = null;
        long minTrigger = Long.MAX_VALUE;

        for( AlarmConfig config : alarms ) {
            if (config.mEnabled) {
                if (config.mQuiet) {
                    long nextTrigger = AlarmConfigUtils.getNextTriggerMillis(config);
                    if (nextTrigger < minTrigger) {
                        minTrigger = nextTrigger;
                        next = config;
                    }
                }
            }
        }
        return next;
    }

    public static AlarmConfig getNextEnabledAlarm(Context context) {
        ArrayList<AlarmConfig> alarms = getAlarms(context);
        AlarmConfig next = null;
        long minTrigger = Long.MAX_VALUE;

        for( AlarmConfig config : alarms ) {
            if (config.mEnabled) {
                long nextTrigger = AlarmConfigUtils.getNextTriggerMillis(config);
                // A negative trigger is logged and skipped rather than taken as the earliest.
                if( nextTrigger < 0 ) {
                    Log.i("AlarmStore", " * Found one orphan nap alarm");
                }
                else if (nextTrigger < minTrigger) {
                    minTrigger = nextTrigger;
                    next = config;
                }
            }
        }
        return next;
    }

    /**
     * Milliseconds from now to the next enabled alarm, or -1 when none is enabled. The trigger is
     * computed again here after getNextEnabledAlarm chose the alarm.
     */
    public static long getTimeUntilNextAlarm(Context context) {
        AlarmConfig nextAlarm = getNextEnabledAlarm(context);
        if (nextAlarm != null) {
            long now = System.currentTimeMillis();
            long nextTrigger = AlarmConfigUtils.getNextTriggerMillis(nextAlarm);
            return nextTrigger - now;
        }
        return -1;
    }

    public static void scheduleSunriseUpdate(Context context) {
        scheduleSunriseUpdate(context, (AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Tries the network provider's last fix, then the GPS one; with neither, nothing changes. The
     * sunrise alarm is saved as a side effect, and the method always returns null.
     */
    public static AlarmConfig lookupLocationForSunrise(Context context) {
        LocationManager locManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        Location location = locManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );
        if(location == null) {
            location = locManager.getLastKnownLocation( LocationManager.GPS_PROVIDER );
        }
        if(location != null ) {
            computeSunriseAlarm( context, location );
        }
        return null;
    }

    /**
     * Sets the sunrise alarm's hour and minute to tomorrow's sunrise at the given location, in the
     * default time zone, and saves it. Returns the updated alarm, or null when there is no sunrise
     * alarm or no location.
     */
    public static AlarmConfig computeSunriseAlarm(Context context, Location location) {
        AlarmConfig sunriseAlarm = getSunriseAlarm(context);
        if( sunriseAlarm != null ) {
            if (location != null) {
                SunriseCalculator sunriseCalculator = new SunriseCalculator(location, TimeZone.getDefault().getID());
                Calendar tomorrow = Calendar.getInstance();
                tomorrow.add(Calendar.DAY_OF_YEAR, 1);
                double sunrise = sunriseCalculator.getSunrise(90.8333, tomorrow);
                int hour = SunriseCalculator.getHours(sunrise);
                int minute = SunriseCalculator.getMinutes(sunrise);

                // Store the new time
                sunriseAlarm.mHour = hour;
                sunriseAlarm.mMin = minute;
                // saveAlarm finds the existing entry by id and replaces it in place.
                saveAlarm(context, sunriseAlarm);
            } else {
                sunriseAlarm = null;
            }
        }
        return sunriseAlarm;
    }

    /**
     * Adding a day with Calendar keeps the local time of day, so the update fires at this clock
     * time tomorrow even across a daylight-saving change.
     */
    public static void scheduleSunriseUpdate(Context context, AlarmManager am) {
        PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                new Intent("com.valreVel.sunrise.update").setPackage(context.getPackageName()), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // schedule next update on the next day
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        setAlarmCompat( am, AlarmManager.RTC_WAKEUP, tomorrow.getTime().getTime(), pi );
    }

    /**
     * Logs the target time, then delegates. No cancel is needed first, because the intent from
     * setAlarmTrigger replaces any pending trigger.
     */
    public static void scheduleAlarm(Context context, AlarmConfig config, long millis) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        String date = DateFormat.getInstance().format( new Date(millis) );
        Log.i("AlarmStore", "=================================" );
        Log.i("AlarmStore", "=\tSCHEDULED FOR");
        Log.i("AlarmStore", "=\t" + date );
        Log.i("AlarmStore", "=\t(" + millis + ")" );
        Log.i("AlarmStore", "=================================" );

        setAlarmTrigger(context, am, config, millis);
    }

    public static void setAlarmTrigger(Context context, AlarmManager am, AlarmConfig config, long millis) {
        Intent i = new Intent("com.valreVel.alarm.trigger").setPackage(context.getPackageName());
        i.putExtra(ALARM_ID_KEY, config.mId);
        // Request code 0 and a match on action only mean this replaces any earlier trigger,
        // whatever alarm id it carried.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        setAlarmCompat( am, AlarmManager.RTC_WAKEUP, millis, pi );
    }

    public static void cancelAlarm(Context context, AlarmConfig config ) {
        // Cancel the alarm
        cancelAlarmTrigger( context, config.mId );
    }

    /**
     * The id extra plays no part in matching, so this cancels the pending trigger even when it was
     * set for a different alarm.
     */
    public static void cancelAlarmTrigger(Context context, long id) {
        // Cancel the alarm
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent("com.valreVel.alarm.trigger").setPackage(context.getPackageName());
        i.putExtra(ALARM_ID_KEY, id);
        PendingIntent pi = PendingIntent.getBroadcast( context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE );
        am.cancel(pi);
    }

    /**
     * Cancels the snooze of the given alarm.
     *
     * @param context
     * @param config
     */
    public static void cancelSnooze(Context context, AlarmConfig config ) {
        dismissSnooze(context, config.mId);
    }

    /**
     * Clears the snooze of an alarm and cancels its snooze timeout.
     *
     * @param context
     * @param id the id of alarm
     */
    public static void dismissSnooze(Context context, long id) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // Remove the snooze from the persistence
        AlarmConfig config = getAlarmById( context, id );
        if( config != null ) {
            // A start time of -1 fails the > 0 test in getNextSnoozedAlarm, so this alarm drops
            // out of snooze scheduling.
            config.mSnoozeStartTime = -1;
            config.mSnoozeDuration = -1;
            saveAlarm( context, config );
        }

        Intent i = new Intent("com.valreVel.snooze.timeout").setPackage(context.getPackageName());
        i.putExtra(ALARM_ID_KEY, id);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Cancels whichever snooze timeout is pending, since extras don't take part in matching.
        // scheduleNextSnooze below sets it again for any snooze that remains.
        am.cancel(pi);

        // Cancel the notification if present
        AlarmNotifications.cancelAlarmRingingNotification( context, id );

        // Schedule the next snooze if present
        scheduleNextSnooze( context );
    }

    /**
     * Finds the next snoozed alarm and sets the standard snooze expiry.
     * @param context
     * @return the next snoozed alarm
     */
    public static AlarmConfig scheduleNextSnooze( Context context ) {
        AlarmConfig next = getNextSnoozedAlarm(context);
        if( next != null ) {
            // For example, a start of 1,000,000 ms and a duration of 300,000 ms give an expiry of
            // 1,300,000 ms. When no snooze remains, nothing is scheduled.
            long expiry = next.mSnoozeStartTime + next.mSnoozeDuration;
            setSnoozeTimeout( context, next, expiry );
        }
        return next;
    }

    /**
     * Snoozes the given alarm for the configured snooze duration.
     *
     * @param context
     * @param config
     */
    public static void snoozeAlarm(Context context, AlarmConfig config) {
        long snoozeDuration = AlarmPrefs.getSnoozeDuration(context);

        // Store the snooze with the config
        config.mSnoozeStartTime = System.currentTimeMillis();
        config.mSnoozeDuration = snoozeDuration;
        // Saved before scheduling, because scheduleNextSnooze reads the alarm list from storage.
        saveAlarm(context, config);

        // Schedule the next timeout alarm
        scheduleNextSnooze( context );
    }

    public static AlarmConfig getNextSnoozedAlarm(Context context) {
        ArrayList<AlarmConfig> alarms = getAlarms(context);
        AlarmConfig next = null;
        long minTimeout = Long.MAX_VALUE;

        for( AlarmConfig config : alarms ) {

            // Only started snoozes with a future expiry count. Expired ones are skipped, but their
            // fields stay as stored.
            if (config.mSnoozeStartTime > 0) {
                long expiry = config.mSnoozeStartTime + config.mSnoozeDuration;

                if (expiry < minTimeout && expiry > System.currentTimeMillis()) {
                    minTimeout = expiry;
                    next = config;
                }
            }
        }
        return next;
    }

    private static void setSnoozeTimeout(Context context, AlarmConfig config, long millis) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent("com.valreVel.snooze.timeout").setPackage(context.getPackageName());
        i.putExtra(ALARM_ID_KEY, config.mId);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        setAlarmCompat( am, AlarmManager.RTC_WAKEUP, millis, pi );
        String date = DateFormat.getInstance().format( new Date(millis) );
        Log.i("AlarmStore", "=================================" );
        Log.i("AlarmStore", "=\tSCHEDULED SNOOZE FOR");
        Log.i("AlarmStore", "=\t" + date );
        Log.i("AlarmStore", "=\t(" + millis + ")" );
        Log.i("AlarmStore", "=================================" );
    }

    /**
     * Chooses the exact-timing API for the running release: setExactAndAllowWhileIdle from M so
     * the alarm can fire in Doze, setExact from KitKat, and plain set before KitKat, where set is
     * already exact.
     */
    private static void setAlarmCompat(AlarmManager am, int type, long millis, PendingIntent operation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(type, millis, operation);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(type, millis, operation);
        } else {
            am.set(type, millis, operation);
        }
    }
}
