/*
 * Builds and updates a flip-style digital clock: two blocks (hours and minutes) of two digits
 * each, plus an AM/PM label. createFlipClock inflates the layout and gives both blocks the same
 * background. It can also start a fade-in, and it sets a size listener on the first hour digit.
 * That listener searches for a text size that fits and copies it to the other three digits.
 * ClockViewFragment calls updateDigits on each tick to write the current time into the digits.
 */
package com.valreVel.alarmClock;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.valreVel.graphics.SplitDrawable;
import com.valreVel.widget.DTTextView;
import com.valreVel.widget.ViewHelpers;

import java.util.Calendar;
import java.util.Locale;

public class FlipClockHelper {

    public static View createFlipClock(Context context, boolean fade, long duration) {
        final LayoutInflater inflater = LayoutInflater.from(context);

        final Drawable topBg = context.getResources().getDrawable(
                R.drawable.digiclock_digit_top_bg);

        final Drawable bottomBg = context.getResources().getDrawable(
                R.drawable.digiclock_digit_bottom_bg);

        final int timeMiddleMargin = Math.round(context.getResources()
                .getDimension(R.dimen.flipclock_time_mid_margin));

        final float timeCornerRadius = 0.5f;

        View clockView = inflater.inflate(R.layout.flipclock, null);

        View hoursBlock = clockView.findViewById(R.id.hours_layout);
        View minutesBlock = clockView.findViewById(R.id.minutes_layout);

        // One SplitDrawable instance serves as the background of both blocks.
        SplitDrawable timeBlockBg = new SplitDrawable(
                topBg, bottomBg, null, timeCornerRadius, timeMiddleMargin);

        hoursBlock.setBackgroundDrawable(timeBlockBg);
        minutesBlock.setBackgroundDrawable(timeBlockBg);

        if (fade) {
            // Fade the clock in
            AlphaAnimation animation = new AlphaAnimation(0,1);
            animation.setDuration(duration);
            clockView.startAnimation(animation);
        }

        DTTextView h1 = (DTTextView) hoursBlock.findViewById(R.id.first_digit);
        final DTTextView h2 = (DTTextView) hoursBlock.findViewById(R.id.second_digit);

        final DTTextView m1 = (DTTextView) minutesBlock.findViewById(R.id.first_digit);
        final DTTextView m2 = (DTTextView) minutesBlock.findViewById(R.id.second_digit);

        // Only the first hour digit listens for size changes; the size it finds is copied to the
        // other digits, so all four match.
        h1.setSizeChangedListener(new ViewHelpers.SizeChangedListener() {
            @Override
            public void onSizeChanged(View v, int w, int h, int oldw, int oldh) {
                // The glyph "4" must stay below 90% of the view's width and 70% of its height.
                final float targetWidth = w * 0.9f;
                final float targetHeight = h * 0.7f;

                final DTTextView t = (DTTextView) v;

                final Rect bounds = new Rect();
                final float epsilon = 2.0f;

                // Both bounds start at 0, so the loop condition textHi + textLo == 0 forces at
                // least one pass.
                float textHi = 0f;
                float textLo = 0f;

                float midTextSize = t.getTextSize();

                // Binary search for the largest text size that fits the digit block
                while (textHi + textLo == 0 || textHi - textLo > epsilon) {

                    t.setTextSize(TypedValue.COMPLEX_UNIT_PX, midTextSize);

                    t.getPaint().getTextBounds("4", 0, 1, bounds);

                    // If the glyph is too big, the size becomes the upper bound. If it fits, it
                    // becomes the lower bound, and the upper bound is doubled while it is not
                    // above the tried size. Starting at 40 px that fits, the bounds become 40 and
                    // 80 and the next try is 60. If 60 is too big, the upper bound becomes 60 and
                    // 50 is tried next. The search stops once the bounds are at most 2 px apart.
                    if ( bounds.width() >= targetWidth || bounds.height() >= targetHeight) {
                        textHi = midTextSize;
                    } else {
                        if (textHi <= midTextSize)
                            textHi = midTextSize*2;
                        textLo = midTextSize;
                    }

                    midTextSize = (float) Math.floor( (textLo + textHi) * 0.5f );
                }

                // This is the size set at the start of the loop's last pass.
                float finalTextSize = t.getTextSize();

                DTTextView[] digits = new DTTextView[] {h2,m1, m2};

                for (DTTextView digit:digits) {
                    digit.setTextSize(TypedValue.COMPLEX_UNIT_PX, finalTextSize);
                }
            }

        });

        return clockView;

    }

    /**
     * Returns without change when either block is missing from clockView.
     */
    public static void updateDigits(Context context, View clockView) {
        View h = clockView.findViewById(R.id.hours_layout);
        View m = clockView.findViewById(R.id.minutes_layout);

        if (h == null || m == null) return;

        TextView h1 = (TextView) h.findViewById(R.id.first_digit);
        TextView h2 = (TextView) h.findViewById(R.id.second_digit);

        TextView m1 = (TextView) m.findViewById(R.id.first_digit);
        TextView m2 = (TextView) m.findViewById(R.id.second_digit);


        TextView amPm = (TextView) clockView.findViewById(R.id.am_pm);

        final String[] amPmLabels = AlarmUtils.getAmPmStrings(context);

        final Calendar c = Calendar.getInstance(Locale.getDefault());

        // Index 0 of amPmLabels is the AM label and index 1 is the PM label.
        final String amPmText = (c.get(Calendar.AM_PM) == Calendar.AM) ? amPmLabels[0] : amPmLabels[1];

        int hour = 0;

        // In 12-hour format, HOUR 0 is shown as 12, so 00:07 reads 12:07 with the AM label. In
        // 24-hour format, HOUR_OF_DAY is used and the label is hidden.
        if ( !DateFormat.is24HourFormat(context) ) {
            hour = c.get(Calendar.HOUR);
            if (hour == 0) hour = 12;
            amPm.setVisibility(View.VISIBLE);
        } else {
            hour = c.get(Calendar.HOUR_OF_DAY);
            amPm.setVisibility(View.GONE);
        }


        // Splitting into tens and units keeps a leading zero: 9 becomes "0" and "9", and 14:05
        // becomes 1, 4, 0, 5.
        int hour1 = hour / 10;
        int hour2 = hour % 10;

        int minute = c.get(Calendar.MINUTE);

        int minute1 = minute / 10;
        int minute2 = minute % 10;

        h1.setText(String.valueOf(hour1));
        h2.setText(String.valueOf(hour2));

        m1.setText(String.valueOf(minute1));
        m2.setText(String.valueOf(minute2));

        h1.invalidate();
        h2.invalidate();

        m1.invalidate();
        m2.invalidate();

        // The label text is set even when the label is hidden.
        amPm.setText(amPmText);
    }

}
