/*
 * Lists the modes of a sliding queue, including two post-snap states.
 */
package com.valreVel.widget;

public interface DTSlidingQueueInterface {
	public enum State {
		INIT,
		SCROLLING,
		FLINGING,
		POST_SNAP_NEXT,
		POST_SNAP_PREV,
		IDLE
	}
}
