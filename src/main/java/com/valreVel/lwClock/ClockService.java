/*
 * Runs a live wallpaper that draws an analog clock through a ClockRenderer and, on Play Store
 * installs, gates it behind a license or signature check. A failed check freezes the hands at
 * 3:30:45 under two lines of text. onCreate registers the alarm receiver, builds the renderer and
 * sets up the checker. Each ClockEngine draws through its own handler's frame runnable, while
 * frameHandler separately pushes the current time every 11 ms. The shared field mode decides the
 * state: 0 shows live time, while 1 and 2 freeze the hands, add text and change what a tap opens.
 */
package com.valreVel.lwClock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.valreVel.alarmClock.R;
import com.valreVel.font.FontFactory;
import com.valreVel.util.AppVersionUtils;
import com.valreVel.util.NetUtils;
import com.valreVel.util.Prefs;
import com.valreVel.util.SystemUtils;
import com.valreVel.util.StringDecoder;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.util.Calendar;

public class ClockService extends WallpaperService 
{
	private Handler mainHandler;
	
	static {
		// Resolved once per class load. onCreate compares the running package with it to choose
		// how licensing is handled, and a tap in mode 2 launches it.
		licensedPackage = StringDecoder.decode("Y29tLmRvdWJsZVR3aXN0LmFsYXJtQ2xvY2tGcmVl");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created in onCreate so license callbacks post their showMessage calls onto the thread
		// that created the service.
		this.mainHandler = new Handler();
		Context context = getApplicationContext();
		// When the store package is absent, every licensing branch here and in onVisibilityChanged
		// is skipped.
		this.fromPlayStore = SystemUtils.isPackageInstalled(context, "com.android.vending");
		boolean doubleTappedAtStart = this.doubleTapped;
		boolean prefsParseBug = Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO;
		if (prefsParseBug && !"Samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		}
		
		// The receiver and the renderer are both in place before the request broadcast goes out,
		// so a reply carrying the alarm time can reach the renderer.
		registerAlarmReceiver();
		ensureRenderer();
		sendBroadcast(new Intent("com.valreVel.alarmClock.alarm.requestBroadcast").setPackage(getPackageName()));
		if (this.fromPlayStore) {
			// Under licensedPackage no checker is built. Message 2 is decided from two
			// AppVersionUtils flags, here and again each time the wallpaper becomes visible.
			if (getPackageName().equals(licensedPackage)) {
				if (AppVersionUtils.isFontChoiceUnderlined(context) && !AppVersionUtils.hasTicksPerMinute(context))
					showMessage(2);
			} else {
				// The first 20 bytes are copied before the in-place XOR, so the salt uses the
				// untransformed bytes and the key string uses the transformed ones. arraycopy
				// throws if keyBytes is shorter than 20.
				byte[] real = new byte[20];
				System.arraycopy(this.keyBytes, 0, real, 0, real.length);
				// Each byte is XORed with the low 8 bits of 238*(i+1), since * binds tighter than
				// &. For example, index 1 uses 476 & 255 = 220. The field itself is changed.
				for (int i = 0; i < this.keyBytes.length; i++)
					this.keyBytes[i] = (byte)(this.keyBytes[i] ^ (238 * (1 + i) & 0xFF));
				String key = null;
				try {
					key = new String(this.keyBytes, "UTF-8");
				} catch (Exception ee) { }
				// The device identifier is the secure android_id setting followed by the serial
				// that SystemUtils returns.
				String id = Settings.Secure.getString(getContentResolver(), "android_id") + SystemUtils.getSerialNumber(this);
				// The policy's stored data is protected with the 20-byte salt, the package name
				// and the device id, which ties it to this device and package.
				ServerManagedPolicy policy = new ServerManagedPolicy(this, new AESObfuscator(real, getPackageName(), id));
				this.licenseChecker = new LicenseChecker(this, policy, key);
			}
			// 172,800,000 ms is 2 days. After that long since install, a non-debuggable build
			// whose signature check fails goes to mode 1 at once. licenseCheckPending is set too,
			// which stops onVisibilityChanged from calling checkAccess.
			if (System.currentTimeMillis() - SystemUtils.getInstallTime(context) > 172800000L
					&& !SystemUtils.isDebuggable(context) && !AppVersionUtils.isSignatureValid(context)) {
				showMessage(1);
				this.licenseCheckPending = true;
			}
		}
	}
	
	private LicenseChecker licenseChecker;
	private boolean licenseCheckPending = false;
	private static String licensedPackage;
	private boolean doubleTapped = false;
	private int alarmHour = -1;
	private int alarmMinute = -1;
	private boolean fromPlayStore = false;
	
    private LicenseCheckerCallback licenseCallback = new LicenseCheckerCallback() {
        @Override
        public void allow(int policyReason) {
            // Only reason 256 counts as an allow. It stores the time under "LastTillatelseTime"
            // and posts showMessage(0), returning to live time.
            if (policyReason == 256) {
                long current = System.currentTimeMillis();
                Prefs.putLong(ClockService.this, "LastTillatelseTime", current);
                mainHandler.post(new Runnable() {
	                public void run() {
	                    showMessage(0);
	                }
                });
            }
        }

        @Override
        public void dontAllow(int policyReason) {
            if (policyReason != 256) {
                long current = System.currentTimeMillis();
                long lastNonDenial = Prefs.readLong(ClockService.this, "LastTillatelseTime", -1L);
                // Example: if the last allow was 5 days ago and install 3 days ago, both tests
                // pass and mode 1 is shown. If the last allow was 1 day ago, nothing changes.
                boolean deniedNotANewUser = lastNonDenial == -1L || current - lastNonDenial >= 345600000L;
                boolean longTimeSinceInstall = current - SystemUtils.getInstallTime(ClockService.this) > 172800000L;
                if (deniedNotANewUser && longTimeSinceInstall) {
                	mainHandler.post(new Runnable() {
                		public void run() {
                            showMessage(1);
                		}
                	});
                }
            }
        }
        
        // Errors change neither mode nor licenseCheckPending.
        @Override
        public void applicationError(int reason) { }
    };
	
	// Placeholder for the XOR-obfuscated licensing public key; its first 20 bytes also serve as the obfuscator salt.
	private byte[] keyBytes = {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	
	private int mode = 0;
	private Rect textBounds = null;
	private Paint textPaint = null;
	private String lineOne = null;
	private String lineTwo = null;
	
	/**
	 * Mode 0 only stores the mode, and updateTime resumes the hands. For a positive mode, paint,
	 * bounds and lines are built only while textPaint is null, so the lines are those of the first
	 * positive call. The hands are then set to 3:30:45 and stay there, because updateTime skips
	 * every mode other than 0.
	 */
	protected void showMessage(int mode) {
		this.mode = mode;
		if (mode > 0) {
			if (this.textPaint == null) {
				Resources res = getResources();
				this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				this.textPaint.setTextSize(res.getDimensionPixelSize(R.dimen.install_error_text_size));
				this.textPaint.setTypeface(FontFactory.getTypeface(this, Typeface.BOLD));
				this.textPaint.setARGB(255, 255, 255, 255);
				this.textBounds = new Rect();
				if (mode == 1) {
					this.lineOne = res.getString(R.string.install_error_one);
					this.lineTwo = res.getString(R.string.install_error_two);
				} else if (mode == 2) {
					this.lineOne = res.getString(R.string.trial_expired_one);
					this.lineTwo = res.getString(R.string.trial_expired_two);
				}
			}
			if (this.clockRenderer != null)
				this.clockRenderer.setTime(3, 30, 45);
		}
	} 
	
	/**
	 * Pushes wall-clock time into the renderer every 11 ms, apart from the engine's draw loop.
	 * Each message reposts itself until removeCallbacksAndMessages clears it.
	 */
	Handler frameHandler = new Handler() {
		public void handleMessage(Message msg) {
			updateTime();
			frameHandler.sendEmptyMessageDelayed(0, 11L);
		}
	};
	
	BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Missing extras default to -1 for hour and minute. The values are kept so a renderer
			// created later gets them through ensureRenderer.
			boolean hasAlarms = intent.getBooleanExtra("NoAlarms", false);
			int hour = intent.getIntExtra("AlarmHour", -1);
			int min = intent.getIntExtra("AlarmMin", -1);
			Log.d(null, "++++++++++++++++++++++++++++++");
			Log.d(null, "+ hasAlarms: " + hasAlarms);
			Log.d(null, "+ hour: " + hour);
			Log.d(null, "+ min: " + min);
			Log.d(null, "++++++++++++++++++++++++++++++");
			alarmHour = hour;
			alarmMinute = min;
			if (clockRenderer != null)
				clockRenderer.setAlarm(alarmHour, alarmMinute);
		}	
	};

	/**
	 * Creates the renderer lazily and hands it the stored alarm. Callers branch on the result
	 * before using clockRenderer.
	 */
	boolean ensureRenderer() {
		if (clockRenderer == null) {
			clockRenderer = new AnalogClockRenderer(getApplicationContext());
			clockRenderer.setAlarm(alarmHour, alarmMinute);
		}
		return (clockRenderer != null);
	}
	
	@Override
	public void onDestroy() {
		// Pending time ticks are cleared before the service goes away, so none runs against a
		// destroyed service.
		frameHandler.removeCallbacksAndMessages(null);
		unregisterAlarmReceiver();
		super.onDestroy();
	}

	private void registerAlarmReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.valreVel.alarmClock.alarm.set");
		// Targeting API 34, a receiver registered at run time must say (API 33 on) whether other apps may reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(alarmReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(alarmReceiver, filter);
	}

	private void unregisterAlarmReceiver() {
		unregisterReceiver(alarmReceiver);
	}

	private void updateTime() {
		if (clockRenderer != null && mode == 0) {
			// HOUR already runs 0–11, and % 12 keeps it in that range.
			int hour = Calendar.getInstance().get(Calendar.HOUR) % 12;
			int minute = Calendar.getInstance().get(Calendar.MINUTE);
			int second = Calendar.getInstance().get(Calendar.SECOND);
			clockRenderer.setTime(hour, minute, second);
		}
	}
	
	private ClockRenderer clockRenderer = null;
	private ClockEngine engine = null;
	/**
	 * Guards the engine assignment. Each onCreateEngine call overwrites the field with the newest
	 * engine.
	 */
	private Object engineLock = new Object();
	
	@Override
	public Engine onCreateEngine() {
		synchronized (engineLock) {
			engine = new ClockEngine();
			engine.setTouchEventsEnabled(true);
		}
		return engine;
	}

	class ClockEngine extends Engine {
		private final String tag = "ClockEngine";
		private float centerX;
		private float centerY;
		private float offsetX;
		private float offsetY;
		private boolean visible;
		/**
		 * A long press clears tapArmed, so the tap command ending that press is ignored. onCommand
		 * rearms it after every tap command.
		 */
		boolean tapArmed = true;
		double lastFrameTime = 0;
		double lastTouchTime = 0;
		double lastOffsetTime = 0;
		boolean offsetRecent = false;
		boolean touching = false;
		Handler handler = new Handler();
		private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				Log.d(tag, "((ON DOWN))");
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				Log.d(tag, "((LONG PRESS))");
				tapArmed = false;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float x, float y) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				Log.d(tag, "((TAP))");
				return false;
			}
		};
		GestureDetector gestureDetector = new GestureDetector(this.gestureListener);
		
		private GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				Log.d(tag, "((DOUBLE TAP))");
				boolean solved = doubleTapped;
				return false;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}
			
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return false;
			}
		};
		
		@Override
		public void onCreate(SurfaceHolder holder) {
			super.onCreate(holder);
			holder.setFormat(PixelFormat.RGBA_8888);
			// The double-tap listener is attached here, once the engine exists, not where the
			// detector is built.
			this.gestureDetector.setOnDoubleTapListener(this.doubleTapListener);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			this.handler.removeCallbacks(this.frameRunnable);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			this.visible = visible;
			if (visible) {
				if (fromPlayStore) {
					if (licenseChecker != null) {
						// checkAccess runs at most once while licenseCheckPending is false, and
						// only after 1,800,000 ms (30 minutes) since install and with a network.
						if (!licenseCheckPending && System.currentTimeMillis() - SystemUtils.getInstallTime(ClockService.this) > 1800000L
								&& NetUtils.isNetworkAvailable(ClockService.this)) {
							licenseCheckPending = true;
							licenseChecker.checkAccess(licenseCallback);
						}
					} else {
						Context context = getApplicationContext();
						if (AppVersionUtils.isFontChoiceUnderlined(context) && !AppVersionUtils.hasTicksPerMinute(context))
							showMessage(2);
						else
							showMessage(0);
					}
				}
				if (ensureRenderer()) {
					updateTime();
					// Pending ticks are removed before one is posted, so repeated visibility
					// events never stack several 11 ms loops.
					frameHandler.removeCallbacksAndMessages(null);
					frameHandler.sendEmptyMessageDelayed(0, 11L);
					// The surface frame can be 0 before onSurfaceChanged. Sizing then waits for
					// that callback.
					int x = getSurfaceHolder().getSurfaceFrame().width();
					int y = getSurfaceHolder().getSurfaceFrame().height();
					if (x > 0 && y > 0)
						clockRenderer.setSize(x, y);
				}
				drawFrame();
			} else {
				// Both loops stop while hidden. drawFrame also checks visible before posting
				// again.
				frameHandler.removeCallbacksAndMessages(null);
				this.handler.removeCallbacks(this.frameRunnable);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			// Zero sizes are ignored. centerX and centerY place the message text in drawFrame.
			if (width > 0 && height > 0) {
				ensureRenderer();
				this.centerX = (width / 2.0F);
				this.centerY = (height / 2.0F);
				clockRenderer.setSize(width, height);
				scheduleFrame();
			}
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			this.visible = false;
			this.handler.removeCallbacks(this.frameRunnable);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			this.offsetX = xOffset;
			this.offsetY = yOffset;
			// drawFrame uses this time to slow the frame rate during offset changes. offsetY is
			// stored, but drawFrame passes 0.
			lastOffsetTime = System.currentTimeMillis();
		}

		private void scheduleFrame() {
			this.handler.post(this.frameRunnable);
		}

		private final Runnable frameRunnable = new Runnable() {
			double frameTime = 0.0D;

			public void run() {
				frameTime = System.currentTimeMillis();
				drawFrame();
			}
		};
		

		@Override
		public void onTouchEvent(MotionEvent event) {
			// touching slows the frame rate in drawFrame. Every event also reaches the gesture
			// detector so a long press can disarm the tap.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				Log.d(this.tag, "((ACTION DOWN))");
				touching = true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				Log.d(this.tag, "((ACTION UP))");
				touching = false;
			}
			this.gestureDetector.onTouchEvent(event);
		}	
		
		@Override
		public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
			// Mode 1 opens this package's store page, mode 2 launches licensedPackage, and mode 0
			// toggles the theme. Failures from startActivity are swallowed. NEW_TASK is required
			// because the activity is started from a service.
			if (action.equals("android.wallpaper.tap")) {
				if (this.tapArmed) {
					if (mode == 1) {
						try {
							Intent intent = new Intent("android.intent.action.VIEW");
							String url = String.format("market://details?id=%s", getPackageName());
							intent.setData(Uri.parse(url));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
							startActivity(intent);
						} catch (Exception localException1) { }
					} else if (mode == 2) {
						try {
							Context context = getApplicationContext();
							startActivity(SystemUtils.getLaunchIntent(context, licensedPackage));
						} catch (Exception localException2) { }
					} else if (clockRenderer != null) {
						clockRenderer.toggleTheme();
					}
				}
				this.tapArmed = true;
			}
			return null;
		}
		
		void drawFrame() {
			// clockRenderer is used without a null check, so ensureRenderer must have run first.
			// The analog renderer's shouldDraw is always true, so reset is reached only with other
			// renderers.
			if (isPreview() || clockRenderer.shouldDraw(this.offsetX, 0)) {
				SurfaceHolder holder = getSurfaceHolder();
				Canvas canvas = null;
				try {
					canvas = holder.lockCanvas();
					if (canvas != null) {
						// Refreshing the time here keeps the hands current between the 11 ms
						// ticks.
						updateTime();
						clockRenderer.draw(canvas, this.offsetX, 0);
						if (mode > 0) {
							textPaint.getTextBounds(lineOne, 0, lineOne.length(), textBounds);
							float textTop = textBounds.top;
							// textBounds.top is negative, so the first baseline sits three text
							// heights above center and the second 1.5 heights below it. With top =
							// -40, the baselines are centerY-120 and centerY-60. right/2 serves as
							// half the width for centering.
							float y = this.centerY + 3 * textTop;
							canvas.drawText(lineOne, this.centerX - (textBounds.right / 2), y, textPaint);
							textPaint.getTextBounds(lineTwo, 0, lineTwo.length(), textBounds);
							canvas.drawText(lineTwo, this.centerX - (textBounds.right / 2), y - 1.5f * textTop, textPaint);
						}
					}
				} finally {
					// Unlocking in finally releases the canvas even when drawing throws. An
					// IllegalArgumentException from posting is printed and dropped.
					try {
						if (canvas != null)
							holder.unlockCanvasAndPost(canvas);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
			} else {
				clockRenderer.reset();
			}
			// Any queued frame is removed first, so at most one is pending. The delay is 69 ms
			// while touching or within 499 ms of an offset change, otherwise 1 ms. For example, an
			// offset change 200 ms ago gives 69.
			this.handler.removeCallbacks(this.frameRunnable);
			if (this.visible) {
				this.offsetRecent = System.currentTimeMillis() - lastOffsetTime < 499;
				int delay = this.touching || this.offsetRecent ? 69 : 1;
				this.handler.postDelayed(this.frameRunnable, delay);
			}
		}
	}
}
