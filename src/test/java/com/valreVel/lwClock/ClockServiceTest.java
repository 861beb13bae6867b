/*
 * Runs the live-wallpaper ClockService under Robolectric with native graphics, has its ClockEngine
 * draw into a bitmap, and judges the result by counting pixel colours. startEngine creates the
 * service and an engine whose surface holder is that bitmap, then walks it through the calls the
 * system would make. runFrames advances real time and the main looper until the clock has faded
 * in. count and countHalfFace sample every second pixel for face or orange alarm-hand colours,
 * which lets the tests check hiding, alpha, the alarm hand's side and the store page opened on tap
 * after a refused licence.
 */
package com.valreVel.lwClock;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.valreVel.alarmClock.AlarmConfig;
import com.valreVel.alarmClock.AlarmStore;
import com.valreVel.widget.AnalogClockView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live wallpaper: its engine draws the analog clock, the alarm hand follows the alarm-set
 * broadcast, and the licence check (whose server always refuses) turns on the store message.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockServiceTest {

	/**
	 * W² / 16 is the threshold for a drawn face: sampling every second pixel, a circle W wide
	 * holds about π W² / 16 samples, so the threshold asks for roughly a third of them to be
	 * face-coloured.
	 */
	static final int W = 480, H = 800;

	/** The system's side of the wallpaper: a surface that is a bitmap. */
	static class BitmapSurface implements SurfaceHolder {
		/**
		 * Everything the engine draws ends up here, and count reads it back.
		 */
		final Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		public void addCallback(Callback c) { }
		public void removeCallback(Callback c) { }
		public boolean isCreating() { return false; }
		public void setType(int type) { }
		public void setFixedSize(int w, int h) { }
		public void setSizeFromLayout() { }
		public void setFormat(int format) { }
		public void setKeepScreenOn(boolean on) { }
		/**
		 * Each lock returns a new Canvas on the same bitmap, so every frame draws over the
		 * previous one and nothing is posted anywhere.
		 */
		public Canvas lockCanvas() { return new Canvas(bitmap); }
		public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		public void unlockCanvasAndPost(Canvas canvas) { }
		public Rect getSurfaceFrame() { return new Rect(0, 0, W, H); }
		public Surface getSurface() { return null; }
	}

	/**
	 * Set by startEngine; runFrames and the tests reach the renderer and its clock view through
	 * it.
	 */
	ClockService service;
	BitmapSurface surface = new BitmapSurface();

	/** Starts the service and an engine on the bitmap surface as the system would. */
	ClockService.ClockEngine startEngine() {
		service = Robolectric.setupService(ClockService.class);
		WallpaperService.Engine created = service.onCreateEngine();
		// The service's own engine is only checked for its type; drawing uses a subclass whose
		// surface holder is the bitmap surface and which never reports preview mode.
		assertTrue(created instanceof ClockService.ClockEngine);
		ClockService.ClockEngine engine = service.new ClockEngine() {
			@Override public SurfaceHolder getSurfaceHolder() { return surface; }
			@Override public boolean isPreview() { return false; }
		};
		// The same order the system uses: create, surface created, surface sized to W by H, then
		// visible.
		engine.onCreate(surface);
		engine.onSurfaceCreated(surface);
		engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, W, H);
		engine.onVisibilityChanged(true);
		return engine;
	}

	/**
	 * Runs the engine's frames until the clock's bitmaps are loaded, the face is drawn and the
	 * clock has faded in (the fade counts real milliseconds, so frames alone don't end it).
	 */
	void runFrames() throws InterruptedException {
		// clockRenderer and clockView are reached by reflection; the view's progress compared with
		// maxProgress tells whether the fade-in has finished.
		Object view = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "clockRenderer"), "clockView");
		// At most 1000 rounds, about 20 s of sleeping, before giving up. The loop ends early once
		// the face passes the threshold and progress has reached maxProgress.
		for (int i = 0; i < 1000 && (count(0, W, false) < W * W / 16 || ReflectionHelpers.<Float>getField(view, "progress")
				< ReflectionHelpers.<Float>getField(view, "maxProgress")); i++) {
			// The real sleep lets the fade's wall-clock milliseconds pass; idleFor then runs 50 ms
			// of the looper's clock, which includes the frame callbacks.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// A further 100 ms of looper time lets the frame after the fade ends be drawn too.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	int count(int x0, int x1, boolean orange) {
		int n = 0;
		// Only every second row and column is sampled, so counts are about a quarter of the pixels
		// in the region.
		for (int y = 0; y < H; y += 2)
			for (int x = x0; x < x1; x += 2) {
				int c = surface.bitmap.getPixel(x, y);
				// red above 212: the second hand's filtered edge over a gold hand is not orange
				boolean isOrange = Color.red(c) > 215 && Color.green(c) > 80 && Color.green(c) < 140 && Color.blue(c) < 70;
				// Near-white: red and green over 220 and blue over 200.
				boolean isFace = Color.red(c) > 220 && Color.green(c) > 220 && Color.blue(c) > 200;
				// The orange flag picks which of the two colour tests is counted.
				if (orange ? isOrange : isFace)
					n++;
			}
		return n;
	}

	@Test
	public void declaredAsALiveWallpaper() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		java.util.List<android.content.pm.ResolveInfo> found = app.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(app.getPackageName()),
				android.content.pm.PackageManager.GET_META_DATA);
		assertEquals(ClockService.class.getName(), found.get(0).serviceInfo.name);
		// With BIND_WALLPAPER as the required permission, only holders of that permission can bind
		// the service.
		assertEquals(android.Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);
		// the system reads the wallpaper's description from this xml
		android.content.res.XmlResourceParser xml = found.get(0).serviceInfo.loadXmlMetaData(
				app.getPackageManager(), WallpaperService.SERVICE_META_DATA);
		assertNotNull(xml);
		// Skips the prolog up to the first start tag, which must be wallpaper.
		while (xml.next() != android.content.res.XmlResourceParser.START_TAG) { }
		assertEquals("wallpaper", xml.getName());
	}

	@Test
	public void engineDrawsTheClock() throws Exception {
		ClockService.ClockEngine engine = startEngine();
		runFrames();
		// the face fills a circle as wide as the surface
		assertTrue(count(0, W, false) > W * W / 16);

		// hidden, it stops drawing
		engine.onVisibilityChanged(false);
		// Painting black and then running looper time means any face pixel now could only come
		// from a frame drawn while hidden.
		surface.bitmap.eraseColor(Color.BLACK);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(0, count(0, W, false));
	}

	/** Pixels of the face drawn at half alpha on the black: half as bright. */
	int countHalfFace() {
		// Red and green between 100 and 135 is the near-white face at half alpha on black: a
		// channel over 220 halves to about 110–128.
		int n = 0;
		for (int y = 0; y < H; y += 2)
			for (int x = 0; x < W; x += 2) {
				int c = surface.bitmap.getPixel(x, y);
				if (Color.red(c) > 100 && Color.red(c) < 135 && Color.green(c) > 100 && Color.green(c) < 135)
					n++;
			}
		return n;
	}

	/**
	 * Runs a fixed number of frames, each 20 ms of real time and 50 ms of looper time, for waits
	 * that have no condition to stop on.
	 */
	void runFrames(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	@Test
	public void fadedClockIsDrawnAtItsAlphaOnce() throws Exception {
		startEngine();
		runFrames();
		AnalogClockView clock = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "clockRenderer"), "clockView");
		// at half alpha, once the hands have settled and the clock draws from its cache, the face
		// is half as bright on the black; back at full alpha it is fully bright again
		clock.setAlpha(0.5f);
		Object hands = ReflectionHelpers.getField(clock, "handAnimator");
		// The hands animate on their own, so the face is judged only once isSettled reports true,
		// at most 500 frames later.
		for (int i = 0; i < 500 && !ReflectionHelpers.<Boolean>callInstanceMethod(hands, "isSettled"); i++)
			runFrames(1);
		// Five more frames let the cached drawing at the new alpha reach the surface.
		runFrames(5);
		assertTrue(countHalfFace() > W * W / 16);
		clock.setAlpha(1f);
		runFrames(5);
		assertTrue(count(0, W, false) > W * W / 16);
	}

	@Test
	public void alarmHandFollowsAlarmSetBroadcast() throws Exception {
		AlarmConfig alarm = new AlarmConfig();
		// The fields are set by reflection, and the fixed id 7 makes the second save below refer
		// to the same alarm.
		ReflectionHelpers.setField(alarm, "mId", 7L);
		ReflectionHelpers.setField(alarm, "mHour", 15);
		ReflectionHelpers.setField(alarm, "mMin", 0);
		AlarmStore.saveAlarm(RuntimeEnvironment.getApplication(), alarm);

		// the service asks for the next alarm when it starts; the app's receiver answers
		startEngine();
		runFrames();
		// At 15:00 the alarm hand points to 3 o'clock, on the right half: orange is expected from
		// 20 px right of centre, and none on the left.
		assertTrue(count(W / 2 + 20, W, true) > 20);
		assertEquals(0, count(0, W / 2, true));

		ReflectionHelpers.setField(alarm, "mHour", 21);
		AlarmStore.saveAlarm(RuntimeEnvironment.getApplication(), alarm);
		// Rescheduling sends the alarm-set broadcast that the service follows.
		AlarmStore.scheduleNextAlarm(RuntimeEnvironment.getApplication(), false);
		runFrames();
		// 21:00 is 9 o'clock, so the hand is now on the left half and the right half has no
		// orange.
		assertTrue(count(0, W / 2 - 20, true) > 20);
		assertEquals(0, count(W / 2, W, true));
	}

	@Test
	public void refusedLicenceShowsStoreMessage() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		pm.installPackage(store);
		PackageInfo own = pm.getInternalMutablePackageInfo(pkg);
		// Three days before now, in milliseconds: 3 * 24 * 3600 * 1000 = 259,200,000.
		own.firstInstallTime = System.currentTimeMillis() - 3 * 24 * 3600 * 1000L;
		// a debuggable build skips the signature check, so only the licence check can refuse
		own.applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;

		ClockService.ClockEngine engine = startEngine();
		Intent started = null;
		// Each round drains the looper, sends a tap and looks for a started activity; 500 rounds
		// of 20 ms give the licence check about 10 s to be refused.
		for (int i = 0; i < 500 && started == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			// The tap only starts something once the store message is on, so the loop repeats it
			// until an activity appears.
			engine.onCommand("android.wallpaper.tap", 0, 0, 0, null, false);
			started = shadowOf(service).getNextStartedActivity();
		}
		assertNotNull(started);
		// The data is the market link to this package's details page.
		assertEquals("market://details?id=" + pkg, started.getDataString());
	}
}
