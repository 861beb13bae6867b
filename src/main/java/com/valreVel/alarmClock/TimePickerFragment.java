/*
 * Lets the user pick an alarm time on endless hour and minute wheels, plus an AM/PM wheel in
 * 12-hour mode, starting from config.mHour and config.mMin and writing back to them on OK and when
 * state is saved. Wheel positions can be any integer, including negative ones, so getHour and
 * getMinute reduce them modulo 24, 12 or 60, adding 12 when the AM/PM wheel sits on position 1.
 * Two listeners couple the wheels: a minute wrap steps the hour, and a 12-hour hour wrap flips
 * AM/PM. setupViews runs from onViewCreated, after is24Hour is known, because the listeners and
 * setSelectedTime branch on it.
 */
package com.valreVel.alarmClock;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.valreVel.alarmClock.AlarmDialogListeners.OnTimeSetListener;
import com.valreVel.widget.DTInfiniteSpinner;
import com.valreVel.widget.DTInfiniteSpinner.InfiniteAdapter;
import com.valreVel.widget.DTInfiniteSpinner.SpinnerListener;
import com.valreVel.widget.DTTextView;

/**
 * Shows an hour spinner, a minute spinner and, in 12-hour mode only, an AM/PM spinner. The result
 * goes to getActivity() only when getActivity() implements OnTimeSetListener.
 */
public class TimePickerFragment extends BaseDTFragment implements View.OnClickListener  {

    /**
     * The id is stored under the key "id" in the Bundle handed to setArguments.
     */
    public static TimePickerFragment newInstance(long id) {
        TimePickerFragment fragment= new TimePickerFragment();
        Bundle args = new Bundle();
        args.putLong("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Created in setupViews; each keeps the last value it saw so it can detect a wrap-around.
     */
    protected MinuteSpinnerListener minuteListener;
    protected HourSpinnerListener hourListener;

    /**
     * False until onViewCreated reads the system 24-hour setting; getHour, setSelectedTime and
     * HourSpinnerListener all branch on it.
     */
    boolean is24Hour = false;

    public TimePickerFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies the wheel positions into config before super.onSaveInstanceState runs, so the picked time outlives
        // the views.
        int hour = getHour(hourSpinner, amPmSpinner), minute = getMinute(minuteSpinner);
        // Reading the wheels here means a recreated fragment reopens on the time shown, not on the
        // time it started with.
        config.mHour = hour;
        config.mMin = minute;
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        return inflater.inflate(R.layout.time_picker, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set before setupViews, since the listener constructors and setSelectedTime depend on it.
        is24Hour = DateFormat.is24HourFormat(getActivity().getApplicationContext());
        setupViews(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void setupViews(Bundle savedInstanceState) {
        // The listeners are built first; their constructors take the starting values from config,
        // with the hour reduced modulo 12 in 12-hour mode.
        hourListener = new HourSpinnerListener();
        minuteListener = new MinuteSpinnerListener();

        View titleView = getView().findViewById(R.id.time_pick_title);
        hourSpinner = (DTInfiniteSpinner) getView().findViewById(R.id.roller_hours);
        minuteSpinner = (DTInfiniteSpinner) getView().findViewById(R.id.roller_mins);
        amPmSpinner = (DTInfiniteSpinner) getView().findViewById(R.id.roller_am);

        Button positiveButton = (Button) getView().findViewById(R.id.positive_button);
        Button negativeButton = (Button) getView().findViewById(R.id.negative_button);

        // Don't display the title in landscape mode.
        if (AlarmUtils.isLandscape(getActivity()))
            titleView.setVisibility(View.GONE);
        else
            titleView.setVisibility(View.VISIBLE);

        // Set the hour and minute adapters.
        hourSpinner.setAdapter(new TimeNumberAdapter(0));
        // Mode 0 makes an hour adapter and mode 1 a minute adapter.
        minuteSpinner.setAdapter(new TimeNumberAdapter(1));
        // Set listeners
        hourSpinner.setSpinnerListener(hourListener);
        minuteSpinner.setSpinnerListener(minuteListener);

        // Set AM/PM visibility based on 24 hour or 12 hour mode.
        if (is24Hour) {
            amPmSpinner.setVisibility(View.GONE);
        } else {
            amPmSpinner.setAdapter(new AmPmAdapter());
            // The AM/PM wheel gets extra spacing between items, taken from a dimension resource.
            int factor = getActivity().getResources().getDimensionPixelSize(R.dimen.time_pick_am_spacing_hack_xxx);
            amPmSpinner.setExtraItemSpacing(factor);
        }

        // Localize button strings.
        positiveButton.setText(R.string.set_time);
        negativeButton.setText(R.string.cancel);

        // Set click listeners for OK and Cancel.
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);

        // Set the time to what was previously set.
        setSelectedTime(config.mHour, config.mMin);

        // Set the deceleration factor.
        hourSpinner.setInertia(2.0f);
        amPmSpinner.setInertia(6.0f);
    }

    /**
     * In both modes the hour wheel is set to position h itself; in 12-hour mode the adapter shows
     * that position modulo 12, so h = 15 shows "03".
     */
    private void setSelectedTime(int h, int m) {
        // Set the new hour.
        if (is24Hour) {
            hourSpinner.setSelection(h);
        } else {
            hourSpinner.setSelection(h);
            // Select AM or PM.
            amPmSpinner.setSelection(h / 12);
        }
        // Set the new minute.
        minuteSpinner.setSelection(m);
    }

    /**
     * Reduces an unbounded wheel position to 0..59: 125 gives 5, and -1 gives ((-1 % 60) + 60) %
     * 60 = 59, since Java's remainder keeps the sign of a negative position.
     */
    private int getMinute(DTInfiniteSpinner spinner) {
        int mins;
        if (spinner.getSelectedItemPosition() >= 0) {
           mins = spinner.getSelectedItemPosition() % 60;
        } else {
           mins = ((spinner.getSelectedItemPosition() % 60) + 60) % 60;
        }
        return mins;
   }

   /**
    * In 24-hour mode the position is folded into 0..23, so -1 gives 23. In 12-hour mode it is
    * folded into 0..11 and 12 is added when the AM/PM wheel is on position 1: position -3 folds to
    * 9, which becomes 21 with PM.
    */
   private int getHour(DTInfiniteSpinner hourPicker, DTInfiniteSpinner amPmPicker) {
        int hours;
        if (is24Hour) {
            if (hourPicker.getSelectedItemPosition() >= 0) {
                hours = hourPicker.getSelectedItemPosition() % 24;
            } else {
                hours = ((hourPicker.getSelectedItemPosition() % 24) + 24) % 24;
            }
        } else {
            int pmFlag=1;
            int selected = amPmPicker.getSelectedItemPosition();
            // The AM/PM position is clamped to 0 or 1, so any out-of-range value still gives a
            // valid half of the day.
            pmFlag = Math.min(1, Math.max(0, selected)); // Clamp

            if (hourPicker.getSelectedItemPosition() >= 0) {
                hours = (hourPicker.getSelectedItemPosition() % 12) + pmFlag * 12;
            } else {
                hours = ((hourPicker.getSelectedItemPosition() % 12) + 12) % 12 + pmFlag * 12;
            }
        }
        return hours;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.positive_button: {
                // Both values are read before the callback, so the listener gets what the wheels
                // show at the moment of the click.
                int hours = getHour(hourSpinner, amPmSpinner);
                int minutes = getMinute(minuteSpinner);
                // The callback fires only if getActivity() implements the listener. config is updated either
                // way.
                if (getActivity() instanceof OnTimeSetListener)
                 ((OnTimeSetListener)getActivity()).onTimeSet(this, hours, minutes);

                // config is written after the callback returns, so during onTimeSet it still holds
                // the previous time.
                config.mHour = hours;
                config.mMin = minutes;
                break;
            }
            // Cancelling leaves config unchanged.
            case R.id.negative_button: {
                if (getActivity() instanceof OnTimeSetListener)
                    ((OnTimeSetListener)getActivity()).onTimeCancelled(this);
                break;
            }
        }
    }

    /**
     * Assigned in setupViews and null before it; onSaveInstanceState and every listener read them.
     */
    DTInfiniteSpinner hourSpinner, minuteSpinner, amPmSpinner;

    /**
     * Tracks the hour wheel modulo 12. A jump of more than 8 between two consecutive readings is
     * taken as crossing the 11/0 boundary and flips the AM/PM wheel by one step: last 11, current
     * 0 gives a difference of 11, so AM/PM changes. In 24-hour mode only last is updated.
     */
    protected class HourSpinnerListener implements SpinnerListener {

        int current;
        int last;

        public HourSpinnerListener() {
            if (is24Hour) {
                last = config.mHour;
            } else {
                // Kept modulo 12 in 12-hour mode so it is in the same range as current.
                last = config.mHour % 12;
            }
        }

        @Override
        public void onPositionChanged(float value) {
            current = hourSpinner.getSelectedItemPosition();

            if (current >= 0) {
                current = current;
            } else {
                // Negative positions are folded upward: -1 becomes 11, and -12 becomes 12, which
                // the following modulo turns into 0.
                current = (current % 12) + 12;
            }
            current %= 12;

            // A large jump means the hour wrapped around, so toggle AM/PM.
            if (!is24Hour) {
                if (Math.abs(current - last) > 8) {
                    if (amPmSpinner.getSelectedItemPosition() == 1)
                        amPmSpinner.spinSteps(-1);
                    else
                        amPmSpinner.spinSteps(1);
                }
            }

            last = current;
        }
    }

    /**
     * A minute change of more than 45 between consecutive readings is taken as crossing the 59/0
     * boundary. From 59 to 0 current is smaller, so the hour wheel steps by +1; from 0 to 59 it
     * steps by -1.
     */
    protected class MinuteSpinnerListener implements SpinnerListener {

        int current;
        int last;

        public MinuteSpinnerListener() {
            last = config.mMin;
        }

        @Override
        public void onPositionChanged(float value) {
            current = getMinute(minuteSpinner);

            // A large jump means the minutes wrapped around, so move the hour along.
            if (Math.abs(current - last) > 45) {
                if (current > last) {
                    hourSpinner.spinSteps(-1);
                } else {
                    hourSpinner.spinSteps(1);
                }
            }

            last = current;
        }
    }


    /**
     * In mode 0 it supplies 12 or 24 hour rows and in mode 1 it supplies 60 minute rows, both
     * reported as infinite, so getView receives unbounded and negative positions. It reads the
     * 24-hour setting into its own field, which hides the fragment's is24Hour.
     */
    public class TimeNumberAdapter extends BaseAdapter implements InfiniteAdapter {

        private boolean is24Hour = false;
        int count;
        private int mode;
        int hourValue, minuteValue;
        int range;

        TimeNumberAdapter(int mode) {
            this.mode = mode;
            is24Hour = android.text.format.DateFormat.is24HourFormat(getActivity().getApplicationContext());
        }

        @Override
        public int getCount() {
            if (mode == 0) { // Hour
                if (is24Hour) {
                    return 24;
                } else {
                    return 12;
                }
            } else
                return 60; // Minutes
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = (LayoutInflater.from(getActivity())
                        .inflate(R.layout.time_picker_slider_item, null));
            }
            DTTextView time = (DTTextView) convertView.findViewById(R.id.digits);

            if (mode == 0) { // Hour
                if (is24Hour)
                    count = 24;
                else
                    count = 12;

                hourValue = 0;
                if (position >= 0) {
                    hourValue = position;
                } else {
                    // Negative positions are shifted into range: with count 12, -13 gives 12 +
                    // (-1) = 11, and -12 gives 12, which the next line folds to 0.
                    hourValue = count + (position % count);
                }

                hourValue %= count;

                // In 12-hour mode hour 0 is shown as 12, as on a clock face.
                if (!is24Hour && hourValue == 0)
                    hourValue = 12;

                if (is24Hour && hourValue == 24)
                    hourValue = 0;

                String hours = String.valueOf(hourValue);
                // Pads single digits to two characters, so 7 shows as "07"; minutes are padded the
                // same way.
                if (hourValue < 10)
                    hours = "0" + hours;
                time.setText(hours);

            } else if (mode == 1) { // Minutes
                minuteValue = 0;

                range = 60;
                if (position >= 0) {
                    minuteValue = position;
                } else {
                    // Same folding as for hours: -61 gives 60 + (-1) = 59.
                    minuteValue = range + (position % range);
                }

                minuteValue %= range;

                String mins = String.valueOf(minuteValue);
                if (minuteValue < 10)
                    mins = "0" + mins;
                time.setText(mins);
            }

            return convertView;
        }

        @Override
        public boolean isInfinite() {
            return true;
        }
    }


    /**
     * Supplies two rows and is not infinite. getHour and setSelectedTime treat position 1 as the
     * afternoon half, so the labels from AlarmUtils.getAmPmStrings must come in that order.
     */
    public class AmPmAdapter extends BaseAdapter implements InfiniteAdapter {

        String[] amPmLabels;

        public AmPmAdapter() {
            amPmLabels = AlarmUtils.getAmPmStrings(getActivity().getApplicationContext());
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = (LayoutInflater.from(getActivity())
                        .inflate(R.layout.time_picker_slider_item_smaller, null));
            }
            DTTextView label = (DTTextView) convertView.findViewById(R.id.digits);
            label.setText(amPmLabels[position % 2]);

            return label;
        }

        @Override
        public boolean isInfinite() {
            return false;
        }
    }

}
