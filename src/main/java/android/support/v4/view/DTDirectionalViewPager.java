/*
 * A handle drag is caught in onInterceptTouchEvent, turned into clamped scrollTo calls in
 * onTouchEvent and, on release, into setCurrentItem with a 333 ms animation. When no drag or
 * animation is running, onLayout snaps the scroll to the current page. onScrollChanged reports
 * every scroll to both listeners and, in slider mode, moves page 1 against the scroll. settle runs
 * after each jump or finished animation, repopulating the adapter and reporting the idle state.
 * The dragging flag and the animator are shared by the touch, layout and animation code, and only
 * one animator runs at a time.
 */
package android.support.v4.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

/**
 * Vertical pager of the project with two pages, placed in the support package. Page 0 fills the
 * pager and carries the handle view at its bottom; page 1 lies below it with the handle's height
 * less, so on page 1 the handle stays in sight at the top. The pages scroll by 0 to
 * (height - handle height), dragged from the handle or set with setCurrentItem(item, animate, duration).
 * In slider mode page 1 stays in place behind page 0, which slides away over it.
 * It drives its PagerAdapter through the View-based calls (startUpdate, instantiateItem,
 * finishUpdate); the adapter adds the page views itself.
 */
public class DTDirectionalViewPager extends ViewGroup {

	/**
	 * Told of every scroll: elemScrolledY is the scroll away from the current page's rest
	 * position, pageScrollY the scroll of the pager (0 on page 0, height - handle height on page 1).
	 */
	public interface OnScrollListener {
		void onScroll(int elemScrolledY, int pageScrollY, int prevElemScrolledY, int prevPageScrollY);
	}

	private PagerAdapter adapter;
	private OnScrollListener scrollListener;
	private ViewPager.OnPageChangeListener pageChangeListener;
	/**
	 * Holds the objects returned by instantiateItem, indexed by page; getPage maps them back to
	 * child views through isViewFromObject.
	 */
	private View[] pages = new View[2];
	private View handle;
	/**
	 * Subtracted from the pager height to give both the scroll range and page 1's measured height.
	 */
	private int handleHeight = 0;
	private int currentItem = 0;
	private boolean pagingEnabled = true;
	private boolean sliderEnabled = false;
	/**
	 * The last state told to pageChangeListener; setScrollState reports only real changes.
	 */
	private int scrollState = ViewPager.SCROLL_STATE_IDLE;

	/**
	 * Set by the intercept or touch code once a drag starts; while it is true onLayout leaves the
	 * scroll where the finger put it.
	 */
	private boolean dragging = false;
	/**
	 * Only a gesture that starts on the handle can become a drag.
	 */
	private boolean downOnHandle = false;
	/**
	 * downX and downY feed the slop test; lastY is the y of the last handled move, and each scroll
	 * step is measured from it.
	 */
	private float downX, downY, lastY;
	private VelocityTracker velocityTracker;
	/**
	 * Non-null only while an animation runs; it is cleared when the animation ends and on a touch
	 * down.
	 */
	private ValueAnimator animator;
	private final int touchSlop;
	private final int minFlingVelocity;

	public DTDirectionalViewPager(Context context) {
		this(context, null);
	}

	public DTDirectionalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		// Four times the platform minimum, so only a clear fling picks the page; a slower release
		// picks it by the halfway rule in onTouchEvent.
		minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 4;
		// Without this getChildDrawingOrder is never consulted, and slider mode could not draw
		// page 1 underneath.
		setChildrenDrawingOrderEnabled(true);
	}

	public void setAdapter(PagerAdapter adapter) {
		this.adapter = adapter;
		populate();
	}

	public void setOnScrollListener(OnScrollListener listener) {
		scrollListener = listener;
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		pageChangeListener = listener;
	}

	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}

	public void setSliderEnabled(boolean enabled) {
		if (sliderEnabled != enabled) {
			sliderEnabled = enabled;
			// Page 1's top and its drawing order both depend on slider mode, so the layout and the
			// drawing are redone.
			requestLayout();
			invalidate();
		}
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Registers the view the pages are dragged by, and its height in pixels.
	 */
	public void setHandle(View handle, int handleHeight) {
		this.handle = handle;
		this.handleHeight = handleHeight;
		// The scroll range and page 1's height both depend on handleHeight, so measuring must be
		// redone.
		requestLayout();
	}

	/**
	 * Moves to the page, over durationMs when animate is set.
	 */
	public void setCurrentItem(int item, boolean animate, int durationMs) {
		if (adapter == null) {
			return;
		}
		// Clamps to both the adapter count and the two pages: item 5 with a count of 2 gives 1,
		// and a count of 0 gives min(-1, …) = -1, then max gives 0.
		item = Math.max(0, Math.min(adapter.getCount() - 1, Math.min(item, pages.length - 1)));
		boolean changed = item != currentItem;
		currentItem = item;
		// Cancelling first stops the old animation's end listener from settling on the old target.
		if (animator != null) {
			animator.cancel();
		}
		if (changed && pageChangeListener != null) {
			pageChangeListener.onPageSelected(item);
		}
		// A height of 0 means no layout yet, so it jumps without animating; onLayout later scrolls
		// to currentItem times the range.
		if (!animate || durationMs <= 0 || getHeight() == 0) {
			// With a height of 800 and a handle of 100, page 1 rests at a scroll of 700 and page 0
			// at 0.
			scrollTo(0, item * getScrollRange());
			settle();
		} else {
			animateTo(item * getScrollRange(), durationMs);
		}
	}

	private int getScrollRange() {
		// The max keeps the range at 0 when the handle is at least as tall as the pager.
		return Math.max(0, getHeight() - handleHeight);
	}

	private void populate() {
		if (adapter == null) {
			return;
		}
		adapter.startUpdate(this);
		// At most two pages are ever created, whatever the adapter's count.
		int count = Math.min(adapter.getCount(), pages.length);
		// Page 0 first: the adapter adds each page at its own index.
		for (int i = 0; i < count; i++) {
			// Only missing pages are instantiated, so the populate call in every settle creates no
			// duplicates.
			if (pages[i] == null) {
				pages[i] = (View) adapter.instantiateItem(this, i);
			}
		}
		adapter.finishUpdate(this);
	}

	/**
	 * A linear scan of the children; it gives null until the adapter has produced that page.
	 */
	private View getPage(int indx) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (pages[indx] != null && adapter != null && adapter.isViewFromObject(child, pages[indx])) {
				return child;
			}
		}
		return null;
	}

	private void setScrollState(int state) {
		if (scrollState != state) {
			scrollState = state;
			if (pageChangeListener != null) {
				pageChangeListener.onPageScrollStateChanged(state);
			}
		}
	}

	// The page has come to rest: the adapter finishes its update and listeners hear of the idle state.
	private void settle() {
		populate();
		// Forcing a different value makes setScrollState always report idle, even when the state
		// was already idle, as after a jump made without animation.
		scrollState = -1;
		setScrollState(ViewPager.SCROLL_STATE_IDLE);
	}

	private void animateTo(int targetY, int durationMs) {
		setScrollState(ViewPager.SCROLL_STATE_SETTLING);
		// Starting from the current scroll lets a released drag or an interrupted animation carry
		// on without a jump.
		animator = ValueAnimator.ofInt(getScrollY(), targetY);
		animator.setDuration(durationMs);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				scrollTo(0, (Integer) animation.getAnimatedValue());
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			// ValueAnimator.cancel calls onAnimationCancel and then onAnimationEnd, so this flag
			// keeps a cancelled animation from settling.
			private boolean cancelled = false;

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Cleared whether or not the animation was cancelled, so onLayout and the touch
				// code see that no animation runs.
				animator = null;
				if (!cancelled) {
					settle();
				}
			}
		});
		animator.start();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (sliderEnabled) {
			View page = getPage(1);
			if (page != null) {
				// Page 1 moves down by as much as the content scrolls up, so it stays fixed on
				// screen while page 0 slides over it.
				page.offsetTopAndBottom(t - oldt);
			}
		}
		int range = getScrollRange();
		// With currentItem 1, a range of 700 and t of 650, the listener gets elemScrolledY -50.
		int rest = currentItem * range;
		if (scrollListener != null) {
			scrollListener.onScroll(t - rest, t, oldt - rest, oldt);
		}
		// The range check avoids a division by zero before layout or when the handle fills the
		// pager.
		if (pageChangeListener != null && range > 0) {
			// t of 350 with a range of 700 gives position 0, 350 px, fraction 0.5; t of 700 gives
			// position 1, 0 px.
			int position = Math.min(t / range, pages.length - 1);
			int offsetPixels = t - position * range;
			pageChangeListener.onPageScrolled(position, (float) offsetPixels / range, offsetPixels);
		}
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Page 1 is shorter by the handle height; every other child, page 0 included, fills
			// the pager.
			int childHeight = (child == getPage(1)) ? Math.max(0, height - handleHeight) : height;
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int height = b - t;
		// While animating or dragging, a layout pass must not snap the scroll back to the rest
		// position.
		if (animator == null && !dragging) {
			scrollTo(0, currentItem * Math.max(0, height - handleHeight));
		}
		View bottomPage = getPage(1);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int top = 0;
			if (child == bottomPage) {
				// Without slider mode page 1 starts at the pager height; with a height of 800 and
				// a handle of 100 it is at 800 - 700 = 100 on screen when the scroll is 700.
				top = sliderEnabled ? getScrollY() + handleHeight : height;
			}
			child.layout(0, top, child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// In slider mode page 1 is drawn first, so page 0 slides over it.
		View bottomPage = getPage(1);
		if (!sliderEnabled || bottomPage == null) {
			return i;
		}
		int bottomIndex = indexOfChild(bottomPage);
		if (i == 0) {
			return bottomIndex;
		}
		// With three children and page 1 at index 1, the drawing order is 1, 0, 2.
		return (i <= bottomIndex) ? i - 1 : i;
	}

	private boolean isOnHandle(float x, float y) {
		if (handle == null || handle.getVisibility() != View.VISIBLE || handle.getParent() == null) {
			return false;
		}
		Rect rect = new Rect(0, 0, handle.getWidth(), handle.getHeight());
		offsetDescendantRectToMyCoords(handle, rect);
		// The handle's rect is in the pager's content coordinates, so the scroll is added to the
		// touch point before the test.
		return rect.contains((int) x + getScrollX(), (int) y + getScrollY());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!pagingEnabled || adapter == null) {
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = lastY = ev.getY();
				downOnHandle = isOnHandle(downX, downY);
				dragging = false;
				// A touch during an animation stops it and counts as a drag at once, even off the
				// handle, so the finger catches the moving page.
				if (animator != null) {
					animator.cancel();
					animator = null;
					dragging = true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				float dy = ev.getY() - downY;
				float dx = ev.getX() - downX;
				// The move must pass the slop vertically and be more vertical than horizontal;
				// horizontal moves stay with the children.
				if (downOnHandle && Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
					dragging = true;
					lastY = ev.getY();
					// Keeps the ancestors from taking the rest of the gesture.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!dragging) {
					downOnHandle = false;
				}
				break;
		}
		// Returning true takes the gesture from the children; its later events go to onTouchEvent.
		if (dragging) {
			trackVelocity(ev);
			setScrollState(ViewPager.SCROLL_STATE_DRAGGING);
		}
		return dragging;
	}

	private void trackVelocity(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Reached, for example, when a touch on the handle was not consumed by any child; any
		// other touch is passed on.
		if (!pagingEnabled || adapter == null || !(dragging || downOnHandle)) {
			return false;
		}
		trackVelocity(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Returning true on down is needed to receive the rest of the gesture.
				return true;
			case MotionEvent.ACTION_MOVE:
				// Unlike the intercept path, this check ignores horizontal movement.
				if (!dragging && Math.abs(ev.getY() - downY) > touchSlop) {
					dragging = true;
					lastY = ev.getY();
					setScrollState(ViewPager.SCROLL_STATE_DRAGGING);
				}
				if (dragging) {
					// A finger moving up raises the scroll: a scroll of 100, lastY 500 and a new y
					// of 480 give 120.
					int y = Math.round(getScrollY() + lastY - ev.getY());
					lastY = ev.getY();
					// Clamped so a drag never goes above page 0 or below page 1's rest position.
					scrollTo(0, Math.max(0, Math.min(getScrollRange(), y)));
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					// 1000 gives the velocity in pixels per second, the unit minFlingVelocity is
					// in.
					velocityTracker.computeCurrentVelocity(1000);
					float velocity = velocityTracker.getYVelocity();
					int target;
					if (Math.abs(velocity) > minFlingVelocity) {
						// A negative velocity means the finger moved up, which goes to page 1.
						target = velocity < 0 ? 1 : 0;
					} else {
						// With a range of 700, a scroll of 351 settles on page 1 and 350 on page
						// 0.
						target = getScrollY() > getScrollRange() / 2 ? 1 : 0;
					}
					dragging = false;
					// dragging is cleared first so that the layout passes that follow keep the
					// scroll only because the animator is set.
					setCurrentItem(target, true, 333);
				}
				downOnHandle = false;
				// The tracker exists here because trackVelocity ran above for this event.
				velocityTracker.recycle();
				velocityTracker = null;
				return true;
		}
		return true;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle state = new Bundle();
		// The parent's state is nested under its own key; onRestoreInstanceState reads the same
		// two keys.
		state.putParcelable("superState", super.onSaveInstanceState());
		state.putInt("currentItem", currentItem);
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			super.onRestoreInstanceState(bundle.getParcelable("superState"));
			// setCurrentItem returns early without an adapter, so the stored item applies only
			// when the adapter is already set.
			setCurrentItem(bundle.getInt("currentItem"), false, 0);
		} else {
			super.onRestoreInstanceState(state);
		}
	}
}
