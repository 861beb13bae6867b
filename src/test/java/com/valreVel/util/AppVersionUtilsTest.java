/*
 * Tests AppVersionUtils against a shadow package manager whose PackageInfo is edited in place, so
 * each test can set versionName and firstInstallTime. Every test starts with Prefs' cache emptied
 * and a bare FragmentActivity whose fragment manager hosts the dialogs. shown() drains the main
 * looper before looking a dialog up by tag, because dialog fragments are committed asynchronously.
 * Together the tests pin four rules: the first check stores "AppVersion", version parts compare as
 * numbers, release notes show once on a launcher start after an upgrade, and the rating prompt
 * shows once and either opens the market link or closes quietly.
 */
package com.valreVel.util;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.valreVel.alarmClock.AlarmListActivity;
import com.valreVel.alarmClock.R;
import com.valreVel.dialog.AlertDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Release notes after an upgrade and the one-time rating prompt, shown through AlertDialogFragment
 * in a FragmentActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class AppVersionUtilsTest {

	private Application app;
	private PackageInfo info;
	private FragmentActivity activity;
	private FragmentManager fm;

	@Before
	public void setUp() {
		// a new process: the preferences are empty, so is their process-wide cache
		Prefs.cache.clear();
		app = RuntimeEnvironment.getApplication();
		// This returns the object the shadow package manager serves, so later field writes are
		// seen by code that reads the package info.
		info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// The installed version is pinned to 1.0, which the release-notes test expects to find in
		// its message.
		info.versionName = "1.0";
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		fm = activity.getSupportFragmentManager();
	}

	/**
	 * If no fragment has this tag, the cast leaves dialog null and the next line throws
	 * NullPointerException rather than failing an assertion.
	 */
	private AlertDialogFragment shown(String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialogFragment dialog = (AlertDialogFragment) fm.findFragmentByTag(tag);
		assertTrue(dialog.getDialog().isShowing());
		return dialog;
	}

	@Test
	public void newVersionIsDecidedFromStoredVersionAndInstallAge() {
		// first run of a fresh install: no update
		info.firstInstallTime = System.currentTimeMillis() - 60 * 60 * 1000L;
		assertFalse(AppVersionUtils.isNewVersion(app));
		assertEquals("1.0", Prefs.readString(app, "AppVersion", null));
		assertFalse(AppVersionUtils.isNewVersion(app));
		// versions compare naturally: 1.10 is newer than 1.9
		info.versionName = "1.10";
		Prefs.putString(app, "AppVersion", "1.9");
		assertTrue(AppVersionUtils.isNewVersion(app));
	}

	@Test
	public void releaseNotesShowOnceWhenTheLauncherStartsTheUpdatedApp() {
		// A stored 0.9 against the installed 1.0 makes this launcher start an upgrade.
		Prefs.putString(app, "AppVersion", "0.9");
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		fm = Robolectric.buildActivity(AlarmListActivity.class, launch).setup().get().getSupportFragmentManager();
		AlertDialogFragment dialog = null;
		// Polls up to 1000 times at 10 ms of real time, about 10 s in all. The background task
		// runs on a real thread, and the result it posts reaches the main looper only when the
		// looper is idled.
		for (int i = 0; i < 1000 && dialog == null; i++) {
			// the check runs in an AsyncTask
			SystemClock.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			dialog = (AlertDialogFragment) fm.findFragmentByTag("ReleaseNotesDialog");
		}
		shown("ReleaseNotesDialog");
		String message = ((TextView) dialog.getDialog().findViewById(R.id.message)).getText().toString();
		assertTrue(message, message.contains("Release notes for version 1.0"));
		// By now the stored version has become 1.0, which is what keeps the notes from showing a
		// second time.
		assertFalse(AppVersionUtils.isNewVersion(app));

		dialog.getDialog().findViewById(R.id.positive_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button dismisses the fragment; it leaves the manager only once the looper
		// has run.
		assertNull(fm.findFragmentByTag("ReleaseNotesDialog"));
	}

	@Test
	public void ratingPromptShowsOnceAndOpensTheStorePage() {
		assertTrue(AppVersionUtils.shouldPromptRating(app));
		AppVersionUtils.showRatingDialog(app, fm);
		AlertDialogFragment dialog = shown("RatingDialog");
		// Showing the prompt records it, so it is offered only once.
		assertFalse(AppVersionUtils.shouldPromptRating(app));

		dialog.getDialog().findViewById(R.id.positive_button).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=" + app.getPackageName(), intent.getDataString());
	}

	@Test
	public void ratingPromptWithoutAStoreAppClosesWithoutACrash() {
		// no app handles the market link
		shadowOf(app).checkActivities(true);
		AppVersionUtils.showRatingDialog(app, fm);
		AlertDialogFragment dialog = shown("RatingDialog");
		dialog.getDialog().findViewById(R.id.positive_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(fm.findFragmentByTag("RatingDialog"));
	}
}
