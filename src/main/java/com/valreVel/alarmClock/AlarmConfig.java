package com.valreVel.alarmClock;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Class that handles the configuration for a single alarm
 *
 */
public class AlarmConfig implements Serializable {

	/**
	 * Keep this value fixed, or configs serialized under the old value will fail to deserialize.
	 */
	private static final long serialVersionUID = 3719150189643785171L;

	// The type of alarm (regular, sleep cycle, etc...)
	int mType = TYPE_TIME;

	static final int TYPE_TIME = 2000;
	static final int TYPE_SLEEP_CYCLE = 2001;
	static final int TYPE_SUNRISE = 2002;
	static final int TYPE_NAP = 2003;

	// The unique ID of this alarm config
	long mId = -1L;

	// The name of the alarm
	String mName = null;

	// The state of this alarm config (enabled/disabled)
	boolean mEnabled = true;

	// Quiet mode
	boolean mQuiet = false;

	// The weekdays on which the alarm is active
	String mWeekdays = null;

	static final int RINGTONE_SYSTEM_SOUNDS = 1000;
	static final int RINGTONE_SONGS = 1001;
	static final int RINGTONE_PLAYLISTS = 1002;
	static final int RINGTONE_RANDOM_SONG = 1004;

	// The hour at which the alarm goes off
	// Three minutes from now, as mMin below: from minute 57 on that is in the next hour.
	int mHour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + (Calendar.getInstance().get(Calendar.MINUTE) + 3) / 60) % 24;

	// The minute at which the alarm goes off
	int mMin = (Calendar.getInstance().get(Calendar.MINUTE) + 3) % 60;

	// An additional seconds component for the alarm time
	int mSec = 0;

	// The time this nap started
	long mNapStartTime = -1L;

	// The time this alarm was snoozed
	long mSnoozeStartTime = -1L;

	// The duration of the snooze
	long mSnoozeDuration = -1L;

	// The type of the ringtone (system sound, song, playlist, ...)
	int mRingtoneType = RINGTONE_SYSTEM_SOUNDS;

	// The Uri of the ringtone
	String mRingtoneUri = null;

	// The id of the corresponding ringtone value
	long mRingtoneId = -1L;

	// The display name of the ringtone/value chosen.
	String mRingtoneName = "";

}
