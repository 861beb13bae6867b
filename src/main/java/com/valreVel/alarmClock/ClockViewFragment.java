/*
 * Shows a full-screen clock in a FrameLayout the fragment builds itself, switching between an
 * analog clock (mode 0) and a flip clock (mode 1). A mode change goes through showClockView, which
 * fades out the other mode's view and posts to swapHandler 199 ms later. swapHandler then shows
 * the view for the new mode, reusing or creating it, fades it in and restarts tickHandler.
 * tickHandler redraws the clock in a loop, started in onResume and cleared in onPause. clockMode,
 * themeId and nightstandMode are saved in onSaveInstanceState and restored in onCreate, and
 * touches on the clock are reported to the activity as taps.
 */
package com.valreVel.alarmClock;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.valreVel.alarmClock.AlarmDialogListeners.OnClockTapListener;
import com.valreVel.widget.AnalogClockView;

import java.util.Calendar;

public class ClockViewFragment extends BaseDTFragment implements View.OnTouchListener, ValueListener {

	/**
	 * Static, so it is shared by every instance of this fragment. swapHandler sets it when the
	 * flip clock is shown, and isIdle measures milliseconds from it.
	 */
	static double lastTouchTime = 0;
	// 0 = analog clock, 1 = flip clock
	private int clockMode;
	/**
	 * Only read when a new analog view is created, so changing it does not alter a view that
	 * already exists.
	 */
	private boolean showGears = true;
    private int themeId = 0;
    /**
     * When true, the analog clock is not animated and every touch on the clock counts as a tap.
     */
    private boolean nightstandMode = false;

    /**
     * Fixed ids given to the flip and analog views. swapHandler uses them to find a view it can
     * reuse, and isReplacedClockView uses them to pick which view to fade out.
     */
    int flipClockViewId = 8947848;
    int analogClockViewId = 8947849;

    public static ClockViewFragment newInstance(long clockId) {
        ClockViewFragment f = new ClockViewFragment();
        Bundle args = new Bundle();
        args.putLong("id", clockId);
        f.setArguments(args);
        return f;
    }

	@Override
	 public void onDestroyView() {
		super.onDestroyView();
		// Drops any pending swap, so swapHandler never runs against the container of a destroyed
		// view.
		swapHandler.removeCallbacksAndMessages(null);
	}

	public void setShowGears(boolean showGears) {
		this.showGears = showGears;
	}

    @Override
    public void onToggled(boolean state) {
        nightstandMode = state;
        // Only the analog clock reacts; its animation is switched off while nightstand mode is on.
        if (getView() != null && clockMode == 0) {
            AnalogClockView analogClock = (AnalogClockView) getView().findViewById(R.id.analog_clock);
            if (analogClock != null) {
                analogClock.animate(!nightstandMode);
            }
        }
    }

    public void setClockTheme(int themeId) {
        // Stored even when there is no view yet, so createClockView applies it to the next analog
        // clock it builds.
        this.themeId = themeId;

        if (getView() != null && clockMode == 0) {
            AnalogClockView analogClock = (AnalogClockView) getView().findViewById(R.id.analog_clock);
            if (analogClock != null) {
                analogClock.setTheme(this.themeId);
                analogClock.animate(!nightstandMode);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restored before onCreateView runs, so the first view built uses the saved mode and
		// theme.
		if (savedInstanceState!=null) {
			clockMode  = savedInstanceState.getInt("ClockMode");
			themeId  = savedInstanceState.getInt("ClockTheme");
            nightstandMode = savedInstanceState.getBoolean("NightstandMode");
		}
	}

    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("ClockMode", clockMode);
		savedInstanceState.putInt("ClockTheme", themeId);
        savedInstanceState.putBoolean("NightstandMode", nightstandMode);
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final Context context = getActivity().getApplicationContext();
		FrameLayout view = new FrameLayout(context);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// onSelected finds this container again through the id 666666.
		view.setId(666666);

		// Even the first clock goes through the delayed swap, so the container stays empty for 199
		// ms.
		showClockView(new InflaterHolder(inflater,view),clockMode);
		return view;
	}

    /**
     * Builds a new view for the current clockMode. On OutOfMemoryError it finishes the activity
     * and returns null, which swapHandler checks for.
     */
    private View createClockView(LayoutInflater inflater) {
        try {
            View clockView = null;
            Context context = getActivity().getApplicationContext();

            if (clockMode == 1) {
                clockView = FlipClockHelper.createFlipClock(context, true, 499);
            } else if (clockMode == 0) {
                clockView = AnalogClockUtil.createAnalogClock(context, true, 999, themeId);
                AnalogClockView analogClock = (AnalogClockView) clockView.findViewById(R.id.analog_clock);
                // Controls are drawn only in landscape and only when gears are shown.
                analogClock.setDrawControls( showGears && AlarmUtils.isLandscape(context));
                analogClock.setDrawGears(showGears);
                analogClock.animate(nightstandMode ? false : true);
            }

            clockView.setOnTouchListener(this);
            return clockView;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();

            Activity activity = getActivity();
            if (activity != null)
                activity.finish();

            return null;
        }
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The tick loop starts before the hands are first set to the next alarm's time.
		startTicking();
		updateClockTime();
	}

	@Override
	public void onPause() {
		super.onPause();
		stopTicking();
	}

	private AlphaAnimation createFadeAnimation(float fromAlpha, float toAlpha,
			int duration) {
		AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
		animation.setDuration(duration);
		// Fill-after keeps the final alpha, so a view faded to 0 stays invisible until swapHandler
		// sets it GONE.
		animation.setFillAfter(true);
		return animation;
	}

	public boolean isIdle() {
		// True once more than 4999 ms have passed since lastTouchTime. Because lastTouchTime
		// starts at 0, it is true until the flip clock is first shown.
		return System.currentTimeMillis() - lastTouchTime > 4999;
	}

	// True for the view of the clock that the selected mode replaces
	private boolean isReplacedClockView(View child) {
        // In mode 0 this is the view with flipClockViewId; in mode 1 it is the view with
        // analogClockViewId.
        boolean same = false;
		if (clockMode == 0) {
			if (child.getId() == flipClockViewId ) {
                same = true;
            }
		} else if (clockMode == 1) {
			if (child.getId() == analogClockViewId)
                same = true;
		}
        return same;
	}

    /**
     * Carries the inflater and the container through Message.obj to swapHandler.
     */
    private class InflaterHolder {
        LayoutInflater inflater;
        ViewGroup container;

        public InflaterHolder(LayoutInflater inflater, ViewGroup container) {
            this.inflater = inflater;
            this.container = container;
        }
    }

    private void showClockView(InflaterHolder inflaterHolder, int clockViewMode) {
		// The mode is set before the early returns, so it still takes effect if no view can be
		// shown yet.
		clockMode = clockViewMode;

		ViewGroup view = inflaterHolder.container;
		if (view == null) return;
        if (getActivity() == null) return;

		// Cancels a swap that is still pending, so after rapid mode changes only the last one is
		// handled.
		swapHandler.removeCallbacksAndMessages(null);

		for (int i = view.getChildCount() - 1; i >= 0; i--) {
			Log.d("ClockViewFragment", "CHILDREN: " + view.getChildCount());
            View child = view.getChildAt(i);
			if ( isReplacedClockView(child) ) {
				if (child.getAnimation() != null)
					child.getAnimation().cancel();
				// The 199 ms fade matches the 199 ms message delay, so the swap happens as the old
				// view reaches alpha 0.
				AlphaAnimation animation = createFadeAnimation(1, 0, 199);
				child.startAnimation(animation);
			}
		}

        Message msg = swapHandler.obtainMessage();
        msg.obj = inflaterHolder;
        swapHandler.sendMessageDelayed(msg,199);
	}

	/**
	 * Hides every child, then reuses the view with the mode's fixed id or creates one. The id is
	 * set again each time so that findViewById and isReplacedClockView find this view on later swaps.
	 */
	Handler swapHandler = new Handler() {

        @Override
		public void handleMessage(Message msg) {
            InflaterHolder inflaterHolder = (InflaterHolder) msg.obj;

			ViewGroup view = inflaterHolder.container;
			LayoutInflater inflater = inflaterHolder.inflater;

            // Hides every child, including the one about to be reused; that view is made visible
            // again after it has been chosen.
            for (int i = view.getChildCount() - 1; i >= 0; i--) {
                View child = view.getChildAt(i);
                child.setVisibility(View.GONE);
            }

			View clockView;
			if ( clockMode == 0) {
                if ( (clockView = view.findViewById(analogClockViewId)) == null) {
                    clockView = createClockView(inflater);
                    // null when out of memory; createClockView has finished the activity
                    if (clockView == null)
                        return;
                    view.addView(clockView);
                }
                clockView.setId(analogClockViewId);
			} else {
                // Showing the flip clock resets the idle timer, so isIdle stays false for the next
                // 5 seconds.
                lastTouchTime = System.currentTimeMillis();
                if ( (clockView = view.findViewById(flipClockViewId)) == null) {
                    clockView = createClockView(inflater);
                    if (clockView == null)
                        return;
                    view.addView(clockView);
                }
                clockView.setId(flipClockViewId);
			}

            clockView.setVisibility(View.VISIBLE);

            if ( clockMode == 0) {
				AlphaAnimation animation = createFadeAnimation(0, 1, 999);
                clockView.startAnimation(animation);

                // setHandDelay(149.0F) is applied only when no flip clock was shown in the last 5
                // seconds.
                if (isIdle()) {
                    AnalogClockView analogClock = (AnalogClockView) clockView.findViewById(R.id.analog_clock);
                    analogClock.setHandDelay(149.0F);
                }
			} else if (clockMode == 1) {
                AlphaAnimation animation = createFadeAnimation(0, 1, 1499);
                clockView.startAnimation(animation);
            }

			// Sets the analog hands to the next alarm's time.
			updateClockTime();

			// Clears any queued tick before sending one, so only one tick chain runs at a time.
			tickHandler.removeCallbacksAndMessages(null);
			tickHandler.sendEmptyMessage(0);
		}
	};

    @Override
    public void onSelected(int clockViewMode) {
        // Looks up the container by id 666666 and uses a fresh inflater from the activity.
        clockMode = clockViewMode;

        if (getView() == null) return;

        final ViewGroup viewGroup = (ViewGroup) getView().findViewById(666666);

        if (getActivity() == null) return;

        final LayoutInflater inflater = LayoutInflater.from(getActivity());

        showClockView( new InflaterHolder(inflater, viewGroup), clockViewMode);
    }

	private void startTicking() {
		tickHandler.sendEmptyMessage(0);
	}

	private void stopTicking() {
		tickHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Points the analog hands at the clock time when the next alarm fires; the flip clock is
	 * ignored. For example, with 12,330,000 ms left (3 h 25 min 30 s) at 10:50:40, the calendar
	 * moves to 14:16:10, so HOUR gives 2 and the minute is 16. The % 24 drops whole days, which
	 * still gives the same time on the face.
	 */
	public void updateClockTime() {
		if (clockMode != 0 || getView() == null)
            return;
        AnalogClockView analogClock = (AnalogClockView) getView().findViewById(R.id.analog_clock);
        if (analogClock == null) return;
        long timeMillis = AlarmStore.getTimeUntilNextAlarm( getActivity().getApplicationContext() );
        if (timeMillis > 0) {
			int hours = (int)( Math.floor((timeMillis / (60 * 60 * 1000)) % 24) );
			int minutes = (int)( Math.floor((timeMillis / (60 * 1000)) % 60) );
	        Calendar c = Calendar.getInstance();
	        c.add(Calendar.HOUR_OF_DAY, hours);
	        c.add(Calendar.MINUTE, minutes);
	        c.add(Calendar.MILLISECOND, (int) (timeMillis % (60 * 1000)));
	        int h = c.get(Calendar.HOUR);
	        h = (h==12)?0:h;
	        int m = c.get(Calendar.MINUTE);
	        analogClock.setHourMinuteAnimated(h,m,true);
        } else {
            // With no upcoming alarm, -1 is passed for both hour and minute.
            analogClock.setHourMinute(-1, -1);
        }
	}

    private void refreshClock() {
        if ( getActivity() == null ) return;
        final Context context = getActivity().getApplicationContext();

        // The flip digits are updated from the current time; any other mode updates the analog
        // clock.
        if (clockMode == 1) {
            FlipClockHelper.updateDigits(context, getView());
        } else {
            AnalogClockUtil.updateAnalogClock(getView());
        }
    }

	/**
	 * Each message redraws the clock and schedules the next one. The delay is 999 ms for the flip
	 * clock and 1000/30 = 33 ms (integer division) for the analog clock. The chain runs until
	 * stopTicking removes the pending messages.
	 */
	Handler tickHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
            refreshClock();

            // Schedule the next tick
			sendEmptyMessageDelayed(0, clockMode == 1?999:1000/30);
		}
	};

	private float getSwipeThreshold() {
		Context context = getActivity().getApplicationContext();
		// The threshold is 0.275 only for the analog clock in landscape, and 0 otherwise. At a
		// height of 800 px, a touch at y ≤ 220 is not consumed and is not a tap.
		return AlarmUtils.isLandscape(context)&&clockMode == 0?0.275f:0;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

        // Returning true on ACTION_DOWN is what lets this view receive the matching ACTION_UP. In
        // nightstand mode every down is consumed and every up counts as a tap.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (nightstandMode)
                return true;

            float swipeThreshold = getSwipeThreshold();
            if (event.getY() > swipeThreshold*v.getHeight()) {
                return  true;
            } else {
                return false;
            }
        } else if ( event.getAction() == MotionEvent.ACTION_UP) {
            // Outside nightstand mode, a release counts as a tap only below the threshold, the
            // same test used for ACTION_DOWN.
            if (nightstandMode) {
                notifyTapped(v);
                return true;
            }

            float swipeThreshold = getSwipeThreshold();
            if (event.getY() > swipeThreshold*v.getHeight()) {
                notifyTapped(v);
                return  true;
            } else {
                return false;
            }
        }
        return false;
	}

	private void notifyTapped(View v) {
		// Does nothing unless the activity implements OnClockTapListener.
		if (getActivity() instanceof OnClockTapListener)
			((OnClockTapListener) getActivity()).onClockTapped(this);
	}
}
