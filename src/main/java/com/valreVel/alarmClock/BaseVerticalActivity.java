/*
 * Runs a two-page vertical pager whose top page shows the next-alarm countdown and whose bottom
 * page hosts the clock fragment tagged "ClockView", and drives the dimming and stand modes layered
 * over it. Taps, page changes and clock-fragment taps all feed shared state: clockStyle,
 * standState and dimState. updateDimLevel maps the current page and standState to a dim level.
 * setDimLevel then animates a dark overlay, hides system UI through reflection and posts
 * brightness changes to two handlers. Once the top page exists, a self-rescheduling handler
 * refreshes the countdown every 15 seconds, and subclasses extend the pager through empty hook
 * methods.
 */
package com.valreVel.alarmClock;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.DTDirectionalViewPager;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.valreVel.graphics.ClockIconDrawable;
import com.valreVel.widget.AnalogClockView;
import com.valreVel.widget.DTImageView;
import com.valreVel.widget.DTSimpleRoundProgressBar;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The activity is the click listener for the top page's buttons, and it receives taps from the
 * clock fragment through onClockTapped.
 */
public class BaseVerticalActivity extends BaseActivity implements View.OnClickListener, AlarmDialogListeners.OnClockTapListener {
	
	/**
	 * Holds the Bundle passed to onCreate, which is null on a fresh start.
	 */
	protected Bundle savedState = null;
	
	protected DTDirectionalViewPager pager;
	
	/**
	 * Theme index handed to the clock fragment. handleStandToggle sets it to 1 only on entering
	 * stand state 2 with clockStyle 0, and resets it to 0 on the other transitions.
	 */
	protected int analogTheme = 0;
	/**
	 * Either 0 or 1. Only 0 combined with useAnalogClock enables the slider, the scroll fade and
	 * the half dim on the clock page. toggleClockStyle persists it through AlarmPrefs.
	 */
	protected int clockStyle;
	/**
	 * Dim level last applied by setDimLevel, from 0 to 3. setDimLevel compares the requested level
	 * against it to pick its fades, and it is saved across recreation.
	 */
	protected int dimState = 0;
	/**
	 * 0 means off; 1 and 2 are the two stand states, which updateDimLevel maps to dim levels 2 and
	 * 3.
	 */
	protected int standState = 0;
	/**
	 * Set in onResume. The page change listener reads it to add or clear the keep-screen-on flag.
	 */
	protected boolean keepScreenOn = false;
	protected boolean useAnalogClock;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.base_pager_activity);

        // Evaluated once at creation; updateDimLevel queries the orientation afresh instead of
        // reading this field.
        useAnalogClock = AlarmUtils.isLandscape(getApplicationContext());

		savedState = savedInstanceState;
		
		// Restores the three ints under the same keys onSaveInstanceState writes. clockStyle is
		// not taken from the bundle; it is reread from the preferences just below.
		if (savedInstanceState != null) {
			dimState = savedInstanceState.getInt("DimState");
			standState = savedInstanceState.getInt("StandState");
			analogTheme = savedInstanceState.getInt("AnalogTheme");
		}

		clockStyle = AlarmPrefs.getClockTheme(getApplicationContext());
		
		Resources res = getResources();
		// Two-layer icon whose index 0 is the flip-clock selector and index 1 the clock selector;
		// updateClockIcon transitions between them.
		clockIconDrawable = new ClockIconDrawable(new Drawable[] {
				res.getDrawable(R.drawable.ic_bar_flipclock_selector),
				res.getDrawable(R.drawable.ic_bar_clock_selector) });

		// setupPager has to run first because updateSliderState reads pager.
		setupPager();
		updateSliderState();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Ends the 15-second countdown loop so no further updateNextAlarm calls are queued once
		// the activity is destroyed.
		tickHandler.removeCallbacksAndMessages(null);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		boolean isNight = false;
		
		// Only desk dock mode counts as night; every other mode type leaves isNight false.
		UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        switch (uiModeManager.getCurrentModeType()) {
            case Configuration.UI_MODE_TYPE_DESK:
            	isNight = true;
            	break;
        }
        
        boolean autoPageFlip = false;
        
        // Auto flip stays off unless a subclass implements DimEnabledProvider.
        if (this instanceof DimEnabledProvider) {
        	autoPageFlip = ((DimEnabledProvider) this).isAutoFlipEnabled();
        }
        
        // When docked and auto flip is allowed, jumps to the clock page without animation.
        if (isNight && !isClockVisible() && autoPageFlip) {
			switchPage(false);
		}
		
		// Being docked forces keep-screen-on whatever the preference says.
		keepScreenOn = isNight || AlarmPrefs.isKeepScreenOn(getApplicationContext());
		
		// Keep the screen on while the clock is visible.
		if (keepScreenOn) {
			if (isClockVisible()) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}
	
	protected void onStart() {
		super.onStart();
		
		// If the clock theme changed while another activity was shown, apply it here.
		try {
			// toggleClockStyle switches between 0 and 1, so a stored value of 0 or 1 is reached
			// with one toggle. A NullPointerException raised here is printed, and the style is
			// left unchanged.
			if (AlarmPrefs.getClockTheme(getApplicationContext()) != clockStyle) {
				toggleClockStyle();
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// The flag is cleared on every pause. onResume and the idle-scroll handler add it again
		// when the clock page is showing.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt("DimState", dimState);
		outState.putInt("StandState", standState);
		outState.putInt("AnalogTheme", analogTheme);
	}
	
	/**
	 * Turns the pager's vertical scroll offset into a slide fraction from 0 to 1. That fraction
	 * rotates the left button and fades in the analog clock.
	 */
	protected DTDirectionalViewPager.OnScrollListener scrollListener = new DTDirectionalViewPager.OnScrollListener() {
		// Looked up lazily on the first scroll, when the page views already exist.
		DTImageView leftButton;
		
		// -1 means not yet computed. The value from the first scroll is cached and reused for
		// every later scroll.
		int slideDistance = -1;
		float slideFraction, angle;

		@Override
		public void onScroll(int elemScrolledY, int pageScrollY, int prevElemScrolledY, int prevPageScrollY) {
			if (leftButton == null) {
				leftButton = (DTImageView) findViewById(R.id.left_button);
			}
			
			if (slideDistance < 0) {
				slideDistance = computeSlideDistance();
			}
			
			// Example: a 1000 px pager with a 200 px handle gives a distance of 800. A pageScrollY
			// of 400 then yields a fraction of 0.5, a 90 degree rotation and a clock alpha of
			// 0.125.
			slideFraction = Math.min(1, Math.max(0, (float) pageScrollY / slideDistance));
			angle = slideFraction * 180f;
			
			leftButton.setBaseRotation(angle);
			
			if (useAnalogClock && clockStyle == 0) {
				AnalogClockView clock = (AnalogClockView) findViewById(R.id.analog_clock);
				
				if (clock != null) {
					// A cubic curve for the opacity makes the transition look smoother.
					clock.setAlpha(slideFraction * slideFraction * slideFraction);
					clock.setSlideIn(slideFraction);
				}
			}
		}
		
		// The travel distance is the pager height minus the next-alarm handle height, which stays
		// visible.
		private int computeSlideDistance() {
			int distance = (int) getResources().getDimension(R.dimen.next_alarm_height);

			return pager.getHeight() - distance;
		}
	};
	
	/**
	 * Connects the adapter, scroll listener and page listener to the pager view from
	 * base_pager_activity; onCreate calls it after setContentView.
	 */
	protected void setupPager() {
		pager = (DTDirectionalViewPager) findViewById(R.id.base_pager);
		pager.setAdapter(pagerAdapter);
		pager.setOnScrollListener(scrollListener);
		pager.setOnPageChangeListener(pageChangeListener);
	}
	
	protected void updateSliderState() {
		// The slider is only enabled when useAnalogClock is true and clockStyle is 0.
		boolean useSlider = (useAnalogClock && clockStyle == 0);
		
		pager.setSliderEnabled(useSlider);
	}
	
	protected void updateAnalogClockAlpha() {
		// Snap the analog clock to fully transparent or fully opaque, depending on the current page.
		if (useAnalogClock) {
			AnalogClockView analog = (AnalogClockView) findViewById(R.id.analog_clock);
			
			if (analog != null) {
                // The top page (index 0) gives a fully transparent clock; the clock page gives
                // 255.
                analog.setAlpha(pager.getCurrentItem() == 0 ? 0 : 255);
			}
		}
	}
	
	protected boolean isStandActive() {
		// Both stand states, 1 and 2, count as active.
		return standState != 0;
	}
	
	/**
	 * Sets or clears the activity as click listener on the four views found under root. It then
	 * refreshes the swipe lock, because the pager must not page while stand mode is active.
	 */
	protected void attachClickListeners(View root, boolean update) {
		View nextAlarm = root.findViewById(R.id.next_alarm),
				icon = root.findViewById(R.id.clockIcon),
				left = root.findViewById(R.id.left_button),
				leftAlt = root.findViewById(R.id.time_until_next);
		
		if (update) {
			left.setOnClickListener(this);
			nextAlarm.setOnClickListener(this);
			icon.setOnClickListener(this);
			leftAlt.setOnClickListener(this);
		} else {
			left.setOnClickListener(null);
			nextAlarm.setOnClickListener(null);
			icon.setOnClickListener(null);
			leftAlt.setOnClickListener(null);
		}
		
		pager.setPagingEnabled(!isStandActive());
	}
	
	/**
	 * Fixed two-page adapter that inflates plain views. Page 0 is the countdown page with the drag
	 * handle; page 1 is a frame that receives the clock fragment.
	 */
	protected PagerAdapter pagerAdapter = new PagerAdapter() {
		// Distinct page indices instantiated so far, used to fire onPagesAdded a single time.
		ArrayList<Integer> createdPages = new ArrayList<Integer>();
		boolean pagesAddedNotified = false;

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public Object instantiateItem(View root, int indx) {
			// The root here is the pager itself, so it is cast to DTDirectionalViewPager below.
			LayoutInflater inflater = LayoutInflater.from(root.getContext());
			
			View v;

			if (indx == 0) {
				v = inflater.inflate(R.layout.base_pager_fragment_top, null, false);
				
				((DTDirectionalViewPager) root).setHandle(v.findViewById(R.id.next_alarm),
						(int) getResources().getDimension(R.dimen.next_alarm_height));
				
				((DTSimpleRoundProgressBar) v.findViewById(R.id.time_until_next_progress)).setProgress(33);
								
				((DTDirectionalViewPager) root).addView(v, indx);
				
				// Called after the top view is added to the pager, so subclasses can look up its
				// views.
				onTopPageCreated();
				
				// Starts the tick loop: this first message fills in the countdown immediately, and
				// the handler then requeues itself every 15 seconds.
				tickHandler.sendEmptyMessage(0);
				
				// Attach the click listeners of the top page's views.
				attachClickListeners(v, true);
				
			} else {
				v = inflater.inflate(R.layout.base_pager_fragment_bottom, null, false);
				
				((DTDirectionalViewPager) root).addView(v, indx);
				
				// Runs after the bottom view is attached, so the fragment transaction is committed
				// once its page is in the pager.
				showClockFragment();
			}
			
			recordPage(indx);
			
			return v;
		}
		
		private void recordPage(int indx) {
			// Checking before adding keeps the list free of duplicates, so instantiating the same
			// index again is not counted twice.
			if (!createdPages.contains(new Integer(indx))) {
				createdPages.add(new Integer(indx));
			}
		}

		@Override
		public void destroyItem(View root, int arg1, Object view) {
			((DTDirectionalViewPager) root).removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// Pages are keyed by their own views, which is what instantiateItem returns.
			return view == obj;
		}

		@Override
		public Parcelable saveState() {
			// No adapter state is saved; pages are rebuilt after recreation.
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public void finishUpdate(View view) {
			// Fires onPagesAdded once, at the first update after both indices have been created.
			if (!pagesAddedNotified && createdPages.size() >= getCount()) {
				onPagesAdded();
				pagesAddedNotified = true;
			}

			// Each update snaps the analog clock alpha to match the current page.
			updateAnalogClockAlpha();

			// Notify that the page has settled after a short delay.
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onPageSettled();
				}
			}, 666);
		}
	};
	
	protected android.support.v4.view.ViewPager.OnPageChangeListener pageChangeListener = new android.support.v4.view.ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int indx) {
			// The dim level is recomputed as soon as a page is selected, and again when scrolling
			// settles.
			updateDimLevel(true);
		}

		@Override
		public void onPageScrolled(int indx, float ratio, int ratioStep) {
			// do nothing
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Only the idle state does any work, so a partial drag changes nothing.
			if (state == android.support.v4.view.ViewPager.SCROLL_STATE_IDLE) {
				updateClockIcon(true);
				updateDimLevel(true);
				
				// Reattach the click listeners to the next alarm view after the page change.
				View nextAlarm = findViewById(R.id.next_alarm);
				// Passing the next_alarm view as root works because a view's findViewById also
				// matches the view itself, not only its descendants.
				attachClickListeners(nextAlarm, true);
				
				// The screen is kept on only while the clock page is showing.
				if (keepScreenOn && isClockVisible()) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		}
	};
	
	/**
	 * Polls the clock icon: while it stays pressed, it checks again every 111 ms, and it refreshes
	 * the icon only once the icon is released.
	 */
	private Handler iconPressHandler = new Handler() {
		public void handleMessage(Message msg) {
			ImageView iv = (ImageView) findViewById(R.id.clockIcon);
			
			if (iv == null) {
				return;
			} else if (iv.isPressed()) {
				sendEmptyMessageDelayed(0, 111);
				return;
			}
			
			updateClockIcon(true);
		}
	};
	
	protected boolean isPending = false;
	/**
	 * Main-thread handler that runs the delayed onPageSettled calls and the level-2 fades.
	 */
	private Handler uiHandler = new Handler();

	// Refreshes the next alarm countdown every 15 seconds.
	protected Handler tickHandler = new Handler() {
		public void handleMessage(Message msg) {
			updateNextAlarm();
			// Each message triggers one refresh and queues the next; onDestroy's
			// removeCallbacksAndMessages ends the cycle.
			sendEmptyMessageDelayed(0, 15000);
		}
	};
	
	protected void toggleClockStyle() {
		// The style changes only when the ClockView fragment exists. Otherwise this method only
		// reattaches the listeners.
		ClockViewFragment clock = (ClockViewFragment) getSupportFragmentManager().findFragmentByTag("ClockView");
		
		if (clock != null && clock instanceof ValueListener) {
			// Values other than 0 and 1 are left as they are.
			if (clockStyle == 0) {
				clockStyle = 1;
			} else if (clockStyle == 1) {
				clockStyle = 0;
			}
			
			clock.onSelected(clockStyle);
			clock.setClockTheme(analogTheme);
			
			// The icon update goes through iconPressHandler, so it waits until the icon is no
			// longer pressed.
			iconPressHandler.sendEmptyMessageDelayed(0, 1);
			
			AlarmPrefs.setClockTheme(getApplicationContext(), clockStyle);
			
			updateDimLevel(true);
			
			if (useAnalogClock) {
				// The slider depends on clockStyle, so it is refreshed after the switch.
				updateSliderState();
			}
		}
		
		attachClickListeners(findViewById(R.id.next_alarm), true);
	}
	
	/**
	 * Off the clock page the level is always 0. On it, stand state 1 gives 2 and stand state 2
	 * gives 3. Otherwise, landscape with style 0 gives 1 and anything else gives 0. The stand
	 * levels always animate; the animate flag only affects levels 0 and 1.
	 */
	protected void updateDimLevel(boolean animate) {
		Log.i("BaseVerticalActivity", " > SETTING DIM LEVEL");
		
		if (isClockVisible()) {
			Log.i("BaseVerticalActivity", " >> CLOCK VISIBLE");
			
			if (standState == 1) {
				Log.i("BaseVerticalActivity", " >>> DAYSTAND");
				setDimLevel(2, true);
			} else if (standState == 2) {
				Log.i("BaseVerticalActivity", " >>> NIGHTSTAND");
				setDimLevel(3, true);
			} else {
				Log.i("BaseVerticalActivity", " >>> NO NIGHTSTAND");
				
				if (AlarmUtils.isLandscape(getApplicationContext()) && clockStyle == 0) {
					setDimLevel(1, animate);
				} else {
					setDimLevel(0, animate);
				}
			}
		} else {
			Log.i("BaseVerticalActivity", " >> CLOCK NOT VISIBLE");
			setDimLevel(0, animate);
		}
	}
	
	/**
	 * Shows a countdown to whichever is sooner: the earliest enabled alarm's trigger time or the
	 * end of the earliest snooze. It returns the chosen alarm. A missing alarm counts as
	 * Long.MAX_VALUE, so with neither present updateCountdown receives null and shows the no-alarm
	 * state.
	 */
	protected AlarmConfig updateNextAlarm() {
		AlarmConfig nextAlarm = AlarmStore.getNextEnabledAlarm(getApplicationContext());
		AlarmConfig nextSnoozed = AlarmStore.getNextSnoozedAlarm(getApplicationContext());
		
		long next = (nextAlarm == null
				? Long.MAX_VALUE
				: AlarmConfigUtils.getNextTriggerMillis(nextAlarm));
		
		long nextSnoozedMillis = (nextSnoozed == null
				? Long.MAX_VALUE
				: nextSnoozed.mSnoozeStartTime + nextSnoozed.mSnoozeDuration);
		
		// A tie goes to the enabled alarm.
		if (next <= nextSnoozedMillis) {
			updateCountdown(nextAlarm, next);
		} else {
			updateCountdown(nextSnoozed, nextSnoozedMillis);
			
			nextAlarm = nextSnoozed;
		}
		
		return nextAlarm;
	}
	
	/**
	 * Refreshes the clock fragment's time, the countdown text and the progress wheel. Returns true
	 * only when an alarm was shown; when the countdown text view is absent, it returns false
	 * without touching the wheel.
	 */
	protected boolean updateCountdown(AlarmConfig nextAlarm, long next) {
		boolean hasNextAlarm = false;
		
		ClockViewFragment clock = (ClockViewFragment) getSupportFragmentManager().findFragmentByTag("ClockView");
		
		if (clock != null) {
			clock.updateClockTime();
		}
		
		TextView countdownText = (TextView) findViewById(R.id.time_until_next);
		DTSimpleRoundProgressBar wheel = (DTSimpleRoundProgressBar) findViewById(R.id.time_until_next_progress);
		
		if (countdownText != null) {
			if (nextAlarm != null) {
				findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
				
				String str;
				long currMils = 1471228928;
				
				if (nextAlarm != null) {
					// Milliseconds left until the trigger; negative once that time has passed.
					currMils = next - System.currentTimeMillis();
					
					str = AlarmUtils.getTimeUntilAlarm(getApplicationContext(), currMils);
				} else {
					str = getResources().getString(R.string.no_alarm_scheduled);
				}

				// This is where the countdown time is set
				countdownText.setText(str.toUpperCase());

				if (currMils > 172800000) { // More than two days away
					wheel.setProgress(5);
				} else if (currMils > 86400000) { // Between one and two days away
					wheel.setProgress(10);
				} else if (currMils > 36000000) { // Between 10 hours and a day away
					// Rises from 10 at one day to 33 at ten hours across the 14-hour span of
					// 50400000 ms. At 17 hours out: 33 + round(-0.5 × 23) = 33 - 11 = 22.
					wheel.setProgress((int) (33 + (Math.round((36000000 - currMils)/50400000D * 23))));
				} else if (currMils > 7200000) { // Between 2 hours and 10 hours away
					// Rises from 34 at ten hours to 66 at two hours across the 8-hour span. At six
					// hours out: 66 + round(-0.5 × 32) = 50.
					wheel.setProgress((int) (66 + (Math.round((7200000 - currMils)/28800000D * 32))));
				} else {
					// Rises from 66 at two hours to 100 at the trigger time. At one hour out: 100
					// + round(-0.5 × 34) = 83.
					wheel.setProgress((int) (100 + (Math.round(-currMils/7200000D * 34))));
				}
				
				hasNextAlarm = true;
			} else {
				// With no alarm, the wheel empties and the whole progress layout is hidden.
				wheel.setProgress(0);
				countdownText.setText(getString(R.string.no_alarm_scheduled).toUpperCase());
				
				findViewById(R.id.progress_layout).setVisibility(View.GONE);
				
				hasNextAlarm = false;
			}
		}
		
		return hasNextAlarm;
	}

	/**
	 * Wall-clock time of the last style toggle made from the clock icon.
	 */
	double lastClickTime = 0;

	@Override
	public void onClick(View v) {
		// True when the analog style is showing on the clock page. In that case the next-alarm and
		// countdown views toggle stand mode instead of flipping pages.
		boolean checkDim = useAnalogClock && clockStyle == 0 && isClockVisible();
		
		// Looked up by the same tag that commitClockFragment uses; it is cast to ClockViewFragment
		// whenever stand mode toggles.
		Fragment analogCF = getSupportFragmentManager().findFragmentByTag("ClockView");
		
		if (!isStandActive()) {
			if (v.getId() == R.id.clockIcon) {
				// On the top page the icon opens the clock page; on the clock page it switches the
				// clock style.
				if (pager.getCurrentItem() == 0) {
					flipPage();
				} else {
                    toggleClockStyle();
					
					lastClickTime = System.currentTimeMillis();
				}
			} else if (v.getId() == R.id.left_button) {
				flipPage();
			} else if (v.getId() == R.id.next_alarm) {
				if (!checkDim) {
					flipPage();
				} else {
					toggleStandMode();
					((ClockViewFragment) analogCF).onToggled(isStandActive());
				}
			} else if (v.getId() == R.id.time_until_next) {
				if (!checkDim) {
					flipPage();
				} else {
					toggleStandMode();
					((ClockViewFragment) analogCF).onToggled(isStandActive());
				}
			}
		} else {
			// Inside stand mode, the icon and the left button always leave stand mode. The other
			// views leave it only when checkDim is false.
			if (v.getId() == R.id.clockIcon) {
				toggleStandMode();				
				((ClockViewFragment) analogCF).onToggled(isStandActive());
			} else if (v.getId() == R.id.left_button) {
				toggleStandMode();				
				((ClockViewFragment) analogCF).onToggled(isStandActive());
			} else if (v.getId() == R.id.next_alarm) {
				if (!checkDim) {
					toggleStandMode();				
					((ClockViewFragment) analogCF).onToggled(isStandActive());
				}
			} else if (v.getId() == R.id.time_until_next) {
				if (!checkDim) {
					toggleStandMode();	
					((ClockViewFragment) analogCF).onToggled(isStandActive());
				}
			} else if (v.getId() == R.id.dark_overlay) {
				if (!checkDim) {
					toggleStandMode();	
					((ClockViewFragment) analogCF).onToggled(isStandActive());
				}
			}
		}
	}
	
	private void flipPage() {
		switchPage(true);
	}
	
	/**
	 * Toggles between pages 0 and 1, animating over 333 ms or instantly. With the analog style it
	 * also sets the dim level directly: 1 for the clock page and 0 for the top page.
	 */
	private void switchPage(boolean animate) {
		int indx = (pager.getCurrentItem() == 0 ? 1 : 0);

        int duration = animate ? 333 : 0;
        pager.setCurrentItem(indx, animate, duration);
		
		if (useAnalogClock && clockStyle == 0) {
			if (indx == 1) {
				setDimLevel(1, true);
			} else if (indx == 0) {
				setDimLevel(0, true);
			}
		}
	}
	
	@Override
	public void onClockTapped(Fragment fragment) {
		// Taps on the clock fragment advance the stand cycle described on handleStandToggle.
		handleStandToggle((ClockViewFragment) fragment);
	}
	
	/**
	 * Each clock tap advances the stand state 0 → 1 → 2 → 0. With the analog style, the theme is
	 * also set to 0 on entry, 1 in state 2 and 0 on exit.
	 */
	protected void handleStandToggle(ClockViewFragment fragment) {
		if (clockStyle == 1) {
			if (standState == 0) {
				toggleStandMode();
				
				fragment.onToggled(true);
				
			} else if (standState == 1) {
				// Assigning the state directly bypasses toggleStandMode, so the listeners and the
				// swipe lock are not refreshed; only the dim level moves on to 3.
				standState = 2;
				updateDimLevel(true);
				
			} else if (standState == 2) {
				toggleStandMode();	
				fragment.onToggled(false);
			}
		} else if (clockStyle == 0) {
			if (standState == 0) {
				analogTheme = 0;
				fragment.setClockTheme(analogTheme);
				
				toggleStandMode();
				
				fragment.onToggled(true);
				
			} else if (standState == 1) {
				standState = 2;
				analogTheme = 1;
				
				fragment.setClockTheme(analogTheme);
				
				updateDimLevel(true);
				
			} else if (standState == 2) {
                analogTheme = 0;
                fragment.setClockTheme(analogTheme);

                toggleStandMode();

                fragment.onToggled(false);
			}
		}
	}
	
	/**
	 * Switches between off and stand state 1; state 2 is reached only through handleStandToggle.
	 * Leaving from state 2 with style 0 resets the theme to 0. Afterwards the dim level, the
	 * listeners and the swipe lock are refreshed.
	 */
	protected void toggleStandMode() {
		Log.d("BaseVerticalActivity", "SCREEN BRIGHTNESS: " + getWindow().getAttributes().screenBrightness);

		int old = standState;
		
		if (isStandActive()) {
			standState = 0;
			
			if (clockStyle == 0 && old == 2) {
				analogTheme = 0;
				((ClockViewFragment) getSupportFragmentManager().findFragmentByTag("ClockView"))
						.setClockTheme(analogTheme);
			}
		} else {
			standState = 1;
		}
		
		updateDimLevel(true);
		
		View nextAlarm = findViewById(R.id.next_alarm);

		Log.d("BaseVerticalActivity", "Attaching listeners: " + isStandActive() + " // stand mode: " + standState);

		attachClickListeners(nextAlarm, true);
	}
	
	/**
	 * Reads View.SYSTEM_UI_FLAG_LOW_PROFILE through reflection. If the field cannot be read, the
	 * exception is printed and the result is 0.
	 */
	protected int getLowProfileFlag() {
		int flags = 0;
		
		try {
			Class<?> c = View.class;
			
			Field f = c.getDeclaredField("SYSTEM_UI_FLAG_LOW_PROFILE");
			flags |= f.getInt(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return flags;
	}
	
	/**
	 * ORs STATUS_BAR_HIDDEN and SYSTEM_UI_FLAG_LOW_PROFILE. Each field is read in its own try
	 * block, so a missing one does not drop the other.
	 */
	protected int getHiddenStatusFlags() {
		int flags = 0;
		
		try {
			Class<?> c = View.class;
			
			Field f = c.getDeclaredField("STATUS_BAR_HIDDEN");
			flags |= f.getInt(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			Class<?> c = View.class;
			
			Field f = c.getDeclaredField("SYSTEM_UI_FLAG_LOW_PROFILE");
			flags |= f.getInt(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return flags;
	}

	/**
	 * Returns a fixed pixel height for each of four density buckets; any other densityDpi value
	 * falls back to 25.
	 */
	private int getStatusBarHeightOffset() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
		
		switch (displaymetrics.densityDpi) {
			case DisplayMetrics.DENSITY_HIGH:
				return 38;
			case DisplayMetrics.DENSITY_MEDIUM:
				return 25;
			case DisplayMetrics.DENSITY_LOW:
				return 19;
			case DisplayMetrics.DENSITY_XHIGH:
				return 50;
		}
		
		return 25;
	}
	
	/**
	 * Calls setSystemUiVisibility through reflection. For dim level 2 (isPager) it requests only
	 * low profile. For level 3 it also hides the status bar and, when useAnalogClock is false,
	 * makes the window fullscreen and pushes the pager down by the status bar height.
	 */
	private void applyImmersive(View decorView, boolean isPager) {
		try {
			int type = isPager
					? getLowProfileFlag()
							: getHiddenStatusFlags();
			
			Method m = View.class.getMethod("setSystemUiVisibility", Integer.TYPE);
			m.invoke(decorView, type);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		
		// The status bar offset is added once, when the window turns fullscreen.
		if (!isPager && !useAnalogClock
				&& (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			View basePager = findViewById(R.id.base_pager);
			ViewGroup.MarginLayoutParams mParams = (ViewGroup.MarginLayoutParams) basePager.getLayoutParams();
			// Example: on a high-density screen the top margin grows by 38 px, and clearImmersive
			// subtracts the same 38 px.
			mParams.topMargin = mParams.topMargin + getStatusBarHeightOffset();
			basePager.setLayoutParams(mParams);
		}
	}
	
	/**
	 * Resets system UI visibility to 0. For level 3 with useAnalogClock false, it also drops
	 * fullscreen and subtracts the status bar offset from the pager's top margin.
	 */
	private void clearImmersive(View decorView, boolean isPager) {
		try {
			Method m = View.class.getMethod("setSystemUiVisibility", Integer.TYPE);
			m.invoke(decorView, 0);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		
		if (!isPager && !useAnalogClock) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			View basePager = findViewById(R.id.base_pager);
			ViewGroup.MarginLayoutParams mParams = (ViewGroup.MarginLayoutParams) basePager.getLayoutParams();
			mParams.topMargin = mParams.topMargin - getStatusBarHeightOffset();
			basePager.setLayoutParams(mParams);
		}
	}
	
	/**
	 * Overlay alpha per step: index 0 is clear, 1 is half and 2 is fully dark. Levels 2 and 3 both
	 * use the full value.
	 */
	protected float[] dimLevels = new float[] {0f, 0.50f, 1f };
	
	/**
	 * Level 1 fades the next-alarm indication out and the overlay to half. Level 2 makes the
	 * overlay opaque and dims the buttons. Level 3 switches to status-bar-hidden mode and cuts the
	 * screen brightness. Fades run 333 ms only when animate is set and the level differs from
	 * dimState; otherwise they take 0 ms. When the next-alarm view is absent, nothing changes,
	 * dimState included.
	 */
	protected void setDimLevel(int level, boolean animate) {
		boolean changingLevels = animate && level != this.dimState;
		
		View nextAlarm = findViewById(R.id.next_alarm);
		Log.d("BaseVerticalActivity", " <><><><> NEXT ALARM INFO IS PRESENT: " + (nextAlarm != null));
		
		if (nextAlarm != null) {
			long duration = changingLevels ? 333 : 0;

			final View layout = nextAlarm.findViewById(R.id.next_alarm_indication_layout);
			final ImageView view = (ImageView) nextAlarm.findViewById(R.id.dark_overlay);
			// Captured before the switch overwrites dimState, so each branch knows which level it
			// is leaving.
			int oldState = dimState;
			
			if (level == 2) { // Entering level 2: dim the buttons
				applyImmersive(nextAlarm, true);
				
				Message msg = buttonBrightnessHandler.obtainMessage();
				// The button handler writes 0 for any non-negative value, so this only signals
				// "dim".
				msg.obj = 65f / 1000;
				buttonBrightnessHandler.sendMessageDelayed(msg, 1);
			}
			
			if (level < 2 && oldState >= 2) { // Leaving level 2
				clearImmersive(nextAlarm, true);
				
				Message msg = buttonBrightnessHandler.obtainMessage();
				// -1 hands button brightness back to the system setting.
				msg.obj = -1f;
				buttonBrightnessHandler.sendMessageDelayed(msg, 1);
			}
			
			if (level == 3) { // Entering level 3: dim the screen
				applyImmersive(nextAlarm, false);
				
				Message msg = screenBrightnessHandler.obtainMessage();
				
				// Style 1 dims to a screen brightness of 0.05; style 0 dims to 0.065.
				if (clockStyle == 1) {
					msg.obj = 50f / 1000;
				} else {
					msg.obj = 65f / 1000;
				}
				
				// Pending brightness messages are dropped first, so a restore queued earlier
				// cannot override the new dim value.
				screenBrightnessHandler.removeCallbacksAndMessages(null);
				screenBrightnessHandler.sendMessageDelayed(msg, 1);
			}
			
			if (level != 3 && oldState == 3) { // Leaving level 3
				clearImmersive(nextAlarm, false);
				
				Message msg = screenBrightnessHandler.obtainMessage();
				// -1 returns control of the screen brightness to the system.
				msg.obj = -1f;
				
				screenBrightnessHandler.sendMessageDelayed(msg, 1);
			}
			
			Log.d("BaseVerticalActivity", "DIM LEVEL: " + level);
			
			// Every level above 0 shows the overlay, which level 0 set from 0 hides.
			if (level != 0)
				view.setVisibility(View.VISIBLE);
			
			switch (level) {
				case 1:
					// Coming from level 0, or when not animating, the indication layout fades out
					// and the overlay fades to half.
					if (oldState == 0 || !changingLevels) {
						Animation fadeOut = createFade(1, 0, duration);

						Animation fadeIn = createFade(dimLevels[0], dimLevels[1], duration);

						layout.startAnimation(fadeOut);
						view.startAnimation(fadeIn);
					}

					// Coming from level 2 or 3, the overlay lightens from full to half. The
					// layout, held at 0 by fillAfter, stays hidden.
					if (oldState == 2 || oldState == 3) {
						Animation fadeIn = createFade(dimLevels[2], dimLevels[1], duration);
						view.startAnimation(fadeIn);
					}

					dimState = 1;
					break;
				case 2:
					// Every level-2 fade starts 111 ms later, through uiHandler.
					if (oldState == 1) {
						final Animation fadeIntro = createFade(dimLevels[1], dimLevels[2], duration);
						
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								view.startAnimation(fadeIntro);
							}
						}, 111);
						
					} else if (oldState == 0) {
						final Animation fadeOut = createFade(1, 0, duration);
						final Animation fadeOutLong = createFade(dimLevels[0], dimLevels[2], duration);
						
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {	
								layout.startAnimation(fadeOut);
								view.startAnimation(fadeOutLong);
							}
						}, 111);
						
					} else if (oldState == 2 || oldState == 3) {
						// Already dark, so these same-value fades only pin the layout at 0 and the
						// overlay at full.
						final Animation fadeOut = createFade(0, 0, duration);
						final Animation fadeOutLong = createFade(dimLevels[2], dimLevels[2], duration);
						
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {	
								layout.startAnimation(fadeOut);
								view.startAnimation(fadeOutLong);
							}
						}, 111);
					}
					
					dimState = 2;
					break;
				case 3:
					// No fade runs here; the overlay keeps the state it had, and the screen
					// brightness handler does the dimming.
					dimState = 3;
					
					break;
				default:
					if (oldState == 1) {
						// Coming back from level 1 takes three times the duration, 999 ms when
						// animated.
						Animation fadeIn = createFade(0, 1, duration * 3);
						Animation fadeOutLong = createFade(dimLevels[1], dimLevels[0], duration * 3);
						
						layout.startAnimation(fadeIn);
						view.startAnimation(fadeOutLong);
						
					} else if (oldState == 2 || oldState == 3) {
						Animation fadeIn = createFade(0, 1, duration);
						Animation fadeOutLong = createFade(dimLevels[2], dimLevels[0], duration);
						
						layout.startAnimation(fadeIn);
						view.startAnimation(fadeOutLong);
						
					} else if (oldState == 0) {
						// Already at 0, the overlay is hidden outright without an animation.
						view.setVisibility(View.INVISIBLE);
					}

					dimState = 0;
					break;
			}
		}
	}
	
	/**
	 * Writes LayoutParams.buttonBrightness through reflection: a non-negative request stores 0 and
	 * a negative one, the -1 restore, is stored as is. If the reflection fails, the attributes are
	 * still reapplied unchanged.
	 */
	Handler buttonBrightnessHandler = new Handler() {
		public void handleMessage(Message msg) {
			float f = (Float) msg.obj;
			
			WindowManager.LayoutParams lp = BaseVerticalActivity.this.getWindow().getAttributes();
			
			try {
				Field buttonBrightness = WindowManager.LayoutParams.class.getField("buttonBrightness");
				
				if (f >= 0) {
					buttonBrightness.set(lp, 0);
				} else {
					buttonBrightness.set(lp, f);
				}
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			
			BaseVerticalActivity.this.getWindow().setAttributes(lp);
		}
	};

    /**
     * Stores the posted float as the window's screen brightness: 0.05 or 0.065 to dim, -1 to
     * restore.
     */
    Handler screenBrightnessHandler = new Handler() {
		public void handleMessage(Message msg) {
            float f = (Float) msg.obj;
            WindowManager.LayoutParams lp = BaseVerticalActivity.this.getWindow().getAttributes();
            lp.screenBrightness = f;
            BaseVerticalActivity.this.getWindow().setAttributes(lp);

			Log.i("BaseVerticalActivity", "NEW BRIGHTNESS: " + lp.screenBrightness);
		}
	};
	
	/**
	 * fillAfter keeps the end alpha once the fade finishes, so a dimmed layer stays dimmed until
	 * the next fade.
	 */
	private AlphaAnimation createFade(float start, float end, long duration) {
		AlphaAnimation fade = new AlphaAnimation(start, end);
		fade.setDuration(duration);
		fade.setFillAfter(true);
		
		return fade;
	}
	
	/**
	 * Page 1 is the clock page.
	 */
	protected boolean isClockVisible() {
		return (pager.getCurrentItem() == 1);
	}
	
	protected ClockIconDrawable clockIconDrawable;
	
	/**
	 * On the clock page the icon transitions to the drawable index equal to clockStyle, and on the
	 * top page to the other index. For example, style 0 shows index 0 on the clock page and 1 on
	 * the top page; a style other than 0 or 1 leaves the drawable as it was.
	 */
	protected void updateClockIcon(boolean animate) {
		int flipDuration = animate ? 333 : 0;

		ImageView icon = (ImageView) findViewById(R.id.clockIcon);
		icon.setImageDrawable(clockIconDrawable);
		
		if (isClockVisible()) {
			switch (clockStyle) {
				case 0:
					clockIconDrawable.transitionTo(0, flipDuration);
					break;
				case 1:
					clockIconDrawable.transitionTo(1, flipDuration);
					break;
			}
		} else {
			switch (clockStyle) {
				case 0:
					clockIconDrawable.transitionTo(1, flipDuration);
					break;
				case 1:
					clockIconDrawable.transitionTo(0, flipDuration);
					break;
			}
		}
		
		icon.invalidate();
		
		// The click listener is set again each time, so the icon stays tappable after a refresh.
		icon.setOnClickListener(this);
	}
	
	/**
	 * Frame ids that subclasses may override; the bottom id is the container that receives the
	 * clock fragment.
	 */
	protected int getTopContentId() {
		return R.id.top_content_frag;
	}
	
	protected int getBottomContentId() {
		return R.id.bottom_content_frag;
	}
	
	protected void showClockFragment() {
		// The icon is refreshed after the commit, once the icon is no longer pressed.
		commitClockFragment();
		
		iconPressHandler.sendEmptyMessage(0);
	}
	
	/**
	 * Creates the ClockView fragment only while the back stack is empty. Before committing, it
	 * passes in the current style, stand state and theme.
	 */
	protected void commitClockFragment() {
		Fragment clockFrag = null;
		FragmentManager fm = getSupportFragmentManager();
		String tag = "ClockView";
		
		if (fm.getBackStackEntryCount() == 0) {
			clockFrag = createFragment(tag, getAlarmId(), false);

			if (clockFrag instanceof ValueListener) {
				((ValueListener) clockFrag).onSelected(clockStyle);
				((ValueListener) clockFrag).onToggled(isStandActive());
				((ClockViewFragment) clockFrag).setClockTheme(analogTheme);
			}
			
			FragmentTransaction ft = fm.beginTransaction();
			// Fade transition
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.replace(getBottomContentId(), clockFrag, tag);
			try {
				ft.commit();
			} catch (IllegalStateException e) {
				Log.e("BaseVerticalActivity", "commit failed", e);
			}
		}
	}

	/**
	 * Called when the top page of the pager has been created.
     */

	protected void onTopPageCreated() {
	}

	/**
	 * Hook called 666 ms after each pager update.
	 */
	protected void onPageSettled() {
    }

	/**
	 * Hook called once, after both pages have been instantiated.
	 */
	protected void onPagesAdded() {
	}
	
	/**
	 * Implemented by subclasses; onResume consults it only to decide whether to flip to the clock
	 * page automatically while docked.
	 */
	public interface DimEnabledProvider {
		public boolean isAutoFlipEnabled();
	}
}
