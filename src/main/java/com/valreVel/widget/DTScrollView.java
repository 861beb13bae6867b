/*
 * A ScrollView whose setOverScrollMode logs an OutOfMemoryError instead of throwing it, and passes
 * the view to ViewHelpers.OverScrollHelper for any mode but OVER_SCROLL_NEVER.
 */
package com.valreVel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ScrollView;



public class DTScrollView extends ScrollView {
    public DTScrollView(Context context) {
        this(context, null);
    }
    
    public DTScrollView(Context context, AttributeSet attrs) {
        // Without an explicit style, the platform scroll view style supplies the defaults.
        this(context, attrs, android.R.attr.scrollViewStyle);
    }
    
    public DTScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    public void setOverScrollMode(int overscrollMode) {
        try
		{
			super.setOverScrollMode(overscrollMode);
		} catch(OutOfMemoryError e) {
			Log.e("DTScrollView", "Runing low on mem, couldn't set overscroll", e);
		}
		// The helper is applied even when the super call failed.
		if(overscrollMode != OVER_SCROLL_NEVER) {
			ViewHelpers.OverScrollHelper.apply(this);
		}
    }
}
