/*
 * Adds two touch features to a ListView: a pull-down header drawn above the first row, and
 * drag-and-drop reordering of rows by a handle area at the left edge. Pulling shifts every child
 * down by pullOffset through offsetChildren, and dispatchDraw paints the header and a progress bar
 * in the gap. On release, settleRunnable runs animatePullBack each frame until the state is
 * CLOSED. A drag starts in onInterceptTouchEvent, which shows the touched row as a bitmap in a
 * floating window with a divider window; moves update the drop target, and release calls stopDrag
 * and reports header-adjusted positions to the DropListener.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.Resources;
import android.database.StaleDataException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.valreVel.alarmClock.R;
import com.valreVel.util.WidgetUtils;

public class DTListView extends ListView {

	private static final String TAG = "DTListView";

	/**
	 * Asked with an adapter position, header views included, both before a row may be picked up
	 * and before a row may become the drop target.
	 */
	public interface DragChecker {
		boolean canDrag(int position);
	}

	/**
	 * Receives positions with header views subtracted, where to is the insertion slot before which
	 * the row goes; dropping below the last row gives to equal to the row count.
	 */
	public interface DropListener {
		void onDrop(int from, int to);
	}

	private Context context;

	private Drawable topShadow = null;
	private Drawable bottomShadow = null;

	private ViewHelpers.OverScrollHelper overScrollHelper = null;

	private ViewHelpers.SizeChangedListener sizeChangedListener = null;

	private DragChecker dragChecker;
	private DropListener dropListener;

	private ImageView dragImage;
	private WindowManager.LayoutParams imageParams;
	private Bitmap dragBitmap;

	private View dividerView;
	private WindowManager.LayoutParams dividerParams;

	private WindowManager windowManager;
	/**
	 * Adapter positions of the picked-up row and of the current insertion slot, -1 before any
	 * drag; hoverChildIndex is a child index, not a position, and lets the divider stay put when
	 * the image's bottom falls between rows.
	 */
	private int dragFromPosition = -1;
	private int dragToPosition = -1;
	private int hoverChildIndex = -1;

	/**
	 * Auto-scroll starts when the finger goes above the top threshold or below the bottom one,
	 * both in view coordinates.
	 */
	private int scrollTopThreshold;
	private int scrollBottomThreshold;

	private int viewHeight;

	/**
	 * touchOffsetY is the finger's distance below the top of the dragged row; touchRawOffset turns
	 * view y into screen y for the floating windows.
	 */
	private int touchOffsetY;
	private int touchRawOffset;
	/**
	 * Right edge of the drag handle area, worked out on the first drag and then cached; 0 means
	 * not yet worked out.
	 */
	private int handleX = 0;

	private final int touchSlop;

	private Drawable dividerDrawable = null;

	private Rect tmpRect = new Rect();

	private boolean topFadeEnabled = true;
	private boolean bottomFadeEnabled = true;

	public enum PullState {
		PULLING,
		CLOSING,
		SNAPPING_OPEN,
		CLOSED,
		OPEN,
	}

	protected View pullHeader;
	protected boolean hasPullHeader;
	protected Drawable savedSelector;
	/**
	 * pullOffset is the pixel shift of every child and never goes below zero; pullRange is the
	 * snap band past the header height; pullProgress lies in [0,1] and fills the divider bar;
	 * pullTension divides finger movement so the list lags the finger.
	 */
	protected PullState state = PullState.CLOSED;
	protected int pullRange = 0;
	protected float pullProgress = 0f;
	protected int pullOffset = 0;
	protected float pullTension = 2f;
	protected float lastTouchY = -1f;
	protected Drawable emptySelector = new ColorDrawable(Color.TRANSPARENT);
	
	// temporary variables for pull handling
	Paint headerShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Fractional pixels carried between events so slow drags still add up to whole-pixel moves; dy
	 * holds the whole part applied in the current step.
	 */
	float outstandingDy;
	int dy;
	protected Runnable settleRunnable;
	{
		dividerPaint.setColor(Color.WHITE);
		
		outstandingDy = 0f;
		dy = 0;
		// keeps animating the header back until it is closed
		settleRunnable = new Runnable() {
			@Override
			public void run() {
				animatePullBack();
				if (state != PullState.CLOSED) {
					// Reposts once per pass until animatePullBack sets CLOSED, which also removes
					// any queued copy.
					post(this);
				}
			}
		};
		
		// -1 means no frame yet, so the first animatePullBack step uses an elapsed time of 1 ms.
		lastFrameTime = -1;
	}
	double lastFrameTime;
    double elapsedTime;
    boolean forwarding;
    int headerHeight;
    int headerOffset;
    int pullExcess;
    int firstPosition;
    View childView;
    int childCount, firstChildTop;
    boolean topShadowShown = false;
    boolean bottomShadowShown = false;
	
	
	/**
	 * Draws the header under the rows, then a dark band pullRange high ending where the header's
	 * top is drawn, with light bars growing inward from both edges as pullProgress rises.
	 */
	protected void drawPullHeader(Canvas canvas) {
		
		canvas.save(); // save the original canvas state
		
		headerHeight = pullHeader.getHeight();
		
		// compute amount we've gone past the top of the header
		pullExcess = pullOffset - headerHeight;
		
		// Example with a 120 px header: pullOffset 0 gives headerOffset -40, 60 gives -20, 120
		// gives 0, so the header rises into place at a third of the pull speed.
		if (pullExcess<=0) {
			// header not fully revealed yet, so let it trail behind the pull
			headerOffset = (int) -Math.round(( 1f - pullOffset/(float)headerHeight ) * headerHeight / 3f);
		} else {
			// once we've reached the header, match pulloffset
			headerOffset = pullExcess;
		}
		canvas.translate(0f, headerOffset);
		
        pullHeader.draw(canvas); // draw the header
		
		if (pullExcess<=0) {
			// fade out the header as it goes past
			headerShadowPaint.setColor(0xff000000);
			// The black overlay fades as the header is revealed, e.g. alpha 128 at pullOffset 60
			// of 120.
			headerShadowPaint.setAlpha(Math.round(255f * (1f - pullOffset/(float)headerHeight)));

			canvas.drawRect(0f, 0f, getWidth(), headerHeight, headerShadowPaint);
		}
		
		// draw the divider
		
		canvas.translate(0f, -pullRange);
		
		dividerPaint.setColor(Color.argb(255,30,30,30));
		canvas.drawRect(0f, 0f, getWidth(), pullRange, dividerPaint);
		
		// draw the pull animation
		
		dividerPaint.setColor(Color.argb(255,171,171,171));
		// At progress 0.5 each bar covers a quarter of the width; at 1 the bars meet in the
		// middle.
		canvas.drawRect(0f, 0f, 0.5f*getWidth()*pullProgress, pullRange, dividerPaint);
		canvas.drawRect(getWidth()-0.5f*getWidth()*pullProgress, 0f, getWidth(), pullRange, dividerPaint);
		
		canvas.restore(); // restore the original canvas state
		
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		try {
			return super.drawChild(canvas, child, drawingTime);
		}
		catch (StackOverflowError e) {
			// deep view hierarchies may overflow the stack while drawing
			e.printStackTrace();
			return true;
		}
	}
	
	/**
	 * Returns the first child's top only when adapter position 0 is the first child; otherwise
	 * Integer.MIN_VALUE, which syncPullOffset ignores because it is negative.
	 */
	protected int getFirstChildTop(){
		firstPosition = getFirstVisiblePosition();
		if(firstPosition==0){
			childView = getChildAt(firstPosition);
			if(childView!=null){
				Log.d(TAG,"cv.getTop(): "+childView.getTop());
				return childView.getTop();
			} 
		} 
		return Integer.MIN_VALUE;
	}

	/**
	 * True only when position 0 is the first child and its top is not above the list's top edge,
	 * which includes a list already pulled down.
	 */
	protected boolean isListAtTop(){
		
		firstPosition = getFirstVisiblePosition();
		if(firstPosition==0){
				childView = getChildAt(firstPosition);
				if(childView!=null){
					Log.d(TAG,"cv.getTop(): "+childView.getTop());
					if(childView.getTop()>=0){
						return true;
					}
				} 
		}
		return false;
    	
	}
	
	// assumes getLeft() of all child views is constant
	// returns true if the event was not consumed by the pull header
    public boolean onPullTouch (MotionEvent event) {

    	// Each event adds the finger's movement since the previous event to outstandingDy, scales
    	// it by the zone pullOffset is in, and shifts the children by the whole-pixel part; a true
    	// return means the event was left for the normal list handling.
    	final int action = event.getAction();
    	
    	// Realigns the children with pullOffset first, since a layout pass may have put them back
    	// at their unshifted places.
    	syncPullOffset();
        
        // A negative lastTouchY means no gesture in progress, so the first event adds zero
        // movement.
        if (lastTouchY < 0f || action == MotionEvent.ACTION_DOWN) {
            lastTouchY = event.getY();
        }
        
        headerHeight = pullHeader.getHeight();
        
        // Example: a 120 px header gives a 30 px snap band, from pullOffset 120 to 150.
        pullRange = Math.round(0.25f * headerHeight); // pullrange can be scaled
        
        outstandingDy += event.getY() - lastTouchY;
        
        if (pullOffset < headerHeight) {
            // we're pulling down
        	outstandingDy /= pullTension;
        	pullProgress = 0f;
        	
        } else if (pullOffset < headerHeight + pullRange) {
        	// we're crossing the snap range
        	outstandingDy /= 3f * pullTension;
        	// Movement is slowed three times more than in the pull zone and capped so pullOffset
        	// stops at headerHeight + pullRange; with tension 2, a 12 px finger move yields 2 px.
        	outstandingDy = Math.min(outstandingDy, headerHeight + pullRange - pullOffset);
        	// Progress only builds in the upper half of the band, e.g. past 135 for a 120 px
        	// header.
        	if (pullOffset > headerHeight + 0.5f * pullRange) {
               	// past half-way, so update the progress
            	pullProgress += outstandingDy/(float)headerHeight;
            	pullProgress = Math.min(1f,pullProgress);
            } else {
            	pullProgress = 0f;
            }
        } else {
        	// we're pulling beyond the maximum
        	pullProgress += (outstandingDy/(float)headerHeight);
        	// Past the band the list stays still and finger movement only fills the bar, unscaled:
        	// 60 px on a 120 px header adds 0.5.
        	pullProgress = Math.min(1f, pullProgress);
        	outstandingDy = 0f;
        }
       
        // remove fractional part of outstandingDy;
        
        dy = (int)(Math.signum(outstandingDy)*Math.floor(Math.abs(outstandingDy)));
        // dy is truncated toward zero, so 2.7 gives dy 2 and keeps 0.7, and -2.7 gives -2 and
        // keeps -0.7.
        outstandingDy -= dy;
        
        lastTouchY = event.getY();
        
        forwarding = !isListAtTop();
        // An upward finger move with no pull in progress is also forwarded, so it reaches normal
        // list scrolling instead of the header.
        forwarding = forwarding || (!forwarding && dy < 0 && state == PullState.CLOSED);
        
        Log.d(TAG,"mPullOffset: "+pullOffset+" outstandingDy: "+outstandingDy+" dy: "+dy+" getScrollY: "+getScrollY());
        
        if (forwarding) {
        	Log.d(TAG,"Forwarding event.");
        	Log.d(TAG,"mPullOffset: "+pullOffset+" outstandingDy: "+outstandingDy+" dy: "+dy+" getScrollY: "+getScrollY());
        	// The dy taken from outstandingDy above is dropped when forwarding, so pull movement
        	// does not build up while the list scrolls.
        	return true;
        }
        
        switch (action) {
	        case MotionEvent.ACTION_DOWN:
	        	if (dy != 0) {
	        		state = PullState.PULLING;
	        	}
	        	invalidate();
	        	break;
	        case MotionEvent.ACTION_MOVE:
	        	state = PullState.PULLING;
	        	invalidate();
	            break;
	        case MotionEvent.ACTION_UP:    
	        case MotionEvent.ACTION_CANCEL:
	        	lastTouchY = -1f;
	        	// Removing before posting keeps at most one settle runnable queued.
	        	state = PullState.CLOSING;
	        	removeCallbacks(settleRunnable);
	        	post(settleRunnable);
	            invalidate();
	            break;
	        default:
	        	break;  
        }
        
        // Clamps so children never rise above their laid-out places, keeping pullOffset at or
        // above zero.
        if (pullOffset+dy < 0) {
			Log.d(TAG,"Pull offset is negative.");
        	dy = -pullOffset;
        }

        pullOffset += dy;
        
        offsetChildren(dy);
        
        Log.d(TAG,"mPullOffset: "+pullOffset+" outstandingDy: "+outstandingDy+" dy: "+dy+" getScrollY: "+getScrollY());
        return false;
    }
    
    /**
     * Moves pullOffset toward zero by 0.015 of its size per elapsed millisecond, so at 100 px and
     * 16 ms the step is 24 px; below 1 px, or after overshooting zero, it snaps to 0, resets
     * progress and timing, and sets CLOSED.
     */
    protected void animatePullBack() {
    	
    	if (lastFrameTime < 0) {
    		lastFrameTime = System.currentTimeMillis();
    	}

    	syncPullOffset();
    	
        elapsedTime = Math.max(1.0, System.currentTimeMillis() - lastFrameTime);
        lastFrameTime = System.currentTimeMillis();

        outstandingDy += -(float) pullOffset*elapsedTime*0.015f;

        dy = (int)(Math.signum(outstandingDy)*Math.floor(Math.abs(outstandingDy)));
        outstandingDy -= dy;
        
        pullOffset += dy;
        
        Log.d(TAG," mPullOffsetY: "+pullOffset+" dy: "+dy+" outstandingDy: "+outstandingDy+" dt: "+elapsedTime);
        
        if (pullOffset<1) {
        	// Adds the remainder so the children end exactly at their laid-out places.
        	dy += -pullOffset;
        	pullOffset = 0;
        	pullProgress = 0;
        	state = PullState.CLOSED;
        	lastFrameTime = -1;
        	removeCallbacks(settleRunnable);
        }

		offsetChildren(dy);	
		
    }
    
    /**
     * Moves each child by dy with a direct layout call and no measure pass; a later layout of the
     * list undoes this, which is why syncPullOffset reapplies it.
     */
    protected void offsetChildren(int dy) {
		
    childCount = getChildCount();
		
		for (int i=0;i<childCount;i++) {
			childView = getChildAt(i);
			childView.layout(childView.getLeft(), childView.getTop() + dy, childView.getRight(), childView.getBottom() + dy);
		}
		
	} 
    
    /**
     * Example: if a layout puts the first child at top 0 while pullOffset is 40, every child moves
     * down 40.
     */
    protected void syncPullOffset() {
    	firstChildTop = getFirstChildTop();
    	if (firstChildTop >=0 && firstChildTop != pullOffset) {
    		offsetChildren(pullOffset - firstChildTop);
    	}
    }
	
	public DTListView(Context context) {
		this(context, null);
	}

	public DTListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public DTListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.context = context;
		
		// With the fading edge off, dispatchDraw draws the shadow drawables instead.
		setVerticalFadingEdgeEnabled(false);

		Resources r = context.getResources();
		
		topShadow = r.getDrawable(R.drawable.listview_shadow_top);
		bottomShadow = r.getDrawable(R.drawable.listview_shadow_bottom);
		
		ViewConfiguration vc = ViewConfiguration.get(context);
		// touchSlop widens the auto-scroll thresholds around the touch-down point.
		touchSlop = vc.getScaledTouchSlop();

	}

	public void setPullTension(float tension) {
		pullTension = tension;
	}

	/**
	 * A header hides the list selector behind a transparent one and keeps the real selector, which
	 * setPullHeader(null) restores.
	 */
	public void setPullHeader(View header) {
		pullHeader = header;
		hasPullHeader = pullHeader != null;
		
		if (hasPullHeader) {
			savedSelector = getSelector();
			savedSelector.setCallback(null); // ALERT: will no longer call invalidate
			setSelector(emptySelector);
		} else {
			if (savedSelector != null) {
				setSelector(savedSelector);
			}
		}
		
	}

	@Override
	public void setSelector(Drawable sel) {
		// While a header is set, any selector but the transparent placeholder is only stored, not
		// shown.
		if (hasPullHeader && ! sel.equals(emptySelector)) {
			// if we have a pull header, then store the new selector, but clear the visible one
			savedSelector = sel;
			savedSelector.setCallback(null); // ALERT: will no longer call invalidate
			super.setSelector(emptySelector);
		} else {
			super.setSelector(sel);
		}
	}


	public void setOverScrollHelper(ViewHelpers.OverScrollHelper helper) {
		overScrollHelper = helper;
		if (overScrollHelper != null) {
			overScrollHelper.attach(this);
		}
	}

	
	
	public void setSizeChangedListener(ViewHelpers.SizeChangedListener listener) {
		sizeChangedListener = listener;
	}
	
	/**
	 * A disabled side is passed to the shadow drawing as null.
	 */
	public void setShadowVisibility(boolean top, boolean bottom) {
		topFadeEnabled = top;
		bottomFadeEnabled = bottom;
	}

	/**
	 * The header is drawn before the rows so they paint on top of it and it shows in the gap above
	 * the first row.
	 */
	@Override
	public void dispatchDraw(Canvas canvas) {
		
		if (pullHeader != null) {
			drawPullHeader(canvas);
		}
		
		try {
			super.dispatchDraw(canvas);
		}
		catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		
		// The constructor disables the fading edge; these shadows take its place.
		if (!isVerticalFadingEdgeEnabled()) {
			WidgetUtils.drawOverscroll(this, canvas, topFadeEnabled ? topShadow : null, bottomFadeEnabled ? bottomShadow : null, topShadowShown, bottomShadowShown);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (sizeChangedListener != null) {
			sizeChangedListener.onSizeChanged(this, w, h, oldw, oldh);
		}
		
		// viewHeight sets the auto-scroll thresholds at thirds of the height.
		viewHeight = h;

		if (pullHeader != null) {
			// The header is not a child of the list, so it is measured and laid out here; a 0 spec
			// is UNSPECIFIED, so it takes the height it wants at the list's width.
			pullHeader.measure(0,0);

			pullHeader.getMeasuredWidth();
			final int headerHeight = pullHeader.getMeasuredHeight();

			pullHeader.layout(0, 0, w, headerHeight);

		}
		
	}


	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public void setOverScrollMode(int mode) {
		// If enabling overscroll runs out of memory the mode falls back to OVER_SCROLL_NEVER;
		// other modes attach the set helper or apply the ViewHelpers default.
		try {
			super.setOverScrollMode(mode);
			
			if (mode == View.OVER_SCROLL_NEVER) {
				return;
			}
		}
		catch (OutOfMemoryError e) {
			Log.e(TAG,"Out of memory while setting overscroll.",e);
			super.setOverScrollMode(View.OVER_SCROLL_NEVER);
			return;
		}

		if (overScrollHelper != null) {
			overScrollHelper.attach(this);
		} else {
			ViewHelpers.OverScrollHelper.apply(this);
		}

	}

	@Override
	protected boolean overScrollBy(
			int deltaX, int deltaY,
			int scrollX, int scrollY,
			int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY,
			boolean isTouchEvent) {

		// The helper sees the vertical delta before the normal overscroll handling runs.
		if (overScrollHelper != null) {
			overScrollHelper.onOverScrolled(this, deltaY);
		}

		return super.overScrollBy(deltaX, deltaY,
				scrollX, scrollY,
				scrollRangeX, scrollRangeY,
				maxOverScrollX, maxOverScrollY,
				isTouchEvent);

	}

	/**
	 * A down inside the handle area of a draggable, non-header row starts a drag and returns false
	 * without calling the superclass; all other events go to the superclass.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		if (dropListener != null) {

			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				int x = (int) ev.getX();
				int y = (int) ev.getY();
				final int itemPosition = pointToPosition(x,y);
				if ((itemPosition != AdapterView.INVALID_POSITION) &&
						(itemPosition >= getHeaderViewsCount()) &&
						((dragChecker == null) || dragChecker.canDrag(itemPosition))) {
					// Turns the adapter position into a child index, since only visible rows are
					// children.
					View itemView = getChildAt(itemPosition - getFirstVisiblePosition());
					if (itemView != null) {
						if (handleX == 0) {
							// the drag handle area extends a bit past the secondary icon
							View handle = itemView.findViewById(R.id.secondary_icon);
							if (handle != null) {
								handle.getDrawingRect(tmpRect);
								// Example: a 40 px wide icon at left 10 gives a handle area up to
								// x 60; with no icon it is the left quarter of the list.
								handleX = (int) (1.25f * (float)(tmpRect.right - tmpRect.left));
								handleX += handle.getLeft();
							} else {
								handleX = (int) (0.25f * (float)getWidth());
							}
						}
						if (x < handleX)  {
							touchOffsetY = y - itemView.getTop();
							// Screen-minus-view offset, fixed for the drag so the windows can be
							// placed in screen coordinates.
							touchRawOffset = (int) ev.getRawY() - y;
							itemView.invalidate();
							itemView.setDrawingCacheEnabled(true);
							Bitmap bitmap = itemView.getDrawingCache();
							if (bitmap != null) {
								// startDrag keeps this bitmap as dragBitmap, and stopDrag recycles
								// it.
								Bitmap b = Bitmap.createBitmap(bitmap);

								startDrag(b, y, itemPosition);

								// Example: a 600 px list touched at y 300 with 16 px slop gives
								// thresholds 200 and 400; touched at y 100, the top threshold
								// becomes 84 so the list does not scroll at once.
								scrollTopThreshold = Math.min(y - touchSlop, viewHeight/3);
								scrollBottomThreshold = Math.max(y + touchSlop, viewHeight*2/3);

								return false;
							}
						}
					}
				}
				break;
			}

		}

		try {
			return super.onInterceptTouchEvent(ev);
		}
		catch (IllegalStateException e){
			Log.w(TAG,e.getMessage());
			return false;
		}

	}

	/**
	 * Once the finger reaches the middle third from either side, that side's threshold returns to
	 * the third, undoing the slop widening from the touch-down point.
	 */
	private void clampScrollBounds (int y) {
		if (y>=viewHeight/3) {
			scrollTopThreshold = viewHeight/3;
		}
		if (y<=viewHeight*2/3) {
			scrollBottomThreshold = viewHeight*2/3;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// The pull header sees every event first; when it keeps one, drag and scroll handling are
		// skipped.
		if (hasPullHeader && ! onPullTouch(ev)) return true;
		
		if (dropListener == null || dragImage == null) {
			return super.onTouchEvent(ev);
		}

		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_DOWN: // just in case we don't catch the down in the intercept
			int y = (int) ev.getY();

			moveDrag(y);

			// Auto-scroll only runs while the finger is over a row.
			if (pointToPosition(0,y) != -1) {

				clampScrollBounds(y);

				// auto-scroll when dragging near the top or bottom edge
				int velocity = 0;
				// Speed is 16 px per event in the outer half of the edge zone and 4 px in the
				// inner half; with height 600 and bottom threshold 400, y above 500 scrolls at 16.
				if (y > scrollBottomThreshold) {
					velocity = y > (viewHeight + scrollBottomThreshold)/2 ? 16 : 4;
				} else if (y < scrollTopThreshold) {
					velocity = y < (scrollTopThreshold)/2 ? -16 : -4;
				}
				if (velocity != 0) {
					// Scrolls by re-anchoring the row at the list's middle velocity pixels higher;
					// if the middle falls on a divider it tries just below it.
					int hoverPosition = pointToPosition(0,viewHeight/2);
					if (hoverPosition == -1) {
						hoverPosition = pointToPosition(0,viewHeight/2+getDividerHeight()+1);
					}
					if (hoverPosition != -1) {
						View hoverView = getChildAt(hoverPosition - getFirstVisiblePosition());
						if (hoverView != null) {
							setSelectionFromTop(hoverPosition, hoverView.getTop() - velocity);
						}
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			// Dropping onto the row's own slot or the slot right below it leaves the order as it
			// was, so neither is reported.
			if (dropListener != null && dragToPosition >= getHeaderViewsCount() && dragToPosition <= getCount() && dragToPosition != dragFromPosition && dragToPosition != dragFromPosition+1) {
				int to = dragToPosition - getHeaderViewsCount();
				int from = dragFromPosition - getHeaderViewsCount();
				if (to >= 0 && from >= 0) {
					dropListener.onDrop(from, to);
				}
			}
			break;
		}

		return true;

	}


	/**
	 * Adds two windows: the half-transparent row image, placed so the finger keeps its grip
	 * offset, and a divider line just below the image. Neither is focusable or touchable, so
	 * touches keep reaching the list.
	 */
	private void startDrag(Bitmap bitmap, int y, int position) {
		
		stopDrag();
		
		int windowLocation[] = new int[2];
		getLocationInWindow(windowLocation);
		
		dragToPosition = position;
		dragFromPosition = position;
		
		imageParams = new WindowManager.LayoutParams();
		imageParams.gravity = Gravity.TOP;
		imageParams.x = windowLocation[0];
		imageParams.y = y - touchOffsetY + touchRawOffset;
		imageParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		imageParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		imageParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		imageParams.format = PixelFormat.TRANSLUCENT;
		imageParams.windowAnimations = 0;
		imageParams.alpha = 0.5f;

		dragImage = new ImageView(context);
		dragImage.setImageBitmap(bitmap);

		dragBitmap = bitmap;
		
		dividerView = new View(context);
		dividerDrawable = context.getResources().getDrawable(R.drawable.dnd_list_divider);
		dividerView.setBackgroundDrawable(dividerDrawable);
		
		dividerParams = new WindowManager.LayoutParams();
		dividerParams.copyFrom(imageParams);
		dividerParams.height = dividerDrawable.getIntrinsicHeight();
		dividerParams.width = getWidth();
		dividerParams.x = windowLocation[0];
		dividerParams.y = imageParams.y;
		// The divider starts centred on the gap below the dragged row's image.
		dividerParams.y += dragBitmap.getHeight() + getDividerHeight()/2 - dividerDrawable.getIntrinsicHeight()/2;

		dividerParams.alpha = 1.0f;
		
		if (windowManager == null) {
			windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		}

		windowManager.addView(dragImage, imageParams);
		windowManager.addView(dividerView, dividerParams);
		
	}
	
	/**
	 * Centres the divider on y, given in view coordinates; with top set, only the half above y
	 * plus one pixel shows, marking the slot after the last row.
	 */
	private void updateDividerPosition(int y, boolean top) {
		
		int dy = dividerDrawable.getIntrinsicHeight();
		int half = dy/2;
		
		if (top) {
			dy = half + 1;
		}
		y = touchRawOffset + y - half;
		if (dividerParams.y != y || dividerParams.height != dy ) {
			dividerParams.y = y;
			dividerParams.height = dy;
			windowManager.updateViewLayout(dividerView, dividerParams);
		}
		
	}

	/**
	 * Finds the row under a point just below the image's bottom edge and targets the slot before
	 * it, with the divider at its top. Past the last row, with no footers and the end visible, the
	 * slot after it is targeted. Otherwise the last hovered child keeps the divider.
	 */
	private void updateDropTarget() {
		int pos = pointToPosition(0, imageParams.y - touchRawOffset + dragBitmap.getHeight() +
				getDividerHeight() + 1);
		boolean force = false;
		View itemView = null;
		int itemTop = -1;
		if (pos != -1 ) {
			if (pos >= getHeaderViewsCount() &&
					((dragChecker == null) || dragChecker.canDrag(pos))) {
				final int itemIndex = pos - getFirstVisiblePosition();
				itemView = getChildAt(itemIndex);
				if (itemView != null) {
					itemTop = itemView.getTop() - getDividerHeight()/2;
					// Position 0 is accepted even when its top is at or above the list edge, so a
					// row can still be dropped first.
					force = pos==0;
					if (itemTop > 0 || force) {
						dragToPosition = pos;
						hoverChildIndex = itemIndex;
					} else {
						itemView = null;
					}
				}
			}
		} else {
			if (getFooterViewsCount() == 0 &&
					getLastVisiblePosition() == getCount() - 1) {
				// dragged beyond the bottom of the list.
				final int lastItemPosition = pointToPosition(0, imageParams.y - touchRawOffset);
				if (lastItemPosition != -1 && lastItemPosition == getCount() - 1) {
					itemView = getChildAt(lastItemPosition - getFirstVisiblePosition());
					if (itemView != null) {
						dragToPosition = lastItemPosition + 1;
						hoverChildIndex = -1;
						updateDividerPosition(itemView.getBottom(), true);
						return;
					}
				}
			}
		}
		
		if (itemView == null && hoverChildIndex != -1) {
			itemView = getChildAt(hoverChildIndex);
		}

		if (itemView != null) {
			if (itemTop == -1) {
				itemTop = itemView.getTop() - getDividerHeight()/2;
			}
			if (itemTop > 0 || force) {
				updateDividerPosition(itemTop, false);
			}
		}

	}

	private void moveDrag(int y) {
		int oldY = imageParams.y;
		imageParams.y = y - touchOffsetY + touchRawOffset;
		if (imageParams.y != oldY) {
			windowManager.updateViewLayout(dragImage, imageParams);
			updateDropTarget();
		}
	}

	/**
	 * Does nothing when no drag is active, so startDrag can call it first to clear any leftover
	 * windows.
	 */
	private void stopDrag() {

		if (dragImage != null) {
			windowManager.removeView(dragImage);
			dragImage.setImageDrawable(null);
			dragImage = null;

			windowManager.removeView(dividerView);
			dividerView.setBackgroundDrawable(null);
			dividerView = null;
		}

		if (dragBitmap != null) {
			dragBitmap.recycle();
			dragBitmap = null;
		}

	}

	public void setDragChecker(DragChecker dragChecker) {
		this.dragChecker = dragChecker;
	}

	public void setDropListener(DropListener dropListener) {
		this.dropListener = dropListener;
	}

	private boolean hackFixEnabled = false;	

	public void setMRTWO340HackFix(boolean enabled) {
		hackFixEnabled = enabled;
	}

	// When the hack fix is enabled, layout failures caused by a changing
	// adapter data set are logged instead of crashing.
	@Override
	protected void layoutChildren() {
		if (hackFixEnabled) {
			try {
				super.layoutChildren();
			}
			catch (IllegalStateException e) {
				e.printStackTrace();
			}
			catch (StaleDataException e) {
				e.printStackTrace();
			}
		} else {
			super.layoutChildren();
		}
	}


}
