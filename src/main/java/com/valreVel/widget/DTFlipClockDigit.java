/*
 * Draws a flip-clock digit in its own onDraw, without calling TextView's drawing. The text is
 * filled with a LinearGradient preset stretched to the view height, centred horizontally, and
 * centred vertically with a downward nudge of half the text shadow's extent. onLayout looks up the
 * shadow getters by reflection after each layout. onDraw uses the methods it found, and without
 * them it falls back to an offset of 6 px.
 */
package com.valreVel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DTFlipClockDigit extends DTTextView {
	private boolean hasShadowMethod = false;
	private Method shadowDyMethod = null;
	private Method shadowRadiusMethod = null;

	public DTFlipClockDigit(Context context) {
		super(context);
	}

	public DTFlipClockDigit(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DTFlipClockDigit(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		try {
			// getMethod throws NoSuchMethodException when a getter is absent, so the method fields
			// keep their previous values, null until a lookup succeeds.
			Method m = getClass().getMethod("getShadowDy", null);
			hasShadowMethod = m != null;
			shadowDyMethod = getClass().getMethod("getShadowDy", null);
			shadowRadiusMethod = getClass().getMethod("getShadowRadius", null);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}		
	}

	
	Rect textBounds = new Rect();
	Matrix shaderMatrix = new Matrix();
	LinearGradient textGradient = GradientPresets.createGrayGradient();

	@Override
	public void onDraw(Canvas canvas) {
		String text = getText().toString();
		// Drawing uses a copy of the view's paint, so the alignment and shadow changes here leave
		// the view's own paint alone. The shader is set on both.
		Paint strokePaint = new Paint(getPaint());
		strokePaint.setColor(getTextColors().getDefaultColor());
		strokePaint.getTextBounds(text, 0, text.length(), textBounds);
		strokePaint.setTextAlign(Paint.Align.CENTER);

		float textWidth = textBounds.width();
		float textHeight = textBounds.height();
		
		// Clears any shadow on the copy, so the digit is drawn without it.
		strokePaint.setShadowLayer(0, 0, 0, 0);
		shaderMatrix.reset();
		// Stretches the gradient's y axis by the view height, so the shading spans the whole digit
		// box.
		shaderMatrix.preScale(1.f, 1.f*getHeight());
		shaderMatrix.postTranslate(0, 0);
		textGradient.setLocalMatrix(shaderMatrix);
		getPaint().setShader(textGradient);
		strokePaint.setShader(textGradient);
		
		canvas.save();
		float offset = 6;
		
		try {
			// shadow offset plus radius, when the platform exposes them
			if (shadowDyMethod != null)
				offset = (Float) shadowDyMethod.invoke(this, null) +
						(Float) shadowRadiusMethod.invoke(this, null);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		// Baseline = half the offset + half of (text height + view height) + 1. Example: view
		// height 100, text bounds 60 high, default offset 6 gives 3 + 80 + 1 = 84.
		canvas.drawText(text, 0.5f*getWidth(), 0.5f*offset + 0.5f*(textHeight + getHeight()) + 1, strokePaint);
		canvas.restore();
	}
}
