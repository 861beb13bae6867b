/*
 * Tests AlarmStore against Robolectric's in-memory default preferences and its shadow
 * AlarmManager. The tests cover saving and reading alarms through the "AlarmList" preference,
 * picking and scheduling the next trigger, snooze timeouts, and the upgrade that the application's
 * onCreate runs. The static helpers scheduled and scheduledAlarmId find a pending alarm by its
 * intent action, check which receiver it reaches and read the alarm id it carries. The alarm and
 * inHours helpers build configs whose hour and minute are set relative to the current time.
 */
package com.valreVel.alarmClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmStoreTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** The pending AlarmManager alarm whose intent has this action, or null. */
	static ShadowAlarmManager.ScheduledAlarm scheduled(String action) {
		// Robolectric's shadow lists every alarm set on this AlarmManager, so the search runs over
		// all pending alarms and not only the most recent one.
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			// The first alarm whose saved intent has a matching action wins, and null means none
			// is pending, which the tests use to assert a cancel.
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
		}
		return null;
	}

	/** Checks the scheduled intent reaches this app's receiver and returns the alarm id it carries. */
	static long scheduledAlarmId(ShadowAlarmManager.ScheduledAlarm alarm, String receiver) {
		Application app = RuntimeEnvironment.getApplication();
		Intent saved = shadowOf(alarm.operation).getSavedIntent();
		// The intent must name this package explicitly, and resolving it among broadcast receivers
		// must give the expected class first; get(0) throws if no receiver matches, so a wrong
		// intent fails the test.
		assertEquals(app.getPackageName(), saved.getPackage());
		assertEquals(receiver, app.getPackageManager().queryBroadcastReceivers(saved, 0).get(0).activityInfo.name);
		// Returns -1 when the intent lacks the id extra, which matches no test alarm.
		return saved.getLongExtra(AlarmStore.ALARM_ID_KEY, -1);
	}

	private AlarmConfig alarm(long id, Calendar at, String weekdays, boolean enabled) {
		// Starting from the default config keeps type, ringtone and the other unset fields at
		// their defaults.
		AlarmConfig config = AlarmConfigUtils.createDefaultConfig(app);
		config.mId = id;
		// Only hour and minute are copied, and the date is dropped, so the day an alarm fires
		// follows from weekdays and the current time.
		config.mHour = at.get(Calendar.HOUR_OF_DAY);
		config.mMin = at.get(Calendar.MINUTE);
		config.mWeekdays = weekdays;
		config.mEnabled = enabled;
		return config;
	}

	private static Calendar inHours(int days, int hours) {
		// Days and hours are added to now, and seconds and milliseconds are zeroed so trigger
		// times compare exactly. For example, at 10:42:17, inHours(1, 1) gives tomorrow 11:42:00.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, days);
		c.add(Calendar.HOUR_OF_DAY, hours);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	@Test
	public void alarmsRoundTripThroughTheAlarmListPreference() {
		AlarmConfig a = alarm(11, inHours(0, 1), "2,3,4,5,6", true);
		a.mName = "Work";
		a.mQuiet = true;
		// saveAlarm keeps a given id and returns it.
		assertEquals(11, AlarmStore.saveAlarm(app, a));
		assertEquals(12, AlarmStore.saveAlarm(app, alarm(12, inHours(0, 2), null, false)));
		// All alarms are held in one string preference.
		assertNotNull(PreferenceManager.getDefaultSharedPreferences(app).getString("AlarmList", null));

		AlarmConfig read = AlarmStore.getAlarmById(app, 11);
		assertEquals("Work", read.mName);
		assertEquals("2,3,4,5,6", read.mWeekdays);
		assertEquals(a.mHour, read.mHour);
		assertTrue(read.mQuiet && read.mEnabled);

		// An edited alarm replaces the stored one in its place; a new one gets a time-based id.
		read.mName = "Office";
		AlarmStore.saveAlarm(app, read);
		AlarmConfig fresh = alarm(-1, inHours(0, 3), null, true);
		// An id of -1 marks a new alarm; the test only requires the new id to be larger than the
		// ids already stored.
		long freshId = AlarmStore.saveAlarm(app, fresh);
		assertTrue(freshId > 12);
		ArrayList<AlarmConfig> all = AlarmStore.getAlarms(app);
		assertEquals(3, all.size());
		// The edited alarm keeps its first position in the list order.
		assertEquals("Office", all.get(0).mName);

		// Returns true when an alarm was removed.
		assertTrue(AlarmStore.deleteAlarmById(app, 12));
		assertNull(AlarmStore.getAlarmById(app, 12));
		assertEquals(2, AlarmStore.getAlarms(app).size());

		// Unreadable stored data reads as an empty list.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("AlarmList", "xyz").commit();
		assertEquals(0, AlarmStore.getAlarms(app).size());
	}

	@Test
	public void scheduleNextAlarmSetsTheTriggerOfTheEarliestEnabledAlarm() {
		Calendar tomorrow = inHours(1, 1);
		// DAY_OF_WEEK runs 1 to 7, so this one-number weekdays string makes alarm 1 repeat only on
		// tomorrow's weekday.
		String tomorrowDay = String.valueOf(tomorrow.get(Calendar.DAY_OF_WEEK));
		AlarmStore.saveAlarm(app, alarm(1, tomorrow, tomorrowDay, true));       // weekly, tomorrow
		AlarmStore.saveAlarm(app, alarm(2, inHours(0, 2), null, true));         // one-shot in 2 h
		AlarmStore.saveAlarm(app, alarm(3, inHours(0, 1), null, false));        // disabled
		AlarmConfig cycle = alarm(4, inHours(0, 3), null, true);
		cycle.mType = AlarmConfig.TYPE_SLEEP_CYCLE;
		AlarmStore.saveAlarm(app, cycle);
		AlarmConfig orphanNap = alarm(5, inHours(0, -2), null, true);             // nap older than an hour
		orphanNap.mType = AlarmConfig.TYPE_NAP;
		// Its start is three hours back, so this nap must not be chosen even though it is enabled.
		orphanNap.mNapStartTime = System.currentTimeMillis() - 3 * 3600000L;
		AlarmStore.saveAlarm(app, orphanNap);

		// Alarm 2, due in 2 h, wins: alarm 3 is earlier but disabled, alarm 4 is at 3 h, alarm 1
		// is tomorrow, and the old nap is skipped.
		assertEquals(2, AlarmStore.scheduleNextAlarm(app, true).mId);
		ShadowAlarmManager.ScheduledAlarm trigger = scheduled("com.valreVel.alarm.trigger");
		assertEquals(2, scheduledAlarmId(trigger, "com.valreVel.alarmClock.AlarmTriggerReceiver"));
		// The trigger time must equal what getNextTriggerMillis computes for the stored alarm.
		assertEquals(AlarmConfigUtils.getNextTriggerMillis(AlarmStore.getAlarmById(app, 2)), trigger.getTriggerAtMs());
		// The last broadcast must be the alarm-set notice, limited to this package.
		Intent set = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.valreVel.alarmClock.alarm.set", set.getAction());
		assertEquals(app.getPackageName(), set.getPackage());

		// A quick nap of 15 minutes comes first.
		AlarmConfig nap = alarm(6, inHours(0, 0), null, true);
		nap.mType = AlarmConfig.TYPE_NAP;
		// The snooze of 0.25 puts the nap, per the comment above, 15 minutes ahead, before alarm
		// 2.
		AlarmTimeUtils.snooze(nap, 0.25f);
		AlarmStore.saveAlarm(app, nap);
		AlarmStore.scheduleNextAlarm(app, true);
		assertEquals(6, scheduledAlarmId(scheduled("com.valreVel.alarm.trigger"), "com.valreVel.alarmClock.AlarmTriggerReceiver"));

		// Without the nap and the one-shot, the cycle alarm in 3 h is next, then the weekly one tomorrow.
		AlarmStore.deleteAlarmById(app, 6);
		AlarmConfig oneShot = AlarmStore.getAlarmById(app, 2);
		oneShot.mEnabled = false;
		AlarmStore.saveAlarm(app, oneShot);
		// With alarm 2 disabled, the earliest enabled alarm is the cycle alarm 4.
		assertEquals(4, AlarmStore.scheduleNextAlarm(app, true).mId);
		AlarmStore.deleteAlarmById(app, 4);
		// The trigger is read without calling scheduleNextAlarm again, so deleting alarm 4 must
		// itself move the trigger to alarm 1.
		trigger = scheduled("com.valreVel.alarm.trigger");
		assertEquals(1, scheduledAlarmId(trigger, "com.valreVel.alarmClock.AlarmTriggerReceiver"));
		// An exact match is possible only because inHours zeroed the seconds and milliseconds.
		assertEquals(tomorrow.getTimeInMillis(), trigger.getTriggerAtMs());

		// Cancelling the alarm removes the trigger.
		AlarmStore.cancelAlarm(app, AlarmStore.getAlarmById(app, 1));
		assertNull(scheduled("com.valreVel.alarm.trigger"));
	}

	@Test
	public void snoozeSchedulesTheTimeoutAndDismissCancelsIt() {
		AlarmConfig a = alarm(7, inHours(0, 5), null, true);
		AlarmStore.saveAlarm(app, a);
		long before = System.currentTimeMillis();
		// The start time is taken before snoozing, and a one-second tolerance below covers the
		// time the call takes.
		AlarmStore.snoozeAlarm(app, a);

		ShadowAlarmManager.ScheduledAlarm timeout = scheduled("com.valreVel.snooze.timeout");
		assertEquals(7, scheduledAlarmId(timeout, "com.valreVel.alarmClock.SnoozeTimeoutReceiver"));
		assertEquals(before + AlarmPrefs.getSnoozeDuration(app), timeout.getTriggerAtMs(), 1000);
		assertEquals(7, AlarmStore.getNextSnoozedAlarm(app).mId);

		AlarmStore.dismissSnooze(app, 7);
		assertNull(scheduled("com.valreVel.snooze.timeout"));
		// Dismissing resets the stored snooze start to -1 as well as cancelling the timeout.
		assertEquals(-1, AlarmStore.getAlarmById(app, 7).mSnoozeStartTime);
	}

	@Test
	public void upgradeDropsALegacyDefaultRingtoneBeforeAlarmsFallBackToIt() {
		// Sets up the upgrade case: a system default alarm URI, an app ringtone of type song,
		// alarm 8 of playlist type with no URI, alarm 9 with its own song URI, and the "Database"
		// preference at 1.
		RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM, Uri.parse("content://media/internal/audio/3"));
		AlarmPrefs.setRingtone(app, AlarmConfig.RINGTONE_SONGS, "content://media/audio/5", "Song");
		AlarmConfig legacy = alarm(8, inHours(0, 1), null, true);
		legacy.mRingtoneType = AlarmConfig.RINGTONE_PLAYLISTS;
		legacy.mRingtoneUri = null;
		AlarmStore.saveAlarm(app, legacy);
		AlarmConfig resolved = alarm(9, inHours(0, 1), null, true);
		resolved.mRingtoneType = AlarmConfig.RINGTONE_SONGS;
		resolved.mRingtoneUri = "content://media/audio/9";
		AlarmStore.saveAlarm(app, resolved);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("Database", 1).commit();

		((AlarmClockApplication) app).onCreate();

		// Expects the app ringtone type and alarm 8's type to become 1000, alarm 8 to take the
		// system default URI, and alarm 9 to keep its own URI.
		assertEquals(1000, AlarmPrefs.getRingtoneType(app));
		AlarmConfig upgraded = AlarmStore.getAlarmById(app, 8);
		assertEquals(1000, upgraded.mRingtoneType);
		assertEquals("content://media/internal/audio/3", upgraded.mRingtoneUri);
		assertEquals("content://media/audio/9", AlarmStore.getAlarmById(app, 9).mRingtoneUri);
	}
}
