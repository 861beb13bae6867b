/*
 * Draws text on a band rotated by angle degrees, as a diagonal ribbon. An inner DTTextView mirrors
 * this view's text and size. Its natural measured size sets this view's size, grown to fit the
 * rotation, plus the gradient width and the band shape. onDraw rotates the canvas, fills the band
 * with a horizontal gradient, outlines it in the text colour and then draws the inner view.
 * updateGradient reads the inner measured width, so a gradient built before measuring spans zero
 * width.
 */
package com.valreVel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;

public class DTTextRibbon extends DTTextView {
	int strokeWidth = 1;

	int color = Color.argb(255, 0x44, 0x79, 0xa2);

	protected float angle = 45;

	DTTextView textView;

	Rect bounds = new Rect();

	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	int widthSpec;

	int heightSpec;

	LinearGradient ribbonGradient;

	public DTTextRibbon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Built from the same attributes, so it starts with the same text and style.
		textView = new DTTextView(context, attrs, defStyle);
	}

	public DTTextRibbon(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public DTTextRibbon(Context context) {
		this(context, null);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		textView.onSizeChanged(w, h, oldw, oldh);

		// The gradient depends only on width, so height-only changes keep it.
		if (w != oldw) {
			updateGradient();
		}
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		textView.setTextSize(unit, size);
	}

	@Override
	public void setTextSize(float size) {
		super.setTextSize(size);
		textView.setTextSize(size);
	}

	public void setRibbonText(CharSequence text) {
		super.setText(text);

		try {
			textView.setText(text);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds shift × 255 to each channel of the color field, kept within 0..255. 0.05 gives ±13.
	 */
	private int shiftColor(int c, float shift) {
		return Color.argb(
				Color.alpha(color),
				Math.min(255, Math.max(0, Color.red(color) + Math.round(shift * 255f))),
				Math.min(255, Math.max(0, Color.green(color) + Math.round(shift * 255f))),
				Math.min(255, Math.max(0, Color.blue(color) + Math.round(shift * 255f))));
	}

	private void updateGradient() {
		// Runs from a slightly lighter to a slightly darker shade across the text width.
		ribbonGradient = new LinearGradient(0, 0, textView.getMeasuredWidth(),
				0, new int[] { shiftColor(color, +0.05f),
						shiftColor(color, -0.05f) }, new float[] { 0, 1 },
				Shader.TileMode.CLAMP);
	}

	public void setColor(int color) {
		this.color = color;
		updateGradient();
	}

	public int getColor() {
		return color;
	}

	public void setAngle(float angle) {
		this.angle = angle;
		// Reuses the last specs, which are zero before the first measure.
		measure(widthSpec, heightSpec);
		requestLayout();
		invalidate();
	}

	private int rotatedWidth(int width, int height) {
		// Example: angle 45, width 100, height 20 gives 14 + 71 + 20 = 105; rotatedHeight gives
		// the same 105.
		return (int) Math.round(Math.sin(Math.PI * angle / 180) * height)
				+ (int) Math.round(Math.cos(Math.PI * angle / 180) * width)
				+ height;
	}

	private int rotatedHeight(int width, int height) {
		return (int) Math.round(Math.cos(Math.PI * angle / 180) * height)
				+ (int) Math.round(Math.sin(Math.PI * angle / 180) * width)
				+ height;
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		int width = textView.getMeasuredWidth();
		int height = textView.getMeasuredHeight();

		// The inner view keeps its natural size at this view's top left corner.
		textView.layout(l, t, l + width, t + height);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Specs of 0 are UNSPECIFIED, so the inner text measures at its natural size.
		textView.onMeasure(0, 0);

		// store measure specs
		this.widthSpec = widthMeasureSpec;
		this.heightSpec = heightMeasureSpec;

		int width = textView.getMeasuredWidth();
		int height = textView.getMeasuredHeight();

		setMeasuredDimension(rotatedWidth(width, height),
				rotatedHeight(width, height));
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.save();

		// rotate
		rotateCanvas(canvas);
		// draw background

		canvas.save();
		drawRibbonBackground(canvas);
		canvas.restore();

		// center
		canvas.save();
		centerCanvas(canvas);

		// draw text
		textView.draw(canvas);
		canvas.restore();

		canvas.restore();
	}

	private void rotateCanvas(Canvas canvas) {
		// Shifts right by one text height, rotates, then centres the band vertically on the
		// rotation line.
		canvas.translate(textView.getMeasuredHeight(), 0);
		canvas.rotate(angle);
		canvas.translate(0, -textView.getMeasuredHeight() * 0.5f);
	}

	private void centerCanvas(Canvas canvas) {
		canvas.translate(textView.getMeasuredHeight() * 0.5f, 0);
	}

	private void drawRibbonBackground(Canvas canvas) {
		// Extends half the text width before and after, plus one height, so the rotated ends run
		// past the view's edges.
		bounds.left = -textView.getMeasuredWidth() / 2;
		bounds.right = textView.getMeasuredWidth()
				+ textView.getMeasuredHeight() + textView.getMeasuredWidth()
				/ 2;
		bounds.top = 0;
		bounds.bottom = textView.getMeasuredHeight();

		paint.setStyle(Paint.Style.FILL);
		paint.setShader(ribbonGradient);
		canvas.drawRect(bounds, paint);
		paint.setShader(null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		// The outline uses the text's default colour.
		paint.setColor(textView.getTextColors().getDefaultColor());
		canvas.drawRect(bounds, paint);
	}
}
