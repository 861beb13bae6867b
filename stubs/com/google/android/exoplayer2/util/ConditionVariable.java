// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves.
package com.google.android.exoplayer2.util;

public final class ConditionVariable {
	private boolean isOpen;

	// returns whether it was closed before
	public synchronized boolean open() {
		if (isOpen) {
			return false;
		}
		isOpen = true;
		notifyAll();
		return true;
	}

	// returns whether it was open before
	public synchronized boolean close() {
		boolean wasOpen = isOpen;
		isOpen = false;
		return wasOpen;
	}

	// blocks until open
	public synchronized void block() throws InterruptedException {
		while (!isOpen) {
			wait();
		}
	}
}
