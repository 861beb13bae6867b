/*
 * Static helpers for display orientation and the screen-off timeout. The static block looks up
 * Display.getRotation once, at class load, and keeps the Method in a static field.
 */
package com.valreVel.util;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;

public final class ActivityUtils {

    private static Method getRotationMethod = null;
    static {
        try {
            // Looked up by reflection so the class still loads when Display has no getRotation;
            // the field then stays null.
            getRotationMethod = Display.class.getDeclaredMethod("getRotation");
        } catch (Exception e) {
            Log.e("ActivityUtils", "no getRotation method");
        }
    }

    public static boolean isLandscape(Context context) {
        // The default display's width and height follow its current rotation, so the answer
        // changes when the device turns.
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display dis = wm.getDefaultDisplay();
        // Landscape only when width strictly exceeds height, so a square display counts as
        // portrait.
        return dis.getWidth() > dis.getHeight();
    }

    /**
     * Returns 0 on debuggable builds, and 300000 ms (5 minutes) when the setting cannot be read.
     */
    public static long getScreenTimeout(Context context) {
        long time = 0;
        if (SystemUtils.isDebuggable(context)) {
            // no timeout
        } else {
            try {
                // Read in milliseconds; an unset value throws and falls into the catch below.
                time = Settings.System.getLong(context.getContentResolver(),
                        Settings.System.SCREEN_OFF_TIMEOUT);
            } catch (Exception e) {
                Log.e("ActivityUtils", "getScreenTimeout error", e);
                time = 5*60*1000;
            }
        }
        return time;
    }
}
