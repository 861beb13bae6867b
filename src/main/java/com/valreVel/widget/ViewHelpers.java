/*
 * Holds two nested callback types and no state; widgets take the implementations from their users.
 */
package com.valreVel.widget;

import android.view.View;

/**
 * Callback types shared by the widgets of this package.
 */
public class ViewHelpers {

	/**
	 * Told by DTTextView, DTButton and DTListView after their size changed.
	 */
	public interface SizeChangedListener {
		/**
		 * w and h are the new size and oldw and oldh the previous one.
		 */
		void onSizeChanged(View v, int w, int h, int oldw, int oldh);
	}

	/**
	 * Overscroll behaviour that a DTListView hands its overscroll to. attach runs when the helper is
	 * set and on each overscroll mode other than OVER_SCROLL_NEVER; onOverScrolled gets each
	 * vertical overscroll step. apply is what DTListView and DTScrollView use without a helper.
	 */
	public static abstract class OverScrollHelper {
		/**
		 * May run more than once for the same list, so an implementation must tolerate repeated
		 * attaching.
		 */
		public abstract void attach(DTListView list);

		public abstract void onOverScrolled(DTListView list, int deltaY);

		/**
		 * Used while a view has no helper. It runs from View's constructor, before the view's
		 * own fields are set, so it touches none of them; the platform's edge effect, set by
		 * setOverScrollMode, stays as it is.
		 */
		public static void apply(View view) {
		}
	}

}
