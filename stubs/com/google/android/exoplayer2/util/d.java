// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// it keeps the obfuscated names the project calls.
// util.d = util.ConditionVariable.
package com.google.android.exoplayer2.util;

public final class d {
	private boolean isOpen;

	// open: returns whether it was closed before
	public synchronized boolean a() {
		if (isOpen) {
			return false;
		}
		isOpen = true;
		notifyAll();
		return true;
	}

	// close: returns whether it was open before
	public synchronized boolean b() {
		boolean wasOpen = isOpen;
		isOpen = false;
		return wasOpen;
	}

	// block until open
	public synchronized void c() throws InterruptedException {
		while (!isOpen) {
			wait();
		}
	}
}
