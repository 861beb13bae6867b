/*
 * Implements a vertical AdapterView spinner that draws a window of items around a fractional
 * scroll position, with motion handled by a ScrollPhysics instance. onTouch passes every event to
 * a GestureDetector, whose scroll and fling callbacks call moveBy and fling. ACTION_DOWN stops any
 * fling and ACTION_UP settles the scroller. Each onDraw advances the scroller by the elapsed
 * milliseconds, reports changes to the SpinnerListener, then binds and draws the item at the
 * floored position plus up to visibleRadius items on each side. Entries come from a fixed ring of
 * 2 * visibleRadius + 1 slots chosen by index modulo the ring size. Item views are not added as
 * children: bindItem measures and lays them out by hand, and they are painted from their
 * drawing-cache bitmaps.
 */
package com.valreVel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import java.util.ArrayList;

/**
 * Supports smooth scrolling along a dimension, flinging,
 * and infinite scrolling (via an infinite Adapter).
 * Item size is assumed to be identical for now, with optional spacing.
 */
public class DTInfiniteSpinner extends AdapterView<Adapter> 
		implements GestureDetector.OnGestureListener, View.OnTouchListener
{
	/**
	 * May be null; onDraw checks it before reporting a position change.
	 */
	SpinnerListener listener;
	
	/** 
	 * A recyclable cache entry holding a bound item view.
	 */
	private class ItemEntry
	{
		View view = null;
		int index = Integer.MAX_VALUE;
		boolean needsRedraw = true;
	}

	/**
	 * Implement this on the Adapter so the DTInfiniteSpinner can know whether
	 * this should be an endless list.
	 */
	public interface InfiniteAdapter 
	{
		/**
		 * Returning true leaves the scroller unbounded; false or a plain Adapter clamps positions
		 * to 0..count-1 in setAdapter.
		 */
		public boolean isInfinite();
	}
	protected Adapter adapter;
	
	protected ScrollPhysics scroller;
	/**
	 * Fractional item index: the integer part is the item drawn at center and the fraction is its
	 * offset upward.
	 */
	protected float scrollPosition = 0f;
	protected float targetPosition = 0f;
	protected int selectedPosition = 0;
	int contentWidth, contentHeight;
	int paddingLeft, rightEdge;
	int paddingTop, bottomEdge;
	int centerX, centerY;
	int childWidthSpec, childHeightSpec;
	/**
	 * Items drawn on each side of the center one; the ring then holds 7 entries.
	 */
	protected int visibleRadius = 3;	
	protected ArrayList<ItemEntry> itemCache = new ArrayList<ItemEntry>(visibleRadius * 2 + 1);
	int extraItemSpacing = 0;
	int scrollDirectionInit = 0;
	int unusedValue = 0;
	
	/**
	 * 0 means no frame has been timed yet, so the first onDraw uses a 1 ms delta.
	 */
	double lastFrameTime = 0;
	float frameDelta = 1f;
	Paint paint = new Paint();
			
	public DTInfiniteSpinner(Context context) {
		this(context, null, 0);
	}

	public DTInfiniteSpinner(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DTInfiniteSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize() {
		configureView();
		createCache();
		// Unbounded until setAdapter narrows the range, with snapping turned on.
		scroller = new ScrollPhysics(Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
		scroller.setSnapEnabled(true);
		gestureDetector = new GestureDetector(getContext(), this);
		setOnTouchListener(this);
	}
	
	/**
	 * Pre-fills every slot, so the get calls in obtainEntry stay within the list for slot numbers
	 * 0..size-1.
	 */
	private void createCache() {
		for (int i = 0; i < visibleRadius * 2 + 1; ++i) {
			ItemEntry entry = new ItemEntry();
			itemCache.add(entry);
		}
	}
	
	private void configureView() {
		setFocusableInTouchMode(true);
		// A ViewGroup skips onDraw by default; this lets the spinner paint its items itself.
		setWillNotDraw(false);
		setAlwaysDrawnWithCacheEnabled(false);
	}

	
	@Override
	public Adapter getAdapter() {
		return adapter;
	}
	

	@Override
	public View getSelectedView() {
		return null;
	}


	@Override
	public void setAdapter(Adapter a) {
		adapter = a;
		if (adapter instanceof InfiniteAdapter) {
			if (((InfiniteAdapter)adapter).isInfinite()) {
				scroller.setMinPosition(Integer.MIN_VALUE);
				scroller.setMaxPosition(Integer.MAX_VALUE);
			} else {
				scroller.setMinPosition(0);
				scroller.setMaxPosition(adapter.getCount() - 1);
			}
		} else if (adapter != null) {
			scroller.setMinPosition(0);
			scroller.setMaxPosition(adapter.getCount() - 1);
		}
	}
	
	
	@Override
	public void setSelection(int position) {
		// Jumps straight to the position, syncing both stored positions and the scroller with no
		// animation.
		selectedPosition = position;
		scrollPosition = targetPosition = position;
		if (this.scroller != null)
			scroller.setPosition(scrollPosition);	
	}

	/*
	 * Method called when this view's size has changed;
	 * cache my dimensions and center point.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Caches padded bounds and center for onDraw, bindItem and the drawItem methods.
		paddingLeft = getPaddingLeft();
		rightEdge = w - getPaddingRight();
		paddingTop = getPaddingTop();
		bottomEdge = h - getPaddingBottom();
		contentWidth = rightEdge - paddingLeft;
		contentHeight = bottomEdge - paddingTop;
		centerX = paddingLeft + contentWidth / 2;
		centerY = paddingTop + contentHeight / 2;
	}

	int lastWidthSpec, lastHeightSpec;
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		lastWidthSpec = widthMeasureSpec;
		lastHeightSpec = heightMeasureSpec;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Children are measured against the spinner's own width spec. A height spec of 0 is
		// UNSPECIFIED, so each item takes the height it asks for.
		childWidthSpec = widthMeasureSpec;
		childHeightSpec = 0;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * Slots are filled by createCache, so an entry is created here only for a slot that holds
	 * null.
	 */
	private ItemEntry obtainEntry(int index) {
		// create on demand
		if (itemCache.get(index) == null) {
			ItemEntry entry = new ItemEntry();
			entry.index = index - 1000;	// so not equal to index (below)
			itemCache.set(index, entry);
		}
		return itemCache.get(index);
	}	
	
	/**
	 * Add or subtract extra spacing between items
	 */
	public void setExtraItemSpacing(int extra) {
		extraItemSpacing = extra;
	}

	private int getCacheSize() {
		return visibleRadius * 2 + 1;
	}
	
	/**
	 * Maps any index onto a slot like a floored modulo: with 7 slots, 9 gives 2, -1 gives 6, -2
	 * gives 5 and -7 gives 0. The 7 consecutive indices around the center therefore never share a
	 * slot.
	 */
	private ItemEntry bindItem(int index) {
		ItemEntry entry = obtainEntry(index >= 0 ? 
			index % getCacheSize() :
			getCacheSize() - 1 - (Math.abs(index + 1) % getCacheSize()));
		// Rebinds only when the slot holds another index, passing the old view to getView for
		// reuse.
		if (entry.index != index) {
			entry.index = index;
			View oldView = entry.view;
			entry.view = adapter.getView(index, entry.view, this);
			if (entry.view != oldView) {
				entry.view.setDrawingCacheEnabled(true);
				entry.view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
			}
			entry.needsRedraw = true;
			// Lays the view out at the origin, clamped to the content size; the drawItem methods
			// translate it into place.
			entry.view.measure(childWidthSpec, childHeightSpec);
			int w = Math.min(entry.view.getMeasuredWidth(), contentWidth);
			int h = Math.min(entry.view.getMeasuredHeight(), contentHeight);
			entry.view.layout(0, 0, w, h);
			// Scroll distance per item follows the height of the most recently bound view,
			// assuming uniform item heights.
			scroller.setPixelsPerUnit(entry.view.getHeight());
		}
		return entry;
	}

	private int getItemHeight(ItemEntry item) {
		return item.view != null ? item.view.getHeight() : 0;
	}
	
	private boolean isPositionValid(int index) {
		// Infinite adapters accept every index; otherwise the index must lie within the scroller's
		// range.
		return (adapter instanceof InfiniteAdapter && ((InfiniteAdapter) adapter).isInfinite()) ||
						(index >= scroller.getMinPosition() && index <= scroller.getMaxPosition());
	}
	
	@Override
	public int getSelectedItemPosition() {
		// Rounds, so 2.6 reports 3 while onDraw centers item floor(2.6) = 2.
		return Math.round(scrollPosition);
	}

	/**
	 * Each nudge moves one item, up for positive counts. Resetting lastFrameTime keeps an idle gap
	 * out of the next frame's delta.
	 */
	public void spinSteps(int numberOfItems) {
		if (numberOfItems > 0) {
			for (int i = 0; i < numberOfItems; ++i)
				scroller.nudgeUp();
		}
		else {
			for (int i = 0; i > numberOfItems; --i)
				scroller.nudgeDown();			
		}
		lastFrameTime = System.currentTimeMillis();
		invalidate();
	}
	
	public void setInertia(float inertia) {
		if (scroller != null)
			scroller.setFriction(inertia);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (adapter != null && !adapter.isEmpty()) {
			// Milliseconds since the previous frame drive the scroller's update.
			if (lastFrameTime == 0)
				frameDelta = 1f;
			else
				frameDelta = (float)(System.currentTimeMillis() - lastFrameTime);
			lastFrameTime = System.currentTimeMillis();
			
			float oldPosition = scrollPosition;
			scrollPosition = scroller.update(frameDelta);
			if (listener != null && scrollPosition != oldPosition)
				listener.onPositionChanged(scrollPosition);

			// Example: position 4.25 with item height 40, spacing 8 and centerY 100 gives pos =
			// 100 - 0.25 * 48 = 88, topEdge 64 and bottomEdge 112.
			currentIndex = (int)Math.floor(scrollPosition);
			int pos;
			int topEdge;
			int bottomEdge;
			
			if (isPositionValid(currentIndex)) {
				itemIndex = currentIndex;
	            ItemEntry entry = bindItem(itemIndex);
	            pos = (int)(centerY + -(scrollPosition - currentIndex) * (getItemHeight(entry) + extraItemSpacing));				
	            topEdge = pos - getItemHeight(entry) / 2 - extraItemSpacing / 2;
            	bottomEdge = pos + getItemHeight(entry) / 2 + extraItemSpacing / 2;
	            // The center item is drawn from its top edge, and only when it is not entirely
	            // above the view.
	            if (topEdge > 0 - entry.view.getHeight())
	            	drawItemBelow(canvas, entry, topEdge);
			} else {
	            // For an invalid center index nothing is drawn, but item 0's height still sets the
	            // edges.
	            ItemEntry entry = bindItem(0);
	            pos = (int)(centerY + -(scrollPosition - currentIndex) * (getItemHeight(entry) + extraItemSpacing));				
	            topEdge = pos - getItemHeight(entry) / 2 - extraItemSpacing / 2;
            	bottomEdge = pos + getItemHeight(entry) / 2 + extraItemSpacing / 2;
			}
		    
			// Works outward one step at a time: each item above ends at topEdge, which then moves
			// up, and each item below starts at bottomEdge, which then moves down. Invalid indices
			// advance the edges by item 0's height so that gaps remain.
			for (int nextIndex = 1; nextIndex <= visibleRadius; ++nextIndex) {

				itemIndex = currentIndex - nextIndex;				
	            if (isPositionValid(itemIndex)) {
	            	ItemEntry entry = bindItem(itemIndex);
	            	if (topEdge > 0 - entry.view.getHeight())
	            		drawItemAbove(canvas, entry, topEdge);
	            	topEdge -= getItemHeight(entry) + extraItemSpacing;	    	            	
	            } else {
	            	topEdge -= getItemHeight(bindItem(0)) + extraItemSpacing;
	            }

	            itemIndex = currentIndex + nextIndex;
	            if (isPositionValid(itemIndex)) {
	            	ItemEntry entry = bindItem(itemIndex);
	            	if (bottomEdge < getHeight())
	            		drawItemBelow(canvas, entry, bottomEdge);
	            	bottomEdge += getItemHeight(entry) + extraItemSpacing;	    	            	
	            } else {
	            	bottomEdge += getItemHeight(bindItem(0)) + extraItemSpacing;
	            }
			}

			
			// Keeps requesting frames until the scroller reports it has stopped animating.
			if (scroller.isAnimating()) {
				invalidate();
			}
		}
	}
	
    int currentIndex, itemIndex;
	/**
	 * bottomEdge is the item's lower edge, so the bitmap's top is placed one item height plus half
	 * the spacing above it. Nothing is drawn unless the view has a drawing-cache bitmap.
	 */
	protected void drawItemAbove(Canvas canvas, ItemEntry entry, int bottomEdge) {
		canvas.save();
	    if (entry != null && entry.view != null && entry.view.getDrawingCache() != null) {
	        canvas.translate(paddingLeft, 
	                bottomEdge - getItemHeight(entry) - extraItemSpacing/2);
			if (entry.needsRedraw || entry.view.getDrawingCache() == null) {
				Canvas cacheCanvas = new Canvas(entry.view.getDrawingCache());	
				// Clears the bitmap first so that areas left transparent do not keep an earlier
				// item's pixels.
				entry.view.getDrawingCache().eraseColor(Color.TRANSPARENT);
				entry.view.draw(cacheCanvas);
				canvas.drawBitmap(entry.view.getDrawingCache(), 0, 0, paint);
				entry.needsRedraw = false;
			} else {
				canvas.drawBitmap(entry.view.getDrawingCache(), 0, 0, paint);
			}
	    }
        canvas.restore();
	}

	protected void drawItemBelow(Canvas canvas, 
			ItemEntry entry, int topEdge) {
		canvas.save();
	    if (entry != null && entry.view != null && entry.view.getDrawingCache() != null) {
	        // Offsets the item's top by half the spacing, mirroring drawItemAbove.
	        canvas.translate(paddingLeft, extraItemSpacing/2 + topEdge);
			if (entry.needsRedraw || entry.view.getDrawingCache() == null) {
				Canvas cacheCanvas = new Canvas(entry.view.getDrawingCache());	
				entry.view.getDrawingCache().eraseColor(Color.TRANSPARENT);
				entry.view.draw(cacheCanvas);
				canvas.drawBitmap(entry.view.getDrawingCache(), 0, 0, paint);
				entry.needsRedraw = false;
			} else {
				canvas.drawBitmap(entry.view.getDrawingCache(), 0, 0, paint);
			}
	    }
        canvas.restore();
	}



			
	/*
	 ************************************************************
	 * Methods for handling touch events
	 ************************************************************
	 */
	GestureDetector gestureDetector;
	/**
	 * Sign of the last non-zero moveBy distance.
	 */
	private int scrollDirection = 1;
	
	@Override
	public boolean onDown(MotionEvent e) {
		// onTouch discards the detector's result and decides consumption itself, so these return
		// values have no effect.
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Only the vertical velocity is used.
		fling(velocityY);
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// GestureDetector reports distance as previous minus current, so dragging upward gives a
		// positive value.
		moveBy(distanceY);
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/*
	 ************************************************************
	 * Scroller-related features
	 ************************************************************
	 */

	/*
	 * moveBy(distance)
	 * 
	 * Apply an instantaneous position increment
	 */
	public void moveBy(float distance) {
		if (distance > 0.0f) {
			scrollDirection = 1;
		} else if (distance < 0.0f) {
			scrollDirection = -1;
		} 		
		scroller.scrollBy(distance);
		// postInvalidate can be called from any thread, unlike invalidate.
		postInvalidate();
	}
	
	
	/*
	 * fling(velocity)
	 * 
	 * Give a velocity impulse to the scrolling position
	 */
	public void fling(float pixelsPerSecond) {
		scroller.fling(pixelsPerSecond);
		postInvalidate();
	}

	public void beginDrag() {
		// Stopping the fling lets a finger catch a moving spinner.
		scroller.stopFling();
		postInvalidate();
		
	}
	public void releaseDrag() {
		scroller.settle();
		postInvalidate();
	}

	private ScrollPhysics.ScrollState scrollState = ScrollPhysics.ScrollState.INIT;
	private boolean tapPending = false;

	private boolean isTouchEnabled()
	{
		return true;
	}	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (!isTouchEnabled())
			return false;
		// DOWN, UP and MOVE are consumed; any other action, such as cancel, returns false.
		boolean bEatEvents = true;
		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				// Settles only if the scroller reports it is scrolling.
				if (scroller.isScrolling()) {
					releaseDrag();
				}
				break;

			case MotionEvent.ACTION_DOWN:

				// remember whether the spinner was idle when touched
				tapPending = (scrollState == ScrollPhysics.ScrollState.IDLE);
				beginDrag();
				break;

			case MotionEvent.ACTION_MOVE:
				break;

			default:
				bEatEvents = false;
		}

		return bEatEvents;
	}


	public void setSpinnerListener(SpinnerListener listener) {
		this.listener = listener;
	}
	
	public interface SpinnerListener {
		/**
		 * Called from onDraw with the fractional position each time it changes.
		 */
		public void onPositionChanged(float position);
	}
}
