package com.valreVel.util;

import android.location.Location;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Computes sunrise for a fixed location and time zone, as local time in decimal hours.
 */
public class SunriseCalculator {

    private Location location;
    private TimeZone timeZone;

    public SunriseCalculator(Location location, String timeZone) {
        this.location = location;
        // An unknown ID gives GMT, per TimeZone.getTimeZone.
        this.timeZone = TimeZone.getTimeZone(timeZone);
    }

    /**
     * zenith is in degrees. The passed Calendar has its time zone replaced by this calculator's.
     */
    public double getSunrise(double zenith, Calendar date) {
        return computeSunTime(zenith, date, true);
    }

    /**
     * When rounding gives 60 minutes, the carry goes into the hour: 6.9999 gives hours 7 and
     * getMinutes 0.
     */
    public static int getHours(double time) {
        int hours = (int) Math.floor(time);
        int minutes = (int) Math.round((time - hours) * 60);
        if (minutes == 60) {
            hours++;
        }
        return hours;
    }

    public static int getMinutes(double time) {
        int hours = (int) Math.floor(time);
        int minutes = (int) Math.round((time - hours) * 60);
        if (minutes == 60) {
            minutes = 0;
        }
        return minutes;
    }

    private double computeSunTime(double zenith, Calendar date, boolean rise) {
        // Set first so that the day of year and zone offset are read in the target zone.
        date.setTimeZone(timeZone);

        double approxTime = getApproximateTime(date, rise);

        double meanAnomaly = getMeanAnomaly(approxTime);
        double trueLongitude = getTrueLongitude(meanAnomaly);

        double cosineHourAngle = getCosHourAngle(trueLongitude, zenith);

        // the hour angle is undefined outside [-1, 1]
        if (cosineHourAngle < -1 || cosineHourAngle > 1) {
            // Above 1 the sun never rises that day, and below -1 it never sets; both cases return
            // 0.
            return 0;
        }
        double hourAngle = getHourAngle(cosineHourAngle, rise);
        double selectedTime = getSunTimeHours(trueLongitude, approxTime,
                hourAngle);

        return getLocalTime(selectedTime, date);

    }

    /*
     * Convert the longitude to hour value and calculate an approximate time
     * Criteria: 
     * lx = longitude 
     * lh = longitude hour 
     * rising = 6am local time 
     * setting = 6pm local time
     */
    private double getLongitudeHour() {
        // 15 degrees of longitude per hour, e.g. -75 gives -5.
        return this.location.getLongitude() / 15;
    }

    private double getApproximateTime(Calendar date, Boolean rise) {
        double longitudeHour = getLongitudeHour();
        int timeOfDay = rise ? 6 : 18;
        // E.g. day 172 at longitude -75: 172 + (6 + 5) / 24 ≈ 172.458.
        return getDayOfYear(date) + ((timeOfDay - longitudeHour) / 24);
    }

    private static double getMeanAnomaly(double approxTime) {
        return (0.9856 * approxTime) - 3.289;
    }

    /*
     * Calculate the Sun's true longitude Criteria: 
     * L = Sun's true longitude in degrees 
     * M = Sun's mean anomaly 
     * sin = sine 
     * RAD = conversion from degrees to radians
     */
    private static double getTrueLongitude(double m) {
        double L = (0.020 * Math.sin(Math.toRadians(m) * 2)) + 282.634 +
                ((1.916 * Math.sin(Math.toRadians(m))) + m);
        // One subtraction is enough. For days 1–366, M stays between about -2.6 and 358, so L
        // stays between about 280 and 643.
        if (L > 360) {
            L = L - 360;
        }
        return L;
    }

    /*
     * Calculate the Sun's right ascension 
     * RA = right ascension 
     * L = true longitude
     */
    private static double getRightAscensionHours(double L) {
        // The degree and radian conversions around 0.91764 cancel, leaving atan(0.91764 * tan L).
        // atan returns only -90 to 90 degrees, which is why the corrections below are needed.
        double RA = Math.toDegrees(Math.atan(Math.toRadians(
                0.91764 * Math.toDegrees(Math.tan(Math.toRadians(L))))));

        // adjust RA between 0 and 360
        if (RA < 0) {
            RA += 360;
        } else if (RA > 360) {
            RA -= 360;
        }

        // right ascension in same quadrant as true longitude
        double Lq = ((int) (L / 90)) * 90;
        double Rq = ((int) (RA / 90)) * 90;
        RA += (Lq - Rq);

        // right ascension to hours
        RA = RA / 15;

        return RA;
    }

    /*
     * Calculate the cosine of the Sun's local hour angle 
     * Criteria: 
     * L = Sun's true longitude 
     * zenith = zenith angle of the sun event in degrees 
     * sin = sine 
     * cos = cosine 
     * RAD = conversion from degrees to radians
     */
    private double getCosHourAngle(double L, double zenith) {
        double sinDeclination = getSinDeclination(L);
        double cosDeclination = getCosDeclination(sinDeclination);
        double zenithInRad = Math.toRadians(zenith);
        double currentLatitude = Math.toRadians(this.location.getLatitude());

        return (Math.cos(zenithInRad) - (sinDeclination * Math.sin(currentLatitude))) /
                (cosDeclination * Math.cos(currentLatitude));
    }

    private static double getSinDeclination(double L) {
        return (0.39782 * Math.sin(Math.toRadians(L)));
    }

    private static double getCosDeclination(double sinDeclination) {
        return Math.cos(Math.asin(sinDeclination));
    }

    private static double getHourAngle(double cosineHour, Boolean rise) {
        double degrees = Math.toDegrees(Math.acos(cosineHour));
        // Sunrise uses 360 - H so that the event falls before local noon.
        double hourAngle = rise ? 360 - degrees : degrees;
        return hourAngle / 15;
    }

    private static double getSunTimeHours(double L, double approxTime, 
            double hourAngle) {
        double meanTime = (0.06571 * approxTime) + 6.622;
        double rightAsc = getRightAscensionHours(L);
        double UT = hourAngle + rightAsc - meanTime;

        // keep UT within 0 and 24 hours
        if (UT < 0) {
            UT += 24;
        } else if (UT > 24) {
            UT -= 24;
        }
        return UT;
    }

    /*
     * Adjust for Timezone Criteria: 
     * UT = sun event time in UTC 
     * localOffset = local UTC offset 
     * lh = longitude hour 
     * getZoneOffsetHours() =  UTC offset
     */
    private double getLocalTime(double UT, Calendar date) {
        double lh = getLongitudeHour();
        double localOffset = getZoneOffsetHours(date);
        // ZONE_OFFSET excludes daylight saving, which applyDaylightSaving adds as one hour.
        double localTime = UT - lh + localOffset;
        localTime = applyDaylightSaving(localTime, date);
        return localTime;
    }

    private double applyDaylightSaving(double localTime, Calendar date) {
        if (this.timeZone.inDaylightTime(date.getTime())) {
            localTime = localTime + 1;
        }
        if (localTime > 24) {
            localTime = localTime - 24;
        }
        return localTime;
    }

    private static double getDayOfYear(Calendar date) {
        return date.get(Calendar.DAY_OF_YEAR);
    }

    private static double getZoneOffsetHours(Calendar date) {
        // ZONE_OFFSET is in milliseconds, e.g. -18000000 gives -5.
        return date.get(Calendar.ZONE_OFFSET) / 3600000.0;
    }

}
