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
		void onSizeChanged(View v, int w, int h, int oldw, int oldh);
	}

}
