/*
 * Draws a horizontal bar from up to three drawables read from styled attributes: a track, a fill
 * sized to a 0 to 100 progress value, and an optional draggable thumb. onSizeChanged turns the
 * view size, its padding and the inner paddings into the track and fill rectangles that draw uses
 * on every frame. When a thumb drawable exists, the view listens to its own touches. A down near
 * the thumb and any move set the progress from the touch x, redraw the view and report the new
 * value to the optional listener.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.valreVel.alarmClock.ResourceIds;

public class DTSimpleRoundProgressBar extends View implements View.OnTouchListener {
    protected Drawable backgroundDrawable;
    protected Drawable progressDrawable;
    protected Drawable thumbDrawable;

    protected int boundsLeft = 0;
    protected int boundsRight = 0;
    protected int boundsTop = 0;
    protected int boundsBottom = 0;
    /**
     * Vertical inset of the thumb inside the view height; it also shrinks the thumb's square side
     * by twice this amount.
     */
    protected int thumbOffset = 0;
    protected int progressStartX = 0;
    protected int progressEndX = 0;
    protected int progressTop = 0;
    protected int progressBottom = 0;

    protected int innerPaddingLeft = 0;
    protected int innerPaddingRight = 0;
    protected int innerPaddingTop = 0;
    protected int innerPaddingBottom = 0;

    protected boolean hasThumb = false;

    /**
     * Progress percentage; setProgress does not clamp it, and only touch input is limited to 0 to
     * 100.
     */
    int progress = 0;

    public DTSimpleRoundProgressBar(Context context) {
        this(context, null, 0);
    }

    public DTSimpleRoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DTSimpleRoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        getResources();
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.DTSimpleRoundProgressBar);
        backgroundDrawable = a.getDrawable(ResourceIds.StyleableIds.DTSimpleRoundProgressBar_background_drawable);
        progressDrawable = a.getDrawable(ResourceIds.StyleableIds.DTSimpleRoundProgressBar_fill_drawable);
        thumbDrawable = a.getDrawable(ResourceIds.StyleableIds.DTSimpleRoundProgressBar_handle_drawable);
        thumbOffset = a.getDimensionPixelSize(ResourceIds.StyleableIds.DTSimpleRoundProgressBar_handle_padding, 0);
        innerPaddingLeft = a.getDimensionPixelSize(ResourceIds.StyleableIds.DTSimpleRoundProgressBar_inner_padding_left, 0);
        innerPaddingRight = a.getDimensionPixelSize(ResourceIds.StyleableIds.DTSimpleRoundProgressBar_inner_padding_right, 0);
        innerPaddingTop = a.getDimensionPixelSize(ResourceIds.StyleableIds.DTSimpleRoundProgressBar_inner_padding_top, 0);
        innerPaddingBottom = a.getDimensionPixelSize(ResourceIds.StyleableIds.DTSimpleRoundProgressBar_inner_padding_bottom, 0);
        a.recycle();

        // The touch listener is installed only when there is a thumb, so onTouch can rely on
        // thumbDrawable being non-null.
        hasThumb = (thumbDrawable != null);
        if (hasThumb) {
            setOnTouchListener(this);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The outer bounds hold the track; the fill area is those bounds further inset by the
        // inner paddings.
        boundsLeft = 0 + getPaddingLeft();
        boundsRight = w - getPaddingRight();
        boundsTop = 0 + getPaddingTop();
        boundsBottom = h - getPaddingBottom();

        progressStartX = boundsLeft + innerPaddingLeft;
        progressEndX = boundsRight - innerPaddingRight;
        progressTop = boundsTop + innerPaddingTop;
        progressBottom = boundsBottom - innerPaddingBottom;

        if (backgroundDrawable != null)
            backgroundDrawable.setBounds(boundsLeft, boundsTop, boundsRight, boundsBottom);
        if (progressDrawable != null)
            progressDrawable.setBounds(progressStartX, progressTop, progressStartX + (progressEndX - progressStartX) / 2, progressBottom);
        if (thumbDrawable != null)
            thumbDrawable.setBounds(0, thumbOffset, 0 + h - thumbOffset * 2, h - thumbOffset);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        if (backgroundDrawable != null)
            backgroundDrawable.draw(canvas);

        if (progressDrawable != null) {
            // Fill width scales with progress: with a fill area from 10 to 210, a progress of 25
            // gives 50 pixels and an end at 60. The width is never less than the fill drawable's
            // minimum width.
            int progressWidth = Math.round(((float) progress / 100.0f) * (progressEndX - progressStartX));
            int progressEndXC = Math.max(progressStartX + progressWidth, progressStartX + progressDrawable.getMinimumWidth());
            progressDrawable.setBounds(progressStartX, progressTop, progressEndXC, progressBottom);
            progressDrawable.draw(canvas);
        }

        if (thumbDrawable != null) {
            Rect bounds = thumbDrawable.getBounds();
            int offsetY = 0;
            int thumbX = progressStartX + Math.round(((float) progress / 100.0f) * (progressEndX - progressStartX));
            // The thumb center stays half the progress minimum width (0 without a progress drawable)
            // inside each track end. It is then shifted left by half its own width to centre it.
            int minWidth = progressDrawable != null ? progressDrawable.getMinimumWidth() : 0;
            thumbX = Math.max(thumbX, progressStartX + minWidth / 2);
            thumbX = Math.min(thumbX, progressEndX - minWidth / 2);
            // The clamped centre minus half the thumb width gives the left edge used for the
            // translation; save and restore keep the shift away from later drawing.
            thumbX = thumbX - bounds.width() / 2;
            canvas.save();
            canvas.translate(thumbX, offsetY);
            thumbDrawable.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean onThumb = false;
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // On down the thumb centre is taken unclamped, and a touch counts as on the thumb when
            // it is closer than one full thumb width; otherwise false is returned.
            int thumbX = progressStartX + Math.round(((float) progress / 100.0f) * (progressEndX - progressStartX));
            if (Math.abs(motionEvent.getX() - thumbX) < thumbDrawable.getBounds().width()) {
                onThumb = true;
            }
        }
        else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            // On move the x position is mapped over the fill area and clamped. With start 10 and
            // end 210, x 110 gives 0.5 and progress 50, while x 300 gives 100.
            float value = (motionEvent.getX() - progressStartX) / (progressEndX - progressStartX);
            float percentage = Math.min(1.0f, value);
            percentage = Math.max(0.0f, percentage);
            int normalizedValue = Math.round(percentage * 100.0f);
            setProgress(normalizedValue);
            if (onProgressListener != null)
                onProgressListener.onProgressChanged(this, progress);

            // While the finger is inside the view, the parent is asked not to intercept, so a
            // scrolling parent does not take over the drag.
            if (motionEvent.getX() > 0 && motionEvent.getX() < getWidth() && motionEvent.getY() > 0 && motionEvent.getY() < getHeight()) {
                ViewParent parent = getParent();
                if (parent != null)
                    parent.requestDisallowInterceptTouchEvent(true);
            }

            onThumb = true;
        }

        // Actions other than down and move return false.
        return onThumb;
    }

    protected OnProgressListener onProgressListener;
    public interface OnProgressListener {
        public void onProgressChanged(View view, int progress);
    }

    /**
     * The listener is called only for changes made by touch, not for setProgress calls from code.
     */
    public void setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
    }
}
