/*
 * Static helpers for the alarm screens. They convert between Calendar weekday constants and a
 * Monday-first index, build human-friendly countdown text, pair snooze and fade-in labels with
 * resource arrays by index, look up ringtones, and run a few device and package checks. Each
 * snooze or fade-in label method indexes its label list with the matching index method, and both
 * read the same resource array. The only state is the package name decoded once at class load.
 */
package com.valreVel.alarmClock;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.valreVel.util.StringDecoder;
import com.valreVel.util.SystemUtils;

import java.text.DateFormatSymbols;
import java.util.Locale;

public class AlarmUtils
{
	/**
	 * Filled once at class load; isReferencePackage compares the running package name with it.
	 */
	private static String referencePackageName = null;

	static {
		referencePackageName = StringDecoder.decode("Y29tLmRvdWJsZVR3aXN0LmFsYXJtQ2xvY2tGcmVl");
	}

	public static String getMediaPlayerPackage(Context ctx)
	{
		// Pairs of installed-package name and short key. The key of the first installed package,
		// in this order, wins.
		final String[] packageNames = {
			"com.valreVel.androidPlayer",	"dtmedia",
			"com.valreVel.androidPlayerPro",	"dtpmedia",
			"com.valreVel.cloudPlayer",		"ngmedia",
			"com.valreVel.cloudPlayerPro",	"ngpmedia",
		};
		String result = null;
		for (int i = 0; i < packageNames.length / 2; i++) {
			if (SystemUtils.isPackageInstalled(ctx, packageNames[i*2])) {
				result = packageNames[i*2+1];
				break;
			}
		}
		// Stays null when none of the listed packages is installed.
		return result;
	}

	/**
	 * @param day one of the days Calendar.SUNDAY through Calendar.SATURDAY.
	 * @return the day's index in a week starting on Monday (0 to 6).
	 */
	public static int getPreviousDayIndex(int day)
	{
		// Worked values: SUNDAY (1) becomes -1 and then 6, MONDAY (2) becomes 0, and SATURDAY (7)
		// becomes 5.
		day -= 1;
		day -= 1; // calendar system diff
		if (day < 0) day += 7;
		return day;
	}

	/**
	 * @param day a day's index in a week starting on Monday (0 to 6).
	 * @return Calendar.SUNDAY through Calendar.SATURDAY.
	 */
	public static int getNextDayIndex(int day)
	{
		// Worked values: 0 (Monday) becomes 2, which is Calendar.MONDAY; 5 becomes 7, SATURDAY; 6
		// becomes 8, which wraps to 0 and is then set to 1, SUNDAY.
		day += 1;
		day += 1; // calendar system diff
		day %= 8;
		if (day == 0) day = 1;
		return day;
	}

    /**
     * Get the localized weekday names, starting with Monday.
     */
    public static String[] getWeekdayNames()
    {
    	final String[] result = new String[7];
    	// The symbols array is indexed by Calendar constants, so it has eight entries and entry 0
    	// is not a day.
    	final String[] weekdays = new DateFormatSymbols().getWeekdays();
    	for (int i = 0; i < weekdays.length; i++) {
    		// Entry 0 maps to slot 5, and Saturday (index 7) overwrites that slot later in the
    		// loop. Running in ascending order is what leaves every slot holding a real day name.
    		result[getPreviousDayIndex(i)] = weekdays[i];
    	}
    	return result;
    }

    public static String[] getAmPmStrings(Context ctx)
    {
    	// Always returns US-locale AM/PM markers, whatever the device locale is.
    	DateFormatSymbols symbols = new DateFormatSymbols(
    		Locale.US);
    	return symbols.getAmPmStrings();
    }

	/**
	 * Provide a human-friendly format for the time until the next alarm.
	 *
	 * @param context used to access user-facing string resources
	 * @param timeInMillis the time remaining until the alarm, in milliseconds.
	 * @return a string summarizing the time until the alarm will trigger.
	 */
	public static String getTimeUntilAlarm(Context context, long timeInMillis)
	{
		final Resources resources = context.getResources();
		// Example for 36 hours: days is 1 and hours 12, so the days branch rounds up to about 2
		// days. For 5 h 40 min, hours is 5 (more than 4) and minutes 40, which rounds to 6 hours.
		// 2 h 15 min falls to the exact hours-and-minutes branch.
		final int days = (int)Math.floor(timeInMillis / (24 * 3600 * 1000));
		final int hours = (int)Math.floor(timeInMillis / (3600 * 1000)) % 24;
		// Integer division truncates to whole minutes, so anything under a minute reaches the
		// any-second message.
		final int minutes = Math.round((timeInMillis / (60 * 1000))) % 60;

		final String ret;
		if (days > 0) {
			// roundUp
			int d = days + ((hours >= 12)?1:0);
			ret = String.format(resources.getQuantityString(R.plurals.about_x_days_until_alarm, d), d);
		} else if (hours > 4) {
			// roundUp
			int h = hours + ((minutes >= 30)?1:0);
			ret = String.format(resources.getQuantityString(R.plurals.about_x_hours_until_alarm, h), h);
		} else if (hours > 0) {
			final String name = hours + " " + resources.getQuantityString(R.plurals.hours, hours) +
					" " + minutes + " " + resources.getQuantityString(R.plurals.minutes, minutes);
			ret = String.format(resources.getString(R.string.until_alarm), name);
		} else if (minutes > 0){
			final String name = minutes + " " + resources.getQuantityString(R.plurals.minutes, minutes);
			ret = String.format(resources.getString(R.string.until_alarm), name);
		} else {
			ret = resources.getString(R.string.any_second);
		}
		return ret;
	}

	public static boolean isLandscape(Context ctx) {
		final WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		// Compares the raw width and height of the default display, so a square display counts as
		// portrait.
		return display.getWidth() > display.getHeight();
	}

	public static int getSnoozeIndex(Context ctx, long durationInMillis)
	{
		final int[] durations = ctx.getResources().getIntArray(R.array.snooze_durations);
		// Converts to whole minutes, so 600000 ms matches an entry of 10. A duration with no exact
		// match falls back to index 0, the first entry.
		final long snoozeDurationMinutes = durationInMillis / 60000;
		int i = 0;
		for (int min : durations) {
			if (min == snoozeDurationMinutes) return i;
			i++;
		}
		return 0;
	}

	public static String[] getSnoozeLabels(Context ctx)
	{
		final int[] durations = ctx.getResources().getIntArray(R.array.snooze_durations);
		String[] result = new String[durations.length];
		int i = 0;
		for (int dur : durations) {
			String label = dur + " " + ctx.getResources().getQuantityString(R.plurals.minutes, dur);
			result[i++] = label;
		}
		return result;
	}

	public static String getSnoozeLabel(Context ctx)
	{
		final long durationInMillis = AlarmPrefs.getSnoozeDuration(ctx);
		// This works only because both helpers read R.array.snooze_durations in the same order.
		return getSnoozeLabels(ctx)[getSnoozeIndex(ctx, durationInMillis)];
	}

	public static String getFadeInLabel(Context ctx)
	{
		final long durationInMillis = AlarmPrefs.getFadeInDuration(ctx);
		return getFadeInLabels(ctx)[getFadeInIndex(ctx, durationInMillis)];
	}

	public static String[] getFadeInLabels(Context ctx)
	{
		final int[] durations = ctx.getResources().getIntArray(R.array.fade_in_durations_secs);
		String[] result = new String[durations.length];
		int i = 0;
		for (int dur : durations) {
			String label;
			// 0 gives the immediately text and values under 60 are shown in seconds. Anything else
			// is whole minutes with the remainder dropped, so 90 reads as 1 minute.
			if (dur == 0) {
				label = ctx.getResources().getString(R.string.immediately);
			} else if (dur < 60) {
				label = dur + " " + ctx.getResources().getQuantityString(R.plurals.seconds, dur);
			} else {
				final int minutes = dur / 60;
				label = minutes + " " + ctx.getResources().getQuantityString(R.plurals.minutes, minutes);
			}
			result[i++] = label;
		}
		return result;
	}

	public static int getFadeInIndex(Context ctx, long durationInMillis)
	{
		final int[] durations = ctx.getResources().getIntArray(R.array.fade_in_durations_secs);
		// Same exact-match rule as getSnoozeIndex, but in seconds: 30000 ms matches 30, and no
		// match gives index 0.
		final long durationSecs = durationInMillis / 1000L;
		int i = 0;
		for (int secs : durations) {
			if (secs == durationSecs) return i;
			i++;
		}
		return 0;
	}

	/** Gets alarm ringtone from Settings. */
	public static Uri getDefaultRingtoneUri(Context ctx)
	{
		return RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_ALARM);
	}

	public static String getAlarmRingtoneName(Context ctx)
	{
		RingtoneManager manager = new RingtoneManager(ctx);
		String result = null;
		// DRM sounds are left out and both ringtone and alarm sounds are included. The default
		// alarm's position is then looked up within this same list.
		manager.setIncludeDrm(false);
		manager.setType(RingtoneManager.TYPE_RINGTONE | RingtoneManager.TYPE_ALARM);
		Cursor c = null;
		try {
			c = manager.getCursor();
			// If the default URI is not in the list, moveToPosition fails and null is returned.
			// Any exception is logged and also gives null, and the finally block closes the cursor
			// in every case.
			if (c != null && c.moveToPosition(manager.getRingtonePosition(getDefaultRingtoneUri(ctx)))) {
				result = c.getString(RingtoneManager.TITLE_COLUMN_INDEX);
			}
		} catch (Exception e) {
			Log.e("Utils", "failed to get alarm ringtone name", e);
		} finally {
			if (c != null) c.close();
		}
		return result;
	}
	
	public static boolean isFirstRun(Context ctx) {
		return AlarmPrefs.isFirstRun(ctx);
	}

	public static void setupFirstRun(Context ctx) {
    	// setup default alarms
		AlarmStore.addDefaultAlarms(ctx);
		AlarmPrefs.setFirstRun(ctx, false);
	}

	public static boolean isReferencePackage(Context ctx) {
		return ctx.getPackageName().equals(referencePackageName);
	}
}
