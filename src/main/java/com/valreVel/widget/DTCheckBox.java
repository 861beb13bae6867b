/*
 * A CheckBox that widens its left padding by 6 dp on top of any padding from XML, which moves the
 * label away from the box.
 */
package com.valreVel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class DTCheckBox extends CheckBox {

	public DTCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// shift the CheckBox text to the right by 6dp
		float scale = context.getResources().getDisplayMetrics().density;
		// Converts dp to pixels, rounding to nearest: at density 2.0, 6*2+0.5 = 12.5, which
		// truncates to 12 px.
		int padding = (int) (6 * scale + 0.5f);
		setPadding(padding + getPaddingLeft(), getPaddingTop(),
                  getPaddingRight(), getPaddingBottom());
	}

}
