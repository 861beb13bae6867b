/*
 * Extends ImageView with an inner drawable drawn centered beneath the main image, a pressed-state
 * drawable drawn under or over it, a fixed alpha for the image, and rotation of the image about
 * the center of its computed bounds. The constructor reads the styled attributes. onSizeChanged
 * computes the inner drawable's bounds, the image bounds (innerBounds) and square bounds for the
 * pressed drawable. onDraw then paints in order: pressed underlay, inner drawable, rotated main
 * image, pressed overlay. The angle is a static base rotation plus a spin angle that
 * advanceRotation moves forward from wall-clock frame deltas. While spinning, onDraw invalidates
 * itself to request the next frame.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import com.valreVel.alarmClock.R;
import com.valreVel.alarmClock.ResourceIds;

/**
 * A customized ImageView with an optional light gray pressed state.
 * You can specify a separate InnerSrc that is drawn before the Src image.
 */
public class DTImageView extends ImageView 
{
	/**
	 * Gates both the pressed-state tracking in drawableStateChanged and the drawing of
	 * pressedDrawable in onDraw.
	 */
	private boolean showPressed = false;
	/**
	 * True draws pressedDrawable after the image, as an overlay; false draws it first, beneath
	 * everything.
	 */
	private boolean pressedOnTop;
	private Drawable pressedDrawable = null;
	/**
	 * Alpha in 0..255 applied to the main drawable, or -1 meaning the drawable's alpha is left
	 * untouched.
	 */
	private int alphaValue = -1;
	private float dtAlpha;
	private Drawable innerDrawable;
	private boolean autoRotate = false;
	private boolean pressed = false;
	/**
	 * Computed in onSizeChanged only when a main drawable exists; while it is null, onDraw neither
	 * rotates nor rebounds the image.
	 */
	private Rect innerBounds;
	/**
	 * Result of the interpolator, in degrees from 0 to 360, added to baseRotation when drawing.
	 */
	private float spinAngle = 0f;
	private float baseRotation = 0f;
	float pivotX, pivotY;
	float rotation;  
	/**
	 * Milliseconds elapsed in the current cycle, clamped to cycleDuration and reset to 0 at each
	 * cycle end.
	 */
	private float cycleTime = 0f;
	private float cycleDuration = 1333f;	// duration of full rotation
	private float baseDuration = 1333f;
	/**
	 * +1 runs progress from 0 to 1, -1 runs it from 1 to 0.
	 */
	private int direction = 1;
	/**
	 * Chooses what happens at a cycle's end in advanceRotation: 0 restarts forward, 1 alternates
	 * direction, 2 runs backward.
	 */
	private int mode = 0;
	private Interpolator interpolator = new AccelerateDecelerateInterpolator();
	/**
	 * 0 marks that no frame has been timed yet, so the first advance only records the time.
	 */
	private double lastTime = 0;
	private double currentTime = 0;
	private float progress = 0f;
	private float frameDelta = 0f;

	public DTImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public DTImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs);
		innerDrawable = null;
		TypedArray a = context.obtainStyledAttributes(attrs,
				ResourceIds.StyleableIds.DTImageView, defStyle, 0);
		try
		{
			innerDrawable = a.getDrawable(ResourceIds.StyleableIds.DTImageView_innerSrc);
			dtAlpha = a.getFloat(ResourceIds.StyleableIds.DTImageView_dtAlpha, -1f);
			// Converts the 0..1 attribute to 0..255, e.g. 0.5 gives round(127.5) = 128; an absent
			// attribute leaves -1.
			alphaValue = (dtAlpha >= 0) ? Math.round(255f * dtAlpha) : -1;
			showPressed = a.getBoolean(ResourceIds.StyleableIds.DTImageView_showPressed, false);
			pressedOnTop = a.getBoolean(ResourceIds.StyleableIds.DTImageView_showPressedOnTop, true);
			if (a.hasValue(ResourceIds.StyleableIds.DTImageView_showPressedDrawable))
				pressedDrawable = a.getDrawable(ResourceIds.StyleableIds.DTImageView_showPressedDrawable);
			else
				pressedDrawable = getResources().getDrawable(R.drawable.pushstate);
		} catch (OutOfMemoryError ex)
		{
			// An OutOfMemoryError while loading drawables returns with the fields set so far; the
			// finally block still recycles the array.
			return;
		}
		finally
		{
			a.recycle();
		}
	}

	/**
	 * Set the drawable to render under the regular image.
	 * @param resId resource ID, or a negative value to clear
	 */
	public void setInnerSrc(int resId)
	{
		if (resId >= 0)
		{
			innerDrawable = getContext().getResources().getDrawable(resId);
			// Centers right away only if the view is already laid out; otherwise onSizeChanged
			// centers it once a size is known.
			if (getWidth() > 0)
				centerInnerSrc(getWidth(), getHeight());
		}
		else
			innerDrawable = null;
		requestLayout();
	}

	/**
	 * Set whether to show the light gray pressed state.
	 */
	public void setShowPressed(boolean pushable)
	{
		showPressed = pushable;
		invalidate();
	}

	/**
	 * A non-zero baseRotation alone counts, so onDraw still rotates a static image without
	 * advancing the spin.
	 */
	private boolean isAnimating() { return autoRotate || spinAngle != 0 || baseRotation != 0; }

	private void advanceRotation() {
		currentTime = System.currentTimeMillis();
		if (lastTime == 0) {
			// this is the first frame, do nothing
			lastTime = currentTime;
		} else {
			// Clamps the frame gap to 1..299 ms, so a 2 s stall advances the cycle by only 299 ms
			// and the spin does not jump.
			frameDelta = Math.max(1, Math.min(299, (float)(currentTime - lastTime)));
			lastTime = currentTime;
			cycleTime += frameDelta;
			cycleTime = Math.min (cycleDuration, cycleTime);
			// Example: cycleTime 666.5 of 1333 gives progress 0.5 forward, the
			// accelerate-decelerate curve maps it to 0.5, and spinAngle becomes 180.
			progress = (direction > 0) ? cycleTime / cycleDuration : 1 - (cycleTime / cycleDuration);
			spinAngle = 360f * interpolator.getInterpolation(progress);
			if (cycleTime >= cycleDuration) {
				if (mode == 0) {
					direction = 1;
				} else if (mode == 1) {
					// Checked before the flip, so after a forward cycle the reverse one lasts
					// baseDuration, and after a reverse cycle the forward one lasts half, e.g.
					// 666.5 ms.
					cycleDuration = (direction > 0) ? baseDuration : baseDuration * 0.5f;
					direction *= -1;
				} else if (mode == 2) {
					direction = -1;
				}
				cycleTime = 0;
			}
		}
	}

	public boolean getAutoRotate() { return autoRotate; }
	
	public void setAutoRotate(boolean rotate) {
		configureRotation(rotate, baseDuration, true);
	}	

	/**
	 * Restarts the cycle forward from zero with the new duration. lastTime is set to now, so the
	 * next frame measures from this call. With reset false, a non-zero spinAngle keeps onDraw
	 * advancing even when rotate is false.
	 */
	public void configureRotation(boolean rotate, float duration, boolean reset) {
		autoRotate = rotate;
		cycleTime = 0;
		baseDuration = duration;
		cycleDuration = baseDuration;
		direction = 1;
		if (reset)
			spinAngle = 0;
		lastTime = System.currentTimeMillis();
		invalidate();
	}	
	
	public void setDtAlpha(float alpha)
	{
		// Clamps to 0..1 and stores the 0..255 equivalent, which the int overload clamps again and
		// applies.
		dtAlpha = Math.min(1f, Math.max(0f, alpha));
		alphaValue = Math.round(255f * dtAlpha);
		setDtAlpha(alphaValue);
	}

	public void setDtAlpha(int alpha)
	{
		alphaValue = Math.min(255, Math.max(0, alpha));
		// Applies the alpha to the current drawable now. onSizeChanged and onDraw reapply it, so a
		// drawable set later also gets it.
		Drawable drawable = getDrawable();
		if (drawable != null)
			drawable.setAlpha(alphaValue);
		invalidate();
	}

	public void setBaseRotation(float rotate) 
	{
		// Stored only; onDraw adds it to spinAngle on every frame.
		baseRotation = rotate;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// when using CenterCrop, match the drawable's aspect ratio if we can.
		if (getScaleType() != ScaleType.CENTER_CROP || getDrawable() == null)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		// Uses only the spec sizes, whatever their mode, capped below by any smaller fixed layout
		// size.
		int widthSize = MeasureSpec.getSize(widthMeasureSpec); 
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp.width > 0 && lp.width < widthSize)
			widthSize = lp.width;
		if (lp.height > 0 && lp.height < heightSize)
			heightSize = lp.height;

		final Drawable drawable = getDrawable();
		int dWidth = drawable.getIntrinsicWidth();
		int dHeight = drawable.getIntrinsicHeight();
		// A fill-parent or fixed width drives the height by the image's aspect ratio, and
		// otherwise the height drives the width. Example: image 200x100 at width 300 gives height
		// round(0.5 * 300) = 150, raised to the suggested minimum if smaller.
		if (lp.width == ViewGroup.LayoutParams.FILL_PARENT || lp.width > 0)
		{
			heightSize = Math.round((float)dHeight / (float)dWidth * widthSize);
			heightSize = Math.max(getSuggestedMinimumHeight(), heightSize);
		}
		else
		{
			widthSize = Math.round((float)dWidth / (float)dHeight * heightSize);
			widthSize = Math.max(getSuggestedMinimumWidth(), widthSize);
		}
		setMeasuredDimension(widthSize, heightSize);
	}

	private void centerInnerSrc(int width, int height)
	{
		// Centered at intrinsic size with no scaling: a 100x80 view and a 40x20 drawable give
		// bounds (30, 30, 70, 50).
		int dwidth = innerDrawable.getIntrinsicWidth();
		int dheight = innerDrawable.getIntrinsicHeight();
		int dleft = width / 2 - dwidth / 2;
		int dtop = height / 2 - dheight / 2;
		innerDrawable.setBounds(dleft, dtop, dleft + dwidth, dtop + dheight);
	}

	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		if (showPressed)
		{
			// The pressed flag is set if any entry of the drawable state is state_pressed.
			int[] states = getDrawableState();
			boolean newPressed = false;
			for (int state : states)
			{
				switch (state)
				{
				case android.R.attr.state_pressed:
					newPressed = true;
					break;
				}
			}
			// Invalidates only when the pressed flag actually changes.
			boolean repaint = (newPressed != pressed);
			pressed = newPressed;
			if (repaint)
				invalidate();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (innerDrawable != null)
			centerInnerSrc(w, h);

		Drawable d = getDrawable();
		if (d != null)
		{
			// don't bother with getImageMatrix
			int dwidth = w - getPaddingLeft() - getPaddingRight();
			int dheight = h - getPaddingTop() - getPaddingBottom();
			// The image keeps its intrinsic size, capped to the padded content area and centered
			// within it. Offsets are measured from the view origin without adding padding: content
			// width 100 and image width 60 give left 20.
			int dwidth_new = Math.min(d.getIntrinsicWidth(), dwidth);
			int dheight_new = Math.min(d.getIntrinsicHeight(), dheight);
			int dleft = dwidth / 2 - dwidth_new / 2;
			int dtop = dheight / 2 - dheight_new / 2;
			innerBounds = new Rect(dleft, dtop, dleft + dwidth_new, dtop + dheight_new);
		}
		if (d != null && alphaValue != -1)
			d.setAlpha(alphaValue);

		// Set even while showPressed is off, so setShowPressed after layout finds them.
		if (pressedDrawable != null)
		{
			// The pressed drawable is a square whose side is the shorter dimension, centered along
			// the longer one: 100x60 gives (20, 0, 80, 60).
			if (w == h)
				pressedDrawable.setBounds(0, 0, w, h);
			else if (w < h)
			{
				int dtop = (h - w) / 2;
				pressedDrawable.setBounds(0, dtop, w, dtop + w);
			}
			else
			{
				int dleft = (w - h) / 2;
				pressedDrawable.setBounds(dleft, 0, dleft + h, h);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Underlay case, drawn before the inner drawable and the image.
		if (showPressed && pressed && !pressedOnTop && pressedDrawable != null)
			pressedDrawable.draw(canvas);

		Drawable drawable = getDrawable();
		if (drawable != null && alphaValue != -1)
			drawable.setAlpha(alphaValue);
        
		if (innerDrawable != null)
			innerDrawable.draw(canvas);

		// Saved so the rotation applies only to the main image, and restored before the overlay is
		// drawn.
		canvas.save();
		if(innerBounds != null && isAnimating()){
			// Only spinning advances the animation; baseRotation alone just rotates by a fixed
			// angle.
			if (autoRotate || spinAngle != 0) {
				advanceRotation();
			}
			pivotX = Math.round(0.5f * (innerBounds.right + innerBounds.left));
			pivotY = Math.round(0.5f * (innerBounds.bottom + innerBounds.top));  
			rotation = baseRotation + spinAngle; 
			canvas.rotate(rotation, pivotX, pivotY);
		}
		
		// With an inner drawable, the main drawable is drawn directly at innerBounds instead of
		// through ImageView's scale-type matrix.
		if (innerDrawable != null && drawable != null)
		{
        	// draw the real image over the background, centered
			if (innerBounds != null)
				drawable.setBounds(innerBounds);
			drawable.draw(canvas);
		}
		else
        	super.onDraw(canvas);
        canvas.restore();

		if (showPressed && pressed && pressedOnTop && pressedDrawable != null)
			pressedDrawable.draw(canvas);
			
			
		// Requests another frame so the spin keeps moving while autoRotate is on or the angle is
		// non-zero.
		if (autoRotate || spinAngle != 0) {
			invalidate();
		}
	}
}
