/*
 * Static helpers that read, format and schedule AlarmConfig values. Repeat days live in mWeekdays
 * as a comma-separated list of java.util.Calendar day numbers (1 Sunday to 7 Saturday), which
 * setWeekdays writes sorted ascending from seven UI flags. getWeekdayFlags and getWeekdayNumbers
 * read that list back, and getRepeatLabel and getNextTriggerMillis depend on its format. Display
 * strings flow from getAlarmTitle through getRepeatLabel, formatAlarmTime and formatTime.
 * getPreAlarmTimes and getSuggestedTimes derive four bedtime or wake-time candidates from fixed
 * sleep lengths, each padded by windowMinutes.
 */
package com.valreVel.alarmClock;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

public class AlarmConfigUtils {

	// offset for "suggested times", in minutes
	static public int windowMinutes = 14;

	/**
	 * Starts from the stored ringtone preferences and an 08:00:00 time; every other field keeps
	 * whatever AlarmConfig's constructor sets.
	 */
	static AlarmConfig createDefaultConfig(Context context) {
		AlarmConfig ret = new AlarmConfig();
		ret.mRingtoneType = AlarmPrefs.getRingtoneType(context);
		ret.mRingtoneUri = AlarmPrefs.getRingtoneUri(context);
		ret.mRingtoneName = AlarmPrefs.getRingtoneName(context);			
		ret.mHour = 8;
		ret.mMin = 0;
		ret.mSec = 0;
		
		return ret;
	}
	
	
	/**
	 * Today's date at 08:00:00; the milliseconds field is left at the current value.
	 */
	static Calendar createDefaultCalendar (Context context) {
		Calendar time = Calendar.getInstance();
		time.set(Calendar.HOUR_OF_DAY, 8);
		time.set(Calendar.MINUTE, 0);
		time.set (Calendar.SECOND, 0);
				
		return time;
	}

	static String getName (AlarmConfig config) {
		return config.mName;
	}
	
	/**
	 * Falls back to the generic playlist label only for playlist ringtones with no stored name;
	 * other types return mRingtoneName as is, even when it is null or empty.
	 */
	static String getRingtoneLabel(Context context, AlarmConfig config) {
		String ret = config.mRingtoneName;

		if ((config.mRingtoneType == AlarmConfig.RINGTONE_PLAYLISTS) &&
		    TextUtils.isEmpty(ret))
			ret = context.getString(R.string.playlist);			

		return ret;
	}
		
	/**
	 * Takes the first case that applies: the quick-nap label for naps, then the user's name, then
	 * the repeat-day label, else the alarm time, formatted with force24hr true so that 12-hour
	 * mode shows an AM/PM marker.
	 */
	static String getAlarmTitle(Context context, AlarmConfig config) {
		return (config.mType == AlarmConfig.TYPE_NAP) ?
				context.getString(R.string.quick_nap) : 
				(config.mName != null) ? 
						config.mName : 
							(hasWeekdays(config) ? 
							    getRepeatLabel(context, config) : 
									formatAlarmTime (context, config, true));
	}

	static void clearWeekdays(AlarmConfig config) {
		config.mWeekdays = null;
	}
	
	/**
	 * Null and the empty string both mean a one-time alarm with no repeat days.
	 */
	static boolean hasWeekdays(AlarmConfig config) {
		return ((config.mWeekdays != null) && (!config.mWeekdays.equals("")));
	}
	
	/**
	 * Counts the entries in the list, so "1,7" gives 2; no repeat days gives 0 without splitting.
	 */
	static int countWeekdays(AlarmConfig config) {
		return hasWeekdays(config) ? config.mWeekdays.split(",").length : 0;
	}
	
	static String getRepeatLabel(Context context, AlarmConfig config) {
		String ret;
		
		if ((config.mWeekdays != null) && (!config.mWeekdays.equals(""))) {
			// Fixed sets are matched as exact strings, so they only match when the list is sorted
			// the way setWeekdays writes it.
			if (config.mWeekdays.equals("1,2,3,4,5,6,7")) {
				ret = context.getString(R.string.everyday); // "Every day"
			} else if (config.mWeekdays.equals("2,3,4,5,6")) {
				ret = context.getString(R.string.weekdays);
			} else if (config.mWeekdays.equals("1,7")) {
				ret = context.getString(R.string.weekend);				
			} else { // Custom Selection
				ret = "";
				
				// Both arrays are indexed by Calendar day constants with index 0 unused, so
				// dayIndex can index them directly.
				String[] shortDayNames = new DateFormatSymbols().getShortWeekdays();
				String[] longDayNames = new DateFormatSymbols().getWeekdays();
				int numDays = countWeekdays(config);

				boolean[] days = getWeekdayFlags(config);
				int found_days = 0;
				for (int i = 0; i < days.length; i++) {
					if (days[i] == true) {
						// convert to a java.util.Calendar day of week
						int dayIndex = AlarmUtils.getNextDayIndex(i);
						// Separators: none before the first day, " and " before the last day, and
						// ", " otherwise, so three days read like "Mon, Wed and Fri". A single day
						// uses its full name instead of the short one.
						if ((found_days == (numDays - 1)) && (found_days > 0)) {
							ret += " "+context.getString(R.string.and)+" ";
						} else if (found_days > 0) {
							ret+= ", ";
						}

						if (numDays > 1) { 
							ret+= shortDayNames[dayIndex];
						} else {
							ret+= longDayNames[dayIndex];
						}
						found_days++;
					}
				}
			}
		} else { // No Days Selected
			// Shown when no repeat days are stored.
			ret = context.getString(R.string.never);
		}

		return ret;
	}
	
	static String formatAlarmTime (Context context, AlarmConfig config, boolean force24hr) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, config.mHour);
		c.set(Calendar.MINUTE, config.mMin);
		
		return formatTime (context, c, force24hr);		
	}
	
	/**
	 * force24hr only matters when the system is in 12-hour mode: true gives "hh:mm a" with the
	 * AM/PM marker, false gives bare "hh:mm". Locale.US fixes the digits and the marker text.
	 */
	static String formatTime (Context context, Calendar c, boolean force24hr) {
		String	ret;
		
		SimpleDateFormat	sdf;

		if (android.text.format.DateFormat.is24HourFormat(context)) {
			sdf =  new SimpleDateFormat("HH:mm", Locale.US);
		} else {
			String format = !force24hr ? "hh:mm" : "hh:mm a";
			sdf = new SimpleDateFormat(format, Locale.US);
		}

		ret = sdf.format(c.getTime());
		
		int hours = c.get(Calendar.HOUR);

		if (Character.isDigit(ret.charAt(2))) {
			if ( (hours < 10) && (hours != 0) )
				ret = '0' + ret;
		}
		
		ret = ret.trim();
		 
		return ret;       
	}
	
	static boolean containsDay (int [] days, int day) {
		boolean ret = false;
		
	    for (int j = 0; j < days.length; j++) {
	        if (days[j] == day) {
	            ret = true;
	        	break;
	        }
	    }
	    
	    return (ret);
	}
	
	/**
	 * Flag index i is mapped through AlarmUtils.getNextDayIndex to a Calendar day number. Sorting
	 * keeps the string ascending, which getNextTriggerMillis needs when it takes days[0] as the
	 * earliest day. All-false flags store the empty string, which is read back as no repeat days.
	 */
	static void	setWeekdays(AlarmConfig config, boolean [] days) {
		ArrayList<Integer>	weekdays = new ArrayList<Integer>();
		
		for (int i = 0; i < days.length; i++)
			if (days[i] == true) {
				weekdays.add(AlarmUtils.getNextDayIndex(i));
			}
		Collections.sort(weekdays);
			
		String weekdayStr = "";
		for (Integer weekday : weekdays) {
			if (weekdayStr.length() > 0)
				weekdayStr += ",";
			weekdayStr += weekday;
		}
		
		config.mWeekdays = weekdayStr;
	}

	/**
	 * Inverse of setWeekdays: flag i is set when getNextDayIndex(i) is in the stored list, and no
	 * repeat days gives all seven flags false.
	 */
	static boolean[]	getWeekdayFlags(AlarmConfig config) {
		boolean[]	ret;
		
		if (!hasWeekdays (config)) {
		    		ret = new boolean [] {
		    			false, false, false, false, false, false, false
		    		};
		} else {
			ret = new boolean	[7];
			int[] days = getWeekdayNumbers(config);
		    for (int i = 0; i < 7; i++)				
		    	ret [i] = containsDay(days, AlarmUtils.getNextDayIndex(i));		    	
		}
		
		return ret;
	}


	/**
	 * Expects a non-null list; an entry that is not an integer makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	static int []	getWeekdayNumbers(AlarmConfig config) {
	    String[] parsethis = config.mWeekdays.split(",");
	    int[] days = null;
	    
	    if ( (parsethis != null) && (parsethis.length > 0)) {
	        days = new int [parsethis.length];
	        for (int i = 0; i < parsethis.length; i++) {
	            days[i] = Integer.valueOf (parsethis[i]);
	        }
	    }
	    
	    return days;
	}
	
	/**
	 * Without repeat days every day of the week is a candidate, so the alarm fires at the next
	 * occurrence of its time.
	 */
	static long	getNextTriggerMillis (AlarmConfig config) {
		long ret;
		
		int[] days;
		int curDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		int curHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		int curMin = Calendar.getInstance().get(Calendar.MINUTE);
		int curSec = Calendar.getInstance().get(Calendar.SECOND);

		if (hasWeekdays (config)) {
			days = getWeekdayNumbers(config);
		} else {
			days = new int [] { 1, 2, 3, 4, 5, 6, 7 };
		}
		
		int alarmDayIndex = -1;
		
		// find the first day on which the alarm time is still ahead
		int dayIndex;
		// Scans the ascending days for the first one later this week, or today if the alarm time
		// is still ahead. On today, an alarm less than about two seconds ahead (mSec must exceed
		// curSec + 2) counts as already passed.
		for (dayIndex = 0; dayIndex < days.length; dayIndex++) {

			if ( (days[dayIndex] > curDay) || 
		             ( (days[dayIndex] == curDay) && 
		               (config.mHour > curHour ||
		                 (config.mHour == curHour && config.mMin > curMin) ||
		                 (config.mHour == curHour && config.mMin == curMin && config.mSec > (curSec + 2)))) ) {
				alarmDayIndex = dayIndex;
				break;
			}
		}
				
		// No match wraps to the first listed day of next week. Example: today is Thursday (5) and
		// the days are "2,4"; nothing matches, so daysAhead = 2 + 7 - 5 = 4, which is next Monday.
		int daysAhead = 0;
		if (alarmDayIndex >= 0) {
			daysAhead = days[alarmDayIndex] - curDay;
		} else {
			daysAhead = days[0] + 7 - curDay;
		}
		
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, config.mHour);
		calendar.set(Calendar.MINUTE, config.mMin);
		calendar.set(Calendar.SECOND, config.mSec);
		calendar.set(Calendar.MILLISECOND, 0);		
		calendar.add(Calendar.DAY_OF_YEAR, daysAhead);		
		
		// For naps, a running snooze takes priority and its end time is returned. Otherwise, a nap
		// whose computed time lies more than one hour after mNapStartTime returns -1 as a
		// timed-out marker.
		if ( (config.mType == AlarmConfig.TYPE_NAP) && 
		     (config.mSnoozeStartTime > 0)) {
			Log.i ("AlarmConfigUtils", " * Returning snooze time: " + (config.mSnoozeStartTime + config.mSnoozeDuration) + " // " + (config.mSnoozeStartTime + config.mSnoozeDuration));
			ret = config.mSnoozeStartTime + config.mSnoozeDuration;			
		} else if ((config.mType == AlarmConfig.TYPE_NAP) && 
				(calendar.getTimeInMillis() - config.mNapStartTime > 60 * 60 * 1000)) {			
			// timed out = cancel
			ret = -1;
		} else {
			ret = calendar.getTimeInMillis();
		}
		
		return ret;
	}
	
	/**
	 * Counts back from today's date at the alarm time. Each pass finally writes slot 3 - i, which
	 * overwrites the earlier preAlarmTimes[i] writes, so the result runs earliest first. Alarm
	 * 07:00 gives 21:46 the day before, then 23:16, 00:46 and 02:16: 9h, 7h30, 6h and 4h30 before,
	 * each less 14 more minutes.
	 */
	public static Calendar[] getPreAlarmTimes(AlarmConfig config) {
		Calendar preAlarmTimes[] = new Calendar[4];

		Calendar currentTime = null;

		for (int i = 3; i >= 0; i--) {
			currentTime = Calendar.getInstance();
			currentTime.set(Calendar.HOUR_OF_DAY, config.mHour);
			currentTime.set(Calendar.MINUTE, config.mMin);

			if (i == 3) {
				currentTime.add(Calendar.HOUR_OF_DAY, -9);
				currentTime.add(Calendar.MINUTE, 0);
				preAlarmTimes[i] = currentTime;
			} else if (i == 2) {
				currentTime.add(Calendar.HOUR_OF_DAY, -7);
				currentTime.add(Calendar.MINUTE, -30);
				preAlarmTimes[i] = currentTime;
			} else if (i == 1) {
				currentTime.add(Calendar.HOUR_OF_DAY, -6);
				currentTime.add(Calendar.MINUTE, 0);
			} else if (i == 0) {				
				currentTime.add(Calendar.HOUR_OF_DAY, -4);
				currentTime.add(Calendar.MINUTE, -30);
				 
			}
			currentTime.add(Calendar.MINUTE, -windowMinutes);
			preAlarmTimes[3 - i] = currentTime;
		}
		
		return preAlarmTimes;
	}
	
	/**
	 * Counts forward from a clone, so the caller's calendar is left untouched. With atVeryFirst
	 * true the slots run shortest sleep first; with false each pass stores into slot 3 - i,
	 * overwriting the earlier [i] writes, so the longest sleep comes first. Example: 23:00 with
	 * atVeryFirst true gives 03:44, 05:14, 06:44 and 08:14.
	 */
	public static Calendar[] getSuggestedTimes(final Calendar futureAlarmTime, boolean atVeryFirst) {
			
		Calendar currentTime = null;
		Calendar preAlarmTimes [] = new Calendar[4];

		for (int i = 3; i >= 0; i--) {

			currentTime = (Calendar) futureAlarmTime.clone();
			// move forward in time
			if (i == 3) {
				currentTime.add(Calendar.HOUR_OF_DAY, 9);
				currentTime.add(Calendar.MINUTE, 0);
				preAlarmTimes[i] = currentTime;
			} else if (i == 2) {
				currentTime.add(Calendar.HOUR_OF_DAY, 7);
				currentTime.add(Calendar.MINUTE, 30);
				preAlarmTimes[i] = currentTime;
			} else if (i == 1) {
				currentTime.add(Calendar.HOUR_OF_DAY, 6);
				currentTime.add(Calendar.MINUTE, 0);
			} else if (i == 0) {				
				currentTime.add(Calendar.HOUR_OF_DAY, 4);
				currentTime.add(Calendar.MINUTE, 30);				 
			}
			currentTime.add(Calendar.MINUTE, windowMinutes);

			if (atVeryFirst) {
				preAlarmTimes[i] = currentTime;
	        } else {
	        	preAlarmTimes[3 - i] = currentTime;
	        }
	    }
		
		return preAlarmTimes;
	}
}
