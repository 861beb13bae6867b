/*
 * Draws a switch split into two halves: a rounded gradient background, a knob covering one half,
 * and the current label centred in the other half. The size comes from the wider of the two
 * labels. The constructor first sets density-scaled defaults, then lets XML attributes override
 * them. Both a tap and a direct call go through setChecked, which redraws only on a real change.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.valreVel.alarmClock.ResourceIds;

/**
 * A drawn on/off switch. A tap asks the ToggleListener first; only when it agrees does the
 * switch flip, and then the listener is told. setChecked from code tells nobody.
 */
public class DTToggleButton extends View {

	public interface ToggleListener {
		/** Called before a tap flips the switch; false keeps it as it is. */
		boolean onToggleRequested(DTToggleButton button);
		/** Called after the switch flipped. */
		void onToggled(DTToggleButton button);
	}

	/**
	 * Starts false, so a new switch draws in the off position until setChecked is called.
	 */
	private boolean checked = false;
	private ToggleListener toggleListener = null;

	private String textOn = "ON";
	private String textOff = "OFF";
	private int baseColor = 0xff3a3a3a;
	private int textColor = 0xffb0b0b0;
	private int textColorOn = 0xffffffff;
	/**
	 * Spread of the gradients; with 0.25 the background runs from 0.75x the base colour at the top
	 * to 1.25x at the bottom.
	 */
	private float gradientFactor = 0.25f;
	private float innerPadding;
	private float borderWidth;
	private boolean drawBackground = true;
	private boolean drawOutline = true;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	public DTToggleButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DTToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = context.getResources().getDisplayMetrics().density;
		// Defaults in pixels scale with density; at density 2 this gives 12 px padding and a 2 px
		// border, unless the XML attributes below replace them.
		innerPadding = 6 * density;
		borderWidth = 1 * density;
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, context.getResources().getDisplayMetrics()));
		textPaint.setTextAlign(Paint.Align.CENTER);

		TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.DTToggleButton);
		try {
			// The null check keeps "ON" or "OFF" when the attribute is absent, since getString
			// returns null then.
			if (a.getString(ResourceIds.StyleableIds.DTToggleButton_textOn) != null)
				textOn = a.getString(ResourceIds.StyleableIds.DTToggleButton_textOn);
			if (a.getString(ResourceIds.StyleableIds.DTToggleButton_textOff) != null)
				textOff = a.getString(ResourceIds.StyleableIds.DTToggleButton_textOff);
			baseColor = a.getColor(ResourceIds.StyleableIds.DTToggleButton_baseColor, baseColor);
			textColor = a.getColor(ResourceIds.StyleableIds.DTToggleButton_textColor, textColor);
			textColorOn = a.getColor(ResourceIds.StyleableIds.DTToggleButton_textColorOn, textColorOn);
			gradientFactor = a.getFloat(ResourceIds.StyleableIds.DTToggleButton_gradientFactor, gradientFactor);
			innerPadding = a.getDimension(ResourceIds.StyleableIds.DTToggleButton_innerPadding, innerPadding);
			borderWidth = a.getDimension(ResourceIds.StyleableIds.DTToggleButton_borderWidth, borderWidth);
			drawBackground = a.getBoolean(ResourceIds.StyleableIds.DTToggleButton_drawBackground, drawBackground);
			drawOutline = a.getBoolean(ResourceIds.StyleableIds.DTToggleButton_drawOutline, drawOutline);
		} finally {
			// In finally, so the TypedArray is recycled even if reading an attribute throws.
			a.recycle();
		}
		// Needed for taps to reach performClick at all.
		setClickable(true);
	}

	public void setToggleListener(ToggleListener listener) {
		toggleListener = listener;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		// Equal values do nothing, so setting the current state neither redraws nor has any other
		// effect.
		if (this.checked != checked) {
			this.checked = checked;
			invalidate();
		}
	}

	@Override
	public boolean performClick() {
		// super.performClick runs first, so any OnClickListener sees the state before the flip.
		// Its result is returned, which reports whether a click listener ran, not whether the
		// switch changed.
		boolean handled = super.performClick();
		// With no listener, every tap flips the switch. onToggled runs after setChecked, so the
		// listener reads the new isChecked.
		if (toggleListener == null || toggleListener.onToggleRequested(this)) {
			setChecked(!checked);
			if (toggleListener != null)
				toggleListener.onToggled(this);
		}
		return handled;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float textWidth = Math.max(textPaint.measureText(textOn), textPaint.measureText(textOff));
		// Each half must hold the wider label plus padding on both sides. For labels 40 px wide,
		// 12 px padding and no view padding: w = 2 * (40 + 24) = 128.
		int w = (int) (2 * (textWidth + 2 * innerPadding) + getPaddingLeft() + getPaddingRight());
		int h = (int) (textPaint.getFontSpacing() + 2 * innerPadding + getPaddingTop() + getPaddingBottom());
		// resolveSize lets an EXACTLY spec, or a smaller AT_MOST spec, override the wanted size.
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	/**
	 * Scales each RGB channel by factor, clamps it to 0..255 and keeps alpha. For channel 0x3a
	 * (58): 1.25 gives 72 and 0.75 gives 43; 200 * 1.5 = 300 is clamped to 255.
	 */
	private static int shade(int color, float factor) {
		return Color.argb(Color.alpha(color),
				Math.max(0, Math.min(255, (int) (Color.red(color) * factor))),
				Math.max(0, Math.min(255, (int) (Color.green(color) * factor))),
				Math.max(0, Math.min(255, (int) (Color.blue(color) * factor))));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The content box inside the padding; rect is a reused field, so no RectF is allocated for
		// the background on each draw.
		rect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		float radius = innerPadding;
		// Reset on every draw because the outline step leaves the paint in STROKE style.
		paint.setStyle(Paint.Style.FILL);
		if (drawBackground) {
			// Darker at the top (1 - f) and lighter at the bottom (1 + f).
			paint.setShader(new LinearGradient(0, rect.top, 0, rect.bottom,
					shade(baseColor, 1f - gradientFactor), shade(baseColor, 1f + gradientFactor), Shader.TileMode.CLAMP));
			canvas.drawRoundRect(rect, radius, radius, paint);
			// Cleared so the outline, drawn with setColor, is not painted with this shader.
			paint.setShader(null);
		}

		// the knob covers the half that is not labelled: right when on, left when off
		float half = rect.width() / 2;
		RectF knob = new RectF(checked ? rect.left + half : rect.left, rect.top, checked ? rect.right : rect.left + half, rect.bottom);
		// Shrinks the knob by the border width on every side, so it sits inside the outline.
		knob.inset(borderWidth, borderWidth);
		// Off, the knob is the base colour lightened by 1 + 2f (1.5x with the default); on, it is
		// a fixed colour. Its gradient runs opposite to the background's, lighter at the top.
		int knobColor = checked ? 0xff2e9be6 : shade(baseColor, 1f + 2 * gradientFactor);
		paint.setShader(new LinearGradient(0, knob.top, 0, knob.bottom,
				shade(knobColor, 1f + gradientFactor), shade(knobColor, 1f - gradientFactor), Shader.TileMode.CLAMP));
		canvas.drawRoundRect(knob, radius, radius, paint);
		paint.setShader(null);

		// A zero border width skips the outline even when drawOutline is true.
		if (drawOutline && borderWidth > 0) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(borderWidth);
			paint.setColor(shade(baseColor, 0.5f));
			canvas.drawRoundRect(rect, radius, radius, paint);
		}

		textPaint.setColor(checked ? textColorOn : textColor);
		// Centres the label in the free half: on, at the left quarter (left + half / 2); off, at
		// the three-quarter point (left + 1.5 * half).
		float textX = checked ? rect.left + half / 2 : rect.left + half * 1.5f;
		// ascent is negative and descent positive, so this shifts the baseline to centre the
		// glyphs. With ascent -30 and descent 8, the baseline is centerY + 11.
		float textY = rect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
		canvas.drawText(checked ? textOn : textOff, textX, textY, textPaint);
	}
}
