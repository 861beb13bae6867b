package com.valreVel.alarmClock;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.valreVel.widget.AnalogClockView;

import java.util.Calendar;

public class AnalogClockUtil {

    /**
     * Inflated without a parent. When bFadeIn is set, the view fades from fully transparent to
     * opaque over duration milliseconds.
     */
    public static View createAnalogClock(Context context, boolean bFadeIn, long duration, int theme) {
        View view = LayoutInflater.from(context).inflate(R.layout.analog_clock, null);
        AnalogClockView clockView = (AnalogClockView) view.findViewById(R.id.analog_clock );
        clockView.setTheme(theme);

        if (bFadeIn) {
            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(duration);
            view.startAnimation(fadeIn);
        }

        return view;
    }

    public static void updateAnalogClock( View analogClock ) {
        AnalogClockView clock = (AnalogClockView) analogClock.findViewById( R.id.analog_clock );

        if (clock != null) {
            // HOUR is already 0 to 11, with noon and midnight both 0. All fields read one
            // Calendar instance, so they come from the same instant. A missing clock view is
            // silently skipped.
            Calendar now = Calendar.getInstance();
            clock.setTime(now.get(Calendar.HOUR) % 12,
                          now.get(Calendar.MINUTE),
                          now.get(Calendar.SECOND),
                          true);
        }
    }
}
