/*
 * Extends LinearLayout with two measuring features. One takes an exact width from an anchor view
 * found by id in the root view. The other paints a background stitched from top, middle and bottom
 * drawables and rounds the measured height up, so the middle section fills a whole number of
 * steps. The constructor reads both from attributes. When pressable is false, setPressed drops all
 * press changes.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.valreVel.alarmClock.ResourceIds;
import com.valreVel.drawable.ThreePartDrawable;

public class DTLinearLayout extends LinearLayout {

	/**
	 * Child whose padding is cleared whenever the height is rounded up; 0 means none.
	 */
	private int paddingViewId = 0;
	private int stepHeight = 0;
	/**
	 * Combined height of the top and bottom pieces; the layout is never made shorter than this.
	 */
	private int backgroundHeight = 0;
	private ThreePartDrawable threePartBackground = null;
	private boolean pressedEnabled = true;
	/**
	 * -1 means no anchor, so the width is measured normally.
	 */
	private int anchorViewId = -1;
	
	public DTLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				ResourceIds.StyleableIds.DTLinearLayout);
		try {
			pressedEnabled = a.getBoolean(ResourceIds.StyleableIds.DTLinearLayout_pressable, pressedEnabled);
			Drawable top = a.getDrawable(ResourceIds.StyleableIds.DTLinearLayout_backgroundTop);
			Drawable middle = a.getDrawable(ResourceIds.StyleableIds.DTLinearLayout_backgroundMiddle);
			Drawable bottom = a.getDrawable(ResourceIds.StyleableIds.DTLinearLayout_backgroundBottom);
			// The three-part background is installed only if all three drawables exist with
			// non-zero heights; otherwise an error is logged and the default background stays.
			if (top != null && middle != null && bottom != null) {
				backgroundHeight = top.getIntrinsicHeight() + bottom.getIntrinsicHeight();
				stepHeight = middle.getIntrinsicHeight();
				if (backgroundHeight != 0 && stepHeight != 0) {
					paddingViewId = a.getResourceId(ResourceIds.StyleableIds.DTLinearLayout_padChild, 0);
					threePartBackground = new ThreePartDrawable (top, middle, bottom);
					setBackgroundDrawable(threePartBackground);
				} else {  
					Log.e ("DTLinearLayout", "zero height three background assets");
				}
			}
			anchorViewId = a.getResourceId(ResourceIds.StyleableIds.DTLinearLayout_widthRef, anchorViewId);
		} finally {
			a.recycle();
		}		
	}
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	
    	// Uses the anchor only once it has a non-zero measured width. Taking this branch returns
    	// early, which skips the height rounding below.
    	if (anchorViewId != -1) {
    		View root  = this.getRootView();
    		if (root != null) {
	    		View anchor = root.findViewById(anchorViewId);
	    		if (anchor != null) {
	    			int width = anchor.getMeasuredWidth();
	    			if (width != 0) {
	    				super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
	    				return;
	    			}
	    		}
    		}
    	}
    	
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	if (threePartBackground != null) {
    		int height = this.getMeasuredHeight();
    		if (height != 0) {
    			int newHeight = 0;
    			// Example: top and bottom 40, step 10, measured 73 gives a leftover of 33 % 10 =
    			// 3, a gain of 7 and a new height of 80. Measured 30 becomes 40, and 40 or 80 stay
    			// as they are.
    			if (height < backgroundHeight) {
    				newHeight = backgroundHeight;
    			} else if (height > backgroundHeight) {
    				int leftOver = (height - backgroundHeight) % stepHeight;
    				if (leftOver > 0) {
	    				int gain = stepHeight - leftOver;
	    				newHeight = height + gain;
    				}
    			}
    			
    			if (newHeight != 0) {
    				// The padding is cleared after children were measured with it, so it affects
    				// only later passes.
    				if (paddingViewId != 0) {
	    				View v = this.findViewById(paddingViewId);
	    				if (v != null)
	    					v.setPadding(0, 0, 0, 0);			
    				}
        			this.setMeasuredDimension(getMeasuredWidth(), newHeight);
    			}
    		}	
    	}
    }
 
    @Override
    public void setPressed(boolean pressed) {
    	// With pressable off, the pressed state is never set, so pressed drawables in the
    	// background never show.
    	if (pressedEnabled)
    		super.setPressed(pressed);
    }
}
