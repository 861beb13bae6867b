/*
 * Draws a horizontal strip of covers centred on the current queue index and lets the user scroll,
 * drag, fling and tap through them. Touches go from onTouch through the GestureDetector into
 * scrollBy, dragBy and settle, which move targetOffset, measured in whole-cover units. Each draw
 * calls updateAnimations, which eases displayOffset toward targetOffset. Once a fling lands,
 * commitPosition moves currentIndex and tells the SlidingQueueListener. Drawing calls invalidate
 * again while isAnimating holds, which runs the animation frame by frame. drawCover reads covers
 * from the CoverDataSource, so one must be set before the view leaves INIT and draws covers.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import com.valreVel.alarmClock.R;

public class DTSlidingQueueView extends View implements GestureDetector.OnGestureListener,
		View.OnTouchListener, DTSlidingQueueInterface {

	/**
	 * Phase of the fade advanced by updateFade; any value other than IDLE keeps isAnimating true
	 * and widens the gap between covers in positionCover.
	 */
	public enum FadingState {
		FADING_IN, FADING_OUT, IDLE
	};

	/**
	 * Advanced only by updateHighlight, which counts elapsed time up to highlightDuration and then
	 * returns to IDLE.
	 */
	public enum HighlightState {
		HIGHLIGHTING, DEHIGHLIGHTING, IDLE
	};

	/**
	 * Static, so it is shared by every instance and holds whatever the most recently constructed
	 * view read from its attributes.
	 */
	private static boolean unfoldEnabled = true;

	protected AccelerateInterpolator fadeInInterpolator;
	protected DecelerateInterpolator fadeOutInterpolator;

	// TODO: Make this settable programmatically, and remeasure on each
	// onMeasure call
	private static int visibleSlots = 7;

	/**
	 * Drawing order of the seven slots: the centre slot 3 is drawn first, then slots alternate
	 * right and left moving outward, so outer covers paint over nearer ones where they overlap.
	 */
	static final int[] slotOrder = new int[] { 3, 4, 2, 5, 1, 6, 0 };

	/**
	 * Set in onSizeChanged from the content height times heightRatio minus coverInset, then shrunk
	 * if the view is too narrow.
	 */
	private float coverWidth;

	/**
	 * Width each neighbouring cover must still show on either side; onSizeChanged counts it twice
	 * when checking that the layout fits.
	 */
	private float minPeekSize;
	private float coverMargin;
	private float coverInset;
	private float coverAspect;
	private float heightRatio;

	private Drawable defaultCover;
	private Bitmap missingArtBitmap;

	private String missingArtText;
	private float bannerSidePadding;
	private float bannerTopPadding;
	private float bannerBottomPadding;
	private float missingArtY;

	private Drawable missingArtBackground;

	/**
	 * Scratch rectangles; destRect holds the cover rectangle centred on the origin that
	 * positionCover translates to each slot, and drawUnfoldButton also writes into it.
	 */
	private Rect srcRect;
	private RectF destRect;

	private Paint bitmapPaint;
	private Paint shadowPaint;
	private Paint linePaint;

	private TextPaint bannerTextPaint;

	private float shadowWidth;

	private GestureDetector gestureDetector;
	/**
	 * Added to the next scroll distance; onScroll and ACTION_UP both reset it to zero.
	 */
	float scrollAccumulator;

	private SlidingQueueListener eventListener;

	private DecelerateInterpolator snapInterpolator;

	/**
	 * currentIndex is the queue index shown in the centre slot; lastIndex is the index last
	 * committed, which commitPosition compares against to find the direction of travel.
	 */
	private int currentIndex;
	private int lastIndex;
	private int queuePosition;
	int queueSize;

	/**
	 * Both offsets are in cover widths; a positive value moves covers to the right, toward earlier
	 * queue entries. targetOffset is where the strip should end up, displayOffset is where it is
	 * drawn this frame.
	 */
	private float targetOffset;
	private float displayOffset;

	/**
	 * Eased 0 to 1 over the 466 ms after a fling lands; positionCover uses it to slide the newly
	 * revealed edge cover into place.
	 */
	private float snapProgress;
	private float snapElapsed;

	private FadingState fadingState;
	private float fadeElapsed;
	private float fadeDuration;
	private float fadeAlpha;

	private HighlightState highlightState;
	private float highlightElapsed;
	private float highlightDuration;
	private boolean centerFadePending;

	/**
	 * Starts as INIT, in which draw shows no covers and onTouch ignores input; setQueuePosition,
	 * scrollBy and the fling methods move it out.
	 */
	private State state;

	private Bitmap currentCover;
	private float coverX;
	private float coverY;
	private float coverGap;
	/**
	 * Scroll damping factor chosen in scrollBy: 1.0 mid-queue, 0.5 at or beyond either end.
	 */
	float coverScale;
	float distanceFromCenter;
	float reflectionScale;
	int reflectionAlpha;

	int unfoldAlpha;

	/**
	 * lastFrameTime is a wall-clock timestamp in milliseconds; frameDelta is the time since the
	 * previous frame, capped at 100 ms.
	 */
	private double lastFrameTime;
	private float frameDelta;

	boolean touchHandled;

	private CoverDataSource dataSource;

	private int coverAlpha;
	/**
	 * -1 means no resource id is recorded; setDefaultCover resets it to -1.
	 */
	int defaultCoverResource;

	private Bitmap unfoldButtonBitmap;

	/**
	 * Unit-radius white glow that drawUnfoldButton scales and moves under the button through
	 * glowMatrix.
	 */
	Matrix glowMatrix;
	RadialGradient glowGradient;
	RectF glowBounds;

	/**
	 * Time of the last accepted unfold tap; it drives the 500 ms glow and the 1000 ms tap
	 * debounce.
	 */
	private double lastTapTime;

	public DTSlidingQueueView(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		// A hosting context that implements the listener receives events without a separate
		// setSlidingQueueEvent call.
		if (context instanceof SlidingQueueListener) {
			eventListener = (SlidingQueueListener) context;
		}

		TypedArray config = context.obtainStyledAttributes(attrs,
				R.styleable.DTSlidingQueueView);

		Drawable cover = config
				.getDrawable(R.styleable.DTSlidingQueueView_defaultCover);
		shadowWidth = config.getDimension(
				R.styleable.DTSlidingQueueView_shadowWidth, 0f);
		minPeekSize = config.getDimension(
				R.styleable.DTSlidingQueueView_minPeekSize, 10f);
		coverMargin = config.getDimension(
				R.styleable.DTSlidingQueueView_coverMargin, 5f);
		coverInset = config.getDimension(
				R.styleable.DTSlidingQueueView_coverInset, 0f);
		// With the default ratio of 2, covers are drawn twice as tall as they are wide.
		float aspectRatio = config.getFloat(
				R.styleable.DTSlidingQueueView_coverRatio, 2f);
		fadeInInterpolator = new AccelerateInterpolator(2f);
		fadeOutInterpolator = new DecelerateInterpolator(2f);
		snapInterpolator = new DecelerateInterpolator(1.5f);

		currentIndex = config.getInt(
				R.styleable.DTSlidingQueueView_currentIndex, 0);
		// Starting at the configured index keeps a later setQueuePosition with the same value from
		// triggering a jump.
		queuePosition = currentIndex;

		state = State.INIT;

		shadowPaint = new Paint();
		bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG
				| Paint.ANTI_ALIAS_FLAG);
		bitmapPaint.setFilterBitmap(true);
		// Copied before bitmapPaint gets its shadow layer below, so the edge lines inherit
		// filtering and anti-aliasing but no shadow.
		linePaint = new Paint(bitmapPaint);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setColor(Color.WHITE);

		// Soft drop shadow: blur of shadowWidth, one pixel down, black at alpha 100 of 255.
		shadowPaint.setShadowLayer(shadowWidth, 0, 1,
				Color.argb(100, 0, 0, 0));

		bitmapPaint.setShadowLayer(
				config.getDimension(R.styleable.DTSlidingQueueView_textShadow,
						0f), 0, 0, Color.RED);

		gestureDetector = new GestureDetector(context, this);
		setOnTouchListener(this);

		heightRatio = 1.0f / aspectRatio;
		coverAspect = aspectRatio;

		// Replaces the coverInset attribute read above with a physical size, Utils.fromCm of 0.4
		// cm scaled by 1.2.
		coverInset = Utils.fromCm(context, 0.4f) * 1.2f;

		bannerTextPaint = new TextPaint();
		bannerTextPaint.setColor(config.getColor(
				R.styleable.DTSlidingQueueView_bannerTextColor,
				Color.WHITE));
		bannerTextPaint.setTextSize(config.getDimension(
				R.styleable.DTSlidingQueueView_bannerTextSize,
				16 / 0.75f));

		missingArtBackground = config
				.getDrawable(R.styleable.DTSlidingQueueView_missingArtBackground);

		srcRect = new Rect();
		destRect = new RectF();

		// destRect is still all zero here, so the default cover gets empty bounds until
		// onSizeChanged applies it again.
		setDefaultCover(cover);

		currentCover = null;

		fadeDuration = 333f;
		fadingState = FadingState.IDLE;
		fadeAlpha = 1.0f;

		highlightDuration = 166f;
		highlightState = HighlightState.IDLE;

		defaultCoverResource = -1;
		{
			unfoldEnabled = config
					.getBoolean(
							R.styleable.DTSlidingQueueView_unfoldButtonEnabled,
							true);
			unfoldButtonBitmap = BitmapFactory.decodeResource(getContext()
					.getResources(), R.drawable.icon_unfold_indicator);
		}
		config.recycle();

		lastTapTime = 0.0;

		glowMatrix = new Matrix();
		int glowColor = Color.WHITE;
		// Masking with 0x00FFFFFF clears the alpha byte, so the gradient fades from opaque white
		// at the centre to transparent white at radius 1.
		glowGradient = new RadialGradient(0, 0, 1, new int[] { glowColor,
				glowColor & 0x00FFFFFF }, null, Shader.TileMode.CLAMP);

		glowBounds = new RectF();
	}

	public DTSlidingQueueView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DTSlidingQueueView(Context context) {
		this(context, null);
	}

	public void setDefaultCoverResource(int resourceId) {
		// Starts a new thread running DefaultCoverLoader with this view and the id on every call.
		new Thread(new DefaultCoverLoader(this, resourceId)).start();
	}

	public int getDefaultCoverResource() {
		return defaultCoverResource;
	}

	/**
	 * Bounds come from destRect, so the drawable fills the same origin-centred rectangle as a
	 * bitmap cover. postInvalidate lets this be called from any thread.
	 */
	public void setDefaultCover(Drawable cover) {
		defaultCoverResource = -1;
		if (cover != null) {
			cover.setBounds((int) destRect.left, (int) destRect.top,
					(int) destRect.right, (int) destRect.bottom);
		}
		defaultCover = cover;
		postInvalidate();
	}

	public void setMinPeekSize(float inset) {
		minPeekSize = inset;
	}

	public void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
	}

	/**
	 * Runs when idle or when the position changed. A step of exactly one from lastIndex animates
	 * with a fling; anything else jumps without animation. Example: with lastIndex and
	 * currentIndex both 4, position 5 sets lastIndex to 5 and flings. When the fling lands,
	 * currentIndex becomes 5 and equals lastIndex, so commitPosition reports direction 0, no
	 * listener callback fires and the state goes straight to IDLE.
	 */
	public void setQueuePosition(int position) {
		if (state == State.IDLE || queuePosition != position) {
			queuePosition = position;

			if (position == lastIndex + 1) {
				lastIndex++;

				// Past queueSize, lastIndex wraps to 0 and no fling starts.
				if (lastIndex > queueSize) {
					lastIndex = 0;
				} else {
					flingNext();
				}
			} else if (position == lastIndex - 1) {
				// A lastIndex that is already negative becomes queueSize - 1; otherwise it steps
				// back by one. A backward fling starts either way.
				if (lastIndex < 0) {
					lastIndex = queueSize - 1;
				} else {
					lastIndex--;
				}
				flingPrev();
			} else {
				// Jump: drop any offset, go idle, and clamp the index to the last entry.
				targetOffset = 0;
				state = State.IDLE;
				if (currentIndex != position) {
					lastIndex = currentIndex;
					if (position > queueSize - 1) {
						position = queueSize - 1;
					}
					currentIndex = position;
				}

				lastIndex = position;

				postInvalidate();
			}
		}
	}

	/**
	 * 3 for the seven visible slots.
	 */
	private int getCenterIdx() {
		return (visibleSlots - 1) / 2;
	}

	public State getState() {
		return state;
	}

	/**
	 * Turns a pixel delta into cover units. Example: coverWidth 200, margin 5, deltaX 41 mid-queue
	 * moves displayOffset by -0.2; at either end coverScale halves it to -0.1, so over-scrolling
	 * feels resistant.
	 */
	public void scrollBy(float deltaX) {
		if (currentIndex - displayOffset >= queueSize - 1) {
			coverScale = 0.5f;
		} else if (currentIndex - displayOffset <= 0) {
			coverScale = 0.5f;
		} else {
			coverScale = 1.0f;
		}

		displayOffset -= coverScale * deltaX / (coverWidth + coverMargin);
		targetOffset = displayOffset;
		// Rebases once the offset passes two covers. Example: targetOffset -2.3 gives
		// shiftIndex(2), which advances currentIndex by 2 and leaves targetOffset at -0.3.
		if (Math.abs(targetOffset) > 2) {
			shiftIndex(-(int) targetOffset);
		}
		// Stamping the time on the first scroll event keeps the first frameDelta from counting the
		// idle period before it.
		if (state != State.SCROLLING) {
			lastFrameTime = System.currentTimeMillis();
			state = State.SCROLLING;
			postInvalidate();
		}
	}

	/**
	 * Each call moves the target by deltaX / width × 0.33, limited to ±0.5 per call within one
	 * cover of rest and ±0.425 beyond, with the total held to ±2. Example: width 1080 and velocity
	 * 3000 gives 0.917, which is capped to 0.5.
	 */
	public void dragBy(float deltaX) {
		if (Math.abs(targetOffset) < 1f) {
			targetOffset += Math.min(0.5f,
					Math.max(-0.5f, deltaX / getWidth() * 0.33f));
		} else {
			targetOffset += Math.min(0.425f,
					Math.max(-0.425f, deltaX / getWidth() * 0.33f));
		}

		targetOffset = Math.min(2.0f, Math.max(-2.0f, (targetOffset)));

		postInvalidate();
	}

	/**
	 * Rounds to the nearest whole cover, keeps the landing index inside the queue, and enters
	 * FLINGING so updateScroll animates there and commits. If a fling is already running, it only
	 * redraws.
	 */
	public void settle() {
		if (state != State.FLINGING) {
			targetOffset = Math.round(targetOffset);
			targetOffset = clampTarget(targetOffset);

			state = State.FLINGING;
		}

		postInvalidate();
	}

	/**
	 * Steps the target one cover toward zero, recursively, until currentIndex - targetOffset lands
	 * in [0, queueSize). Example: currentIndex 8, queueSize 10, target -3 lands on 11, so it
	 * becomes -2 (10, still out), then -1 (9, accepted).
	 */
	private float clampTarget(float targetOffset) {
		if (-targetOffset > 0.0f) {
			if (currentIndex - targetOffset >= queueSize) {
				targetOffset = clampTarget(targetOffset + 1f);
			}
		}

		if (-targetOffset < 0.0f) {
			if (currentIndex - targetOffset < 0) {
				targetOffset = clampTarget(targetOffset - 1f);
			}
		}

		return targetOffset;
	}

	/**
	 * The first call aims one cover forward, or stays at 0 on the last entry. Each further call
	 * during a fling adds one more cover, capped at the covers remaining. Example: currentIndex 5,
	 * queueSize 8, target -1 in flight gives -2, and the cap of 8 - 5 - 1 = 2 allows it.
	 */
	public void flingNext() {

		if (state != State.FLINGING) {
			targetOffset = -1.0f;

			if (-targetOffset > 0.0f) {
				if (currentIndex + 1 >= queueSize) {
					targetOffset = 0;
				}
			}

			if (-targetOffset < 0.0f) {
				if (currentIndex == 0) {
					targetOffset = 0;
				}
			}

			state = State.FLINGING;
		} else {
			targetOffset -= 1.0f;
			targetOffset = -Math.min(Math.abs(targetOffset), queueSize
					- currentIndex - 1);
		}

		// Rebases past two covers as scrollBy does, so the offset stays small.
		if (Math.abs(targetOffset) > 2) {
			shiftIndex(-(int) targetOffset);
		}

		lastFrameTime = System.currentTimeMillis();
		postInvalidate();
	}

	/**
	 * Mirror of flingNext toward earlier entries; repeated calls are capped at currentIndex, the
	 * number of entries before the centre.
	 */
	public void flingPrev() {

		if (state != State.FLINGING) {
			targetOffset = 1.0f;

			if (-targetOffset > 0.0f) {
				if (currentIndex + 1 >= queueSize) {
					targetOffset = 0;
				}
			}

			if (-targetOffset < 0.0f) {
				if (currentIndex - 1 < 0) {
					targetOffset = 0;
				}
			}

			state = State.FLINGING;
		} else {
			targetOffset += 1.0f;
			targetOffset = Math.min(Math.abs(targetOffset), currentIndex);
		}

		if (Math.abs(targetOffset) > 2) {
			shiftIndex(-(int) targetOffset);
		}

		lastFrameTime = System.currentTimeMillis();
		postInvalidate();
	}

	/**
	 * Converts the landed integral offset into an index change, using shiftIndex(-targetOffset),
	 * which also zeroes both offsets. Example: target -1 gives shiftIndex(1), which advances
	 * currentIndex. It then reports the move and returns its signed size for updateScroll to
	 * choose a post-snap state.
	 */
	private int commitPosition() {
		shiftIndex((int) (-targetOffset));
		if (currentIndex > lastIndex) {
			if (eventListener != null) {
				eventListener.onMovedForward(currentIndex);
			}
		}
		if (currentIndex < lastIndex) {
			if (eventListener != null) {
				eventListener.onMovedBackward(currentIndex);
			}
		}

		int direction = currentIndex - lastIndex;
		lastIndex = currentIndex;

		return direction;
	}

	/**
	 * Moves the current index by the given offset, clamped to the queue, and
	 * rebases the scroll offsets accordingly.
	 */
	private int shiftIndex(int offset) {

		// Each step is clamped, so currentIndex never leaves [0, queueSize - 1].
		if (offset > 0) {
			for (int i = 0; i < offset; i++) {
				currentIndex = currentIndex + 1;
				if (currentIndex >= queueSize) {
					currentIndex = queueSize - 1;
				}
			}
		} else {
			if (offset < 0) {
				for (int i = 0; i < -offset; i++) {
					currentIndex = currentIndex - 1;
					if (currentIndex < 0) {
						currentIndex = 0;
					}
				}
			}
		}

		// Moving the index by n and the offset by n cancel in the slot position (queueIndex -
		// currentIndex + offset), so covers stay where they are on screen. displayOffset is then
		// snapped to match.
		targetOffset += offset;
		displayOffset = targetOffset;

		return offset;
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Example: content height 600, heightRatio 0.5 and an inset of 40 give a cover width of
		// 260.
		coverWidth = ((h - getPaddingBottom() - getPaddingTop()) * heightRatio - coverInset);

		// The cover needs a margin on each side plus a peek of each neighbour: 260 + 2×5 + 2×10 =
		// 290 with margin 5 and peek 10.
		float contentWidthRequired = coverWidth + coverMargin * 2
				+ minPeekSize * 2;
		float negativeSpace = 0;

		if (contentWidthRequired > w) {
			negativeSpace = contentWidthRequired - w;
		}

		// Excess width is taken off the cover and added to the top margin; layout params must be
		// MarginLayoutParams for this cast.
		if (negativeSpace > 0) {
			coverWidth -= negativeSpace;
			ViewGroup.MarginLayoutParams params = ((ViewGroup.MarginLayoutParams) getLayoutParams());
			params.topMargin = (int) (negativeSpace + params.topMargin);
		}

		// Leaves destRect and the banner as they were when the cover would have negative width.
		if (coverWidth < 0) {
			Log.d("DTSQ", "*******WEIRD STATE: mCoverWidth went negative. QA report this! "
					+ coverWidth + ", " + w + ", " + h + ", " + contentWidthRequired);
			return;
		}

		// Centres the cover on the origin, raised by half the inset. Example: width 260, aspect 2
		// gives a height of 520, top ceil(-260 - 20) = -280, bottom 240.
		destRect.top = (float) Math.ceil((coverWidth * -0.5f) * coverAspect
				- coverInset / 2.0f);
		destRect.bottom = destRect.top + coverWidth * coverAspect;

		destRect.left = coverWidth * -0.5f;
		destRect.right = -destRect.left;

		setDefaultCover(defaultCover);

		// Pre-renders the missing-art banner only when a background drawable exists.
		// missingArtText must be set before this runs to appear in the banner.
		if (missingArtBackground != null) {
			int artBgWidth = (int) (coverWidth + bannerSidePadding * 2);
			StaticLayout textLayout = new StaticLayout(missingArtText,
					bannerTextPaint, (int) coverWidth, Layout.Alignment.ALIGN_NORMAL,
					1.0f, 0.0f, false);
			int artBgHeight = (int) (textLayout.getHeight() + bannerTopPadding + bannerBottomPadding);
			try {
				missingArtBitmap = Bitmap.createBitmap(artBgWidth,
						artBgHeight, Bitmap.Config.ARGB_8888);
				Canvas textCanvas = new Canvas(missingArtBitmap);
				missingArtBackground.setBounds(0, 0, artBgWidth,
						artBgHeight);
				missingArtBackground.draw(textCanvas);
				textCanvas.save();
				textCanvas.translate(coverWidth / 2.0f + bannerSidePadding,
						bannerTopPadding);
				textLayout.draw(textCanvas);
				textCanvas.restore();
			} catch (OutOfMemoryError e) {
				Log.d("DTSQ", "Error creating banner bitmap");
			}
		}
	}

	@Override
	public void draw(Canvas canvas) {

		super.draw(canvas);
		// In INIT only the background is drawn and no animation time is consumed.
		if (state != State.INIT) {

			updateAnimations();

			float slotOffset = displayOffset;
			int slotIdx;
			int queueIndex;

			for (int i = 0; i < slotOrder.length; i++) {
				slotIdx = slotOrder[i];
				// Slot 3 maps to currentIndex, slot 0 to currentIndex - 3; slots outside the queue
				// are skipped.
				queueIndex = currentIndex + (slotIdx - getCenterIdx());
				if (queueIndex >= 0 && queueIndex < queueSize) {

					canvas.save();
					// The index passed here equals slotIdx.
					if (positionCover(canvas, slotOffset,
							queueIndex - currentIndex + getCenterIdx())) {
						drawCover(canvas, queueIndex);
					}
					canvas.restore();
				}
			}
		}
		// Requesting another frame while animating drives every animation; nothing else schedules
		// frames.
		if (isAnimating()) {
			invalidate();
		}
	}

	private boolean isAnimating() {
		return (state != State.INIT && state != State.IDLE)
				|| fadingState != FadingState.IDLE;
	}

	private void updateAnimations() {
		// Capping at 100 ms keeps a stalled frame from jumping the strip or finishing a fade at
		// once.
		frameDelta = Math
				.min(100f, (float) (System.currentTimeMillis() - lastFrameTime));
		lastFrameTime = System.currentTimeMillis();

		updateScroll(frameDelta);
		if (highlightState != HighlightState.IDLE) {
			updateHighlight(frameDelta);
		}

		if (fadingState != FadingState.IDLE) {
			updateFade(frameDelta);
		}
	}

	private void updateScroll(float frameDelta) {
		// Exponential ease: each millisecond closes 0.666% of the gap, so a 16 ms frame closes
		// about 10.7% and the 100 ms cap closes 66.6%.
		displayOffset += 0.00666f * frameDelta * (targetOffset - displayOffset);

		// Lands once within 0.0025 covers, snapping exactly to the target before committing.
		if (state == State.FLINGING
				&& Math.abs(displayOffset - targetOffset) < 0.0025f) {
			displayOffset = targetOffset;

			int direction = commitPosition();
			if (direction > 0) {
				state = State.POST_SNAP_NEXT;
			} else if (direction < 0) {
				state = State.POST_SNAP_PREV;
			} else {
				state = State.IDLE;
			}

			snapElapsed = 0;
			snapProgress = 0f;
		} else if (state == State.POST_SNAP_NEXT
				|| state == State.POST_SNAP_PREV) {
			// The post-snap slide lasts 466 ms, after which the strip is idle.
			snapElapsed += frameDelta;
			snapProgress = snapInterpolator.getInterpolation(Math.min(1.0f,
					snapElapsed / 466f));
			if (snapElapsed >= 466f) {
				snapProgress = 1.0f;
				state = State.IDLE;
			}
		}
	}

	private void updateFade(float frameDelta) {
		fadeElapsed += frameDelta;
		fadeElapsed = Math.min(fadeElapsed, fadeDuration);

		switch (fadingState) {
		case FADING_OUT:
			// Fading out eases alpha from 1 to 0; fading in rises from 0 to 1 with acceleration.
			fadeAlpha = 1.0f - fadeOutInterpolator.getInterpolation(fadeElapsed
					/ fadeDuration);
			break;

		case FADING_IN:
			fadeAlpha = fadeInInterpolator.getInterpolation(fadeElapsed
					/ fadeDuration);
			break;
		default:
			break;
		}

		if (fadeElapsed >= fadeDuration) {
			fadingState = FadingState.IDLE;
		}
	}

	private void updateHighlight(float frameDelta) {
		highlightElapsed += frameDelta;
		highlightElapsed = Math.min(highlightElapsed, highlightDuration);

		switch (highlightState) {
		case DEHIGHLIGHTING:
		case HIGHLIGHTING:
		default:
			break;
		}

		if (highlightElapsed >= highlightDuration) {
			highlightState = HighlightState.IDLE;
		}
	}

	private boolean positionCover(Canvas canvas, float slotOffset, int coverIdx) {

		if (fadingState == FadingState.FADING_IN) {
			// While fading in, the gap starts at 11 × coverMargin and shrinks to 1×; while fading
			// out it grows from 1× to 6×.
			coverGap = coverMargin
					* (1 + 2 * 5 * (1 - fadeOutInterpolator
							.getInterpolation(fadeElapsed / fadeDuration)));
		} else if (fadingState == FadingState.FADING_OUT) {
			coverGap = coverMargin * (1 + 5 * fadeOutInterpolator
					.getInterpolation(fadeElapsed / fadeDuration));
		} else {
			coverGap = coverMargin;
		}

		coverY = getPaddingTop()
				+ (getHeight() - getPaddingBottom() - getPaddingTop())
				* 0.5f;

		// After a backward snap, the leftmost slot starts 0.75 of a cover step further left and
		// slides in as snapProgress reaches 1; POST_SNAP_NEXT does the same for the rightmost slot
		// from the right.
		if (state == State.POST_SNAP_PREV && coverIdx == 0) {
			coverX = getWidth()
					* 0.5f
					+ (coverIdx - getCenterIdx() - (1.0f - snapProgress) * 0.75f + slotOffset)
					* (coverWidth + coverGap);
		} else if (state == State.POST_SNAP_NEXT
				&& coverIdx == visibleSlots - 1) {
			coverX = getWidth()
					* 0.5f
					+ (coverIdx - getCenterIdx() + (1.0f - snapProgress) * 0.75f + slotOffset)
					* (coverWidth + coverGap);
		} else {
			coverX = getWidth() * 0.5f
					+ (coverIdx - getCenterIdx() + slotOffset)
					* (coverWidth + coverGap);
		}

		// The translation applies even when the cover is culled; draw restores the canvas either
		// way.
		canvas.translate(coverX, coverY);

		// Culls covers whose centre lies more than half a cover beyond either edge.
		if (coverX < 0.0f - coverWidth * 0.5f
				|| coverX > getWidth() + coverWidth * 0.5f) {
			return false;
		}

		return true;
	}

	private boolean isHidden(int i) {
		// Hidden when fully faded, or, for i equal to getCenterIdx() with a centre fade pending,
		// throughout a fade-out and the first 333 ms of a fade-in.
		return fadeAlpha <= 0.0f || i == getCenterIdx()
				&& centerFadePending
				&& (fadingState == FadingState.FADING_OUT
						|| fadingState == FadingState.FADING_IN && fadeElapsed < 333f);
	}

	private void drawCover(Canvas canvas, int i) {
		if (!isHidden(i)) {

			// A pending centre cover stays fully opaque while the others fade in.
			if (fadingState == FadingState.FADING_IN && i == getCenterIdx()
					&& centerFadePending) {
				coverAlpha = 255;
			} else {
				coverAlpha = (int) (fadeAlpha * 255);
			}

			// A null bitmap falls back to the default drawable, whose bounds already match
			// destRect.
			currentCover = dataSource.getCover(i);

			if (currentCover != null || defaultCover != null) {

				srcRect.top = 0;
				srcRect.bottom = (currentCover == null ? defaultCover
						.getIntrinsicHeight() : currentCover.getHeight());

				srcRect.left = 0;
				srcRect.right = (currentCover == null ? defaultCover
						.getIntrinsicWidth() : currentCover.getWidth());

				if (shadowWidth > 0) {
					canvas.drawRect(destRect, shadowPaint);
				}

				bitmapPaint.setAlpha(coverAlpha);
				if (currentCover == null) {
					defaultCover.draw(canvas);
				} else {
					canvas.drawBitmap(currentCover, srcRect, destRect,
							bitmapPaint);
				}

				linePaint.setAlpha(168 * coverAlpha / 255);
				linePaint.setStrokeWidth(0.85f);
				canvas.drawLine(destRect.left, destRect.top, destRect.right,
						destRect.top, linePaint);
				linePaint.setAlpha(51 * coverAlpha / 255);
				linePaint.setStrokeWidth(1.0f);
				// Flooring puts the right edge line on a whole pixel.
				int strokeX = (int) Math.floor(destRect.right);
				canvas.drawLine(strokeX, destRect.top, strokeX, destRect.bottom,
						linePaint);

				// draw banner
				if (currentCover == null && missingArtBitmap != null
						&& dataSource.isMissingArt(i)) {
					// draw banner with decaying alpha based on distance from
					// center
					// this is directly tied to displayOffset and may be
					// quantized to the center at any point in time
					distanceFromCenter = Math.abs(i - currentIndex
							+ displayOffset);
					// Squared fall-off: at distance 0.5 the scale is 0.25, so alpha 255 becomes
					// 63; at one cover or more the banner is invisible.
					reflectionScale = Math.min(1.0f, Math.max(0.0f, 1.0f
							- distanceFromCenter));
					reflectionScale *= reflectionScale;
					reflectionAlpha = (int) (coverAlpha * reflectionScale);
					bitmapPaint.setAlpha(reflectionAlpha);
					canvas.drawBitmap(missingArtBitmap, -0.5f * coverWidth
							- bannerSidePadding, missingArtY,
							bitmapPaint);
					bitmapPaint.setAlpha(coverAlpha);
				}

				// Drawn only for queue indices 1 to 3, and only when enabled and the icon bitmap
				// decoded.
				if (unfoldEnabled && i > 0 && i < 4
						&& unfoldButtonBitmap != null) {
					drawUnfoldButton(canvas, i);
				}
			}
		}
	}

	private void drawUnfoldButton(Canvas canvas, int i) {
		// Alpha falls linearly with the cover's distance from centre: with displayOffset 0, i = 3
		// gets 255 and i = 2 gets 0.
		unfoldAlpha = (int) (255 * (1.0f - Math.min(1.0f,
				Math.abs(displayOffset + (i - getCenterIdx())))));

		if (unfoldAlpha > 0) {
			srcRect.top = 0;
			srcRect.bottom = unfoldButtonBitmap.getHeight();

			srcRect.left = 0;
			srcRect.right = unfoldButtonBitmap.getWidth();

			// The button is 17.5% of the cover width, inset from the cover's right edge, hung from
			// the top of the view, with its height keeping the bitmap's aspect.
			destRect.right = (0.5f * coverWidth) - 0.66f
					* getUnfoldButtonMargin();
			destRect.left = destRect.right - getUnfoldButtonWidth();

			destRect.top = (-0.5f * getHeight()) + getUnfoldButtonMargin();
			destRect.bottom = destRect.top + srcRect.height()
					* getUnfoldButtonWidth() / (srcRect.width());

			bitmapPaint.setAlpha(unfoldAlpha);

			// For 500 ms after an accepted tap, a glow three button sizes across, with radius
			// 1.175 button widths, is drawn under the icon.
			if (System.currentTimeMillis() - lastTapTime < 500) {
				glowBounds.left = destRect.left - destRect.width();
				glowBounds.right = destRect.right + destRect.width();
				glowBounds.top = destRect.top - destRect.height();
				glowBounds.bottom = destRect.bottom + destRect.height();

				glowMatrix.reset();
				glowMatrix.preTranslate(destRect.centerX(), destRect.centerY());

				glowMatrix.preScale(destRect.width() * 1.175f,
						destRect.width() * 1.175f);
				glowGradient.setLocalMatrix(glowMatrix);
				bitmapPaint.setShader(glowGradient);
				canvas.drawRect(glowBounds, bitmapPaint);
				bitmapPaint.setShader(null);
			}

			canvas.drawBitmap(unfoldButtonBitmap, srcRect, destRect, bitmapPaint);
		}
	}

	private float getUnfoldButtonMargin() {
		return 0.033f * coverWidth;
	}

	private float getUnfoldButtonWidth() {
		return 0.175f * coverWidth;
	}

	private boolean isOnUnfoldButton(MotionEvent e) {
		float buttonCenterX, buttonCenterY;

		// Hit test is a diamond, by Manhattan distance, around the button's estimated centre.
		// Example: coverWidth 200 gives a 35 px button and an accepted sum of distances under
		// 46.55 px.
		buttonCenterX = (0f + getWidth() + coverWidth) * 0.5f
				- getUnfoldButtonMargin() - getUnfoldButtonWidth() * 0.5f;
		buttonCenterY = getPaddingTop() + getUnfoldButtonMargin()
				+ getUnfoldButtonWidth() * 0.35f;

		return (Math.abs(e.getX() - buttonCenterX)
				+ Math.abs(e.getY() - buttonCenterY) < 1.33f * getUnfoldButtonWidth());
	}

	public void setMissingArtLabel(Bitmap missingArtLabel) {
		missingArtBitmap = missingArtLabel;
	}

	public void setMissingArtText(String missingArtText) {
		this.missingArtText = missingArtText;
	}

	public void setCoverMargin(float coverMargin) {
		this.coverMargin = coverMargin;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		boolean result = true;

		// Returning false in INIT lets the event go to other handlers.
		if (state != State.INIT) {
			touchHandled = gestureDetector.onTouchEvent(event);

			switch (event.getAction()) {
			// Every lift settles the strip to a whole cover, even without a fling.
			case MotionEvent.ACTION_UP:
				scrollAccumulator = 0;
				settle();
				break;

			case MotionEvent.ACTION_DOWN:
				result = true;
				break;

			// getAction is not masked, so pointer actions carrying index bits land here.
			default:
				result = touchHandled;
				break;
			}

		} else {
			result = false;
		}

		return result;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true from onDown is what lets GestureDetector deliver the later scroll and
		// fling events.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		dragBy(velocityX);
		settle();

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED);
		performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

		if (eventListener != null) {
			eventListener.onCoverLongPressed(currentIndex);
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// distanceX is positive when the finger moves left, so displayOffset falls and the covers
		// follow the finger.
		scrollBy(scrollAccumulator + distanceX);
		scrollAccumulator = 0;

		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		boolean result = true;

		if (eventListener != null) {
			// Taps are ignored while scrolling or flinging but accepted during the post-snap
			// slide.
			if (state == State.IDLE || state == State.POST_SNAP_NEXT
					|| state == State.POST_SNAP_PREV) {
				// A tap on the button within 1000 ms of the last accepted one falls through to an
				// ordinary cover click.
				if (unfoldEnabled && isOnUnfoldButton(e)
						&& System.currentTimeMillis() - lastTapTime > 1000) {
					lastTapTime = System.currentTimeMillis();
					postInvalidate();

					if (currentIndex >= 0 && currentIndex < queueSize) {
						eventListener.onUnfoldClicked(currentIndex);
					}
				} else {
					if (currentIndex >= 0 && currentIndex < queueSize) {
						sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
						eventListener.onCoverClicked(currentIndex);
					}
				}
			}
		} else {
			result = false;
		}

		return result;
	}

	public void setSlidingQueueEvent(SlidingQueueListener event) {
		eventListener = event;
	}

	public void setDataSource(DataSource source) {
	}

	public void setDataSource(CoverDataSource dataSource) {
		this.dataSource = dataSource;
	}

	public SlidingQueueListener getEventListener() {
		return eventListener;
	}

	public long getSelectedCover() {
		return -1;
	}

	public int getCurrentQueueIndex() {
		return currentIndex;
	}

	public float getBannerBottomPadding() {
		return bannerBottomPadding;
	}

	public float getBannerTopPadding() {
		return bannerTopPadding;
	}

	public void setBannerBottomPadding(float bannerBottomPadding) {
		this.bannerBottomPadding = bannerBottomPadding;
	}

	public void setBannerTopPadding(float bannerTopPadding) {
		this.bannerTopPadding = bannerTopPadding;
	}

	public float getBottomPadding() {
		return getPaddingBottom();
	}

	public float getTopPadding() {
		return getPaddingTop();
	}
}
