/*
 * A Button that replaces its typeface in the constructor with one from FontFactory, keeping the
 * style the inherited typeface had, and forwards each size change to an optional listener after
 * the framework has handled it.
 */
package com.valreVel.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.valreVel.font.FontFactory;
import com.valreVel.util.ViewUtils;

public class DTButton extends Button {
    private ViewHelpers.SizeChangedListener sizeChangedListener = null;

    public DTButton(Context context) {
        this(context, null);
    }

    public DTButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public DTButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The style is read before the typeface is replaced so that a bold or italic button stays
        // so. With no typeface set, NORMAL is used.
        Typeface typeface = getTypeface();
        int style = (typeface != null) ? typeface.getStyle() : Typeface.NORMAL;
        setTypeface(FontFactory.createTypeface(context, style));
    }
    
    public void setSizeChangedListener(ViewHelpers.SizeChangedListener l) {
    	sizeChangedListener = l;
    }

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// The listener is called after super, so the view already reports the new size. With no
		// listener set, nothing extra happens.
		if (sizeChangedListener != null) {
            sizeChangedListener.onSizeChanged(this, w, h, oldw, oldh);
        }
	}

    /**
     * Returns true exactly when ViewUtils.doesViewTextFit reports false for this button.
     */
    public boolean isTextOverflowing() {
        return !ViewUtils.doesViewTextFit(this);
    }

}
