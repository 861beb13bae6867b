/*
 * Checks SunriseCalculator against known sunrise times in three cities, covering both hemispheres
 * and daylight saving, allowing 4 minutes either way.
 */
package com.valreVel.util;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SunriseCalculatorTest {

	/** Official sunrise (zenith 90.8333, as AlarmStore.computeSunriseAlarm asks) in minutes after local midnight. */
	private static int sunriseMinutes(double lat, double lon, String zone, int year, int month, int day) {
		Location location = new Location("test");
		location.setLatitude(lat);
		location.setLongitude(lon);
		Calendar date = Calendar.getInstance(TimeZone.getTimeZone(zone));
		// clear() drops the current time's seconds and milliseconds, and noon keeps the local date
		// from slipping to a neighbouring day.
		date.clear();
		date.set(year, month, day, 12, 0);
		double sunrise = new SunriseCalculator(location, zone).getSunrise(90.8333, date);
		// Whole hours and minutes are folded into minutes after midnight, e.g. 05:25 gives 5*60+25
		// = 325.
		return SunriseCalculator.getHours(sunrise) * 60 + SunriseCalculator.getMinutes(sunrise);
	}

	@Test
	public void sunriseMatchesKnownTimesAcrossHemispheresAndDaylightSaving() {
		// New York, summer solstice 2024 (EDT): 05:25.
		assertEquals(5 * 60 + 25, sunriseMinutes(40.7128, -74.0060, "America/New_York", 2024, Calendar.JUNE, 21), 4);
		// London, New Year's Day 2024 (GMT): 08:06.
		assertEquals(8 * 60 + 6, sunriseMinutes(51.5074, -0.1278, "Europe/London", 2024, Calendar.JANUARY, 1), 4);
		// Sydney, 21 December 2024 (AEDT): 05:41.
		assertEquals(5 * 60 + 41, sunriseMinutes(-33.8688, 151.2093, "Australia/Sydney", 2024, Calendar.DECEMBER, 21), 4);
	}
}
