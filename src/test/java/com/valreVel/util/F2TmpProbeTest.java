package com.valreVel.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class F2TmpProbeTest {
	@Test
	public void probe() throws Exception {
		final android.content.Context c = RuntimeEnvironment.getApplication();
		System.out.println("PROBE main " + SizeChangeListener.isLandscape(c));
		final Object[] r = new Object[1];
		Thread t = new Thread() { public void run() { try { r[0] = SizeChangeListener.isLandscape(c); } catch (Throwable e) { r[0] = e; } } };
		t.start(); t.join();
		System.out.println("PROBE bg " + r[0]);
	}
}
