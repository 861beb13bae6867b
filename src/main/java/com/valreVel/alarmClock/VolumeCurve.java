/*
 * Maps y to (e^y - 1) / e: 0 gives 0, and 1 gives about 0.632.
 */
package com.valreVel.alarmClock;

public class VolumeCurve {

    public static float exponentialCurve(float y) {
        /* (e^y - 1) / e */

        return (float) ((Math.pow(Math.E, y) - 1) / Math.E);
    }
}
