/*
 * Tests SystemUtils against the shadow package manager. The install time is taken once and kept,
 * so a later change to firstInstallTime still reads the first value, even after the in-memory
 * preferences cache is cleared. A package counts as installed only after the shadow manager is
 * given it.
 */
package com.valreVel.util;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The checks the rating and licence paths rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemUtilsTest {

	private Application app;

	@Before
	public void setUp() {
		// a new process: the preferences are empty, so is their process-wide cache
		Prefs.cache.clear();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void installTimeIsTakenOnceAndKept() {
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.firstInstallTime = 1000000L;
		assertEquals(1000000L, SystemUtils.getInstallTime(app));
		info.firstInstallTime = 5000000L;
		assertEquals(1000000L, SystemUtils.getInstallTime(app));
		// With the cache emptied the value must come from the stored preferences, and package info
		// now holds 5000000, so 1000000 proves it was persisted.
		Prefs.cache.clear();
		assertEquals(1000000L, SystemUtils.getInstallTime(app));
	}

	@Test
	public void storePresenceCheck() {
		// The shadow package manager starts with no store package installed.
		assertFalse(SystemUtils.isPackageInstalled(app, "com.android.vending"));
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		shadowOf(app.getPackageManager()).installPackage(store);
		assertTrue(SystemUtils.isPackageInstalled(app, "com.android.vending"));
	}
}
