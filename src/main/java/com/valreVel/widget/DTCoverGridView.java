package com.valreVel.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Class for the main grid view virtualized scrolling.
 * 
 */

public class DTCoverGridView extends View implements GestureDetector.OnGestureListener,
		View.OnTouchListener, CacheLoader {
	private static float baseCoverSize = 40.0f;
	private static float titleTextSize = 11.0f;
	private static float subtitleTextSize = 10.0f;
	public static int defaultColumnCount = 4;
	public static float spacingX = 6.67f;
	public static float spacingY = 6.67f;

	protected float density;
	protected ScrollItem[] items;

	/** Index of the last selected cover item */
	protected int selectedIndex;

	protected int columnCount;
	protected int columnWidth;
	protected int rowGap;
	protected int columnGap;

	/** The amount of covers scrolled, in 'rows' */
	protected float scrollRow;
	/** The size of the actually rendered covers */
	protected int coverSize;
	/** Number of rows drawn, including a partly visible one */
	protected int visibleRowCount;

	private DTScroller scroller;
	DTScrollCache coverCache;

	protected DTScroller.State scrollState;
	protected int scrollDirection;

	protected CoverGridHighlightState highlightState;
	protected CoverGridFadingState fadingState;
	/** The elapsed time of the current highlight animation */
	protected float highlightTime;
	/** The total duration of the highlight animation */
	protected float highlightDuration;
	/** The total progress of highlighting in range 0.0 to 1.0 */
	protected float highlightProgress;
	/** The elapsed time of the pre-fade animation */
	protected float preFadeTime;
	/** The total duration of the pre-fade animation */
	protected float preFadeDuration;
	/** The elapsed time of the current fade animation */
	protected float fadeTime;
	/** The total duration of the fade animation */
	protected float fadeDuration;
	/** Global alpha multiplier, 0.0 (invisible) to 1.0 (fully visible) */
	protected float globalAlpha = 1.0f;
	/** Whether the highlighted cover stays opaque while fading in */
	protected boolean highlightSelected;
	/** Index of the cover that has been highlighted, or -1 if none */
	protected int highlightIndex;
	/** Highlight frame color */
	protected int highlightColor;
	protected DecelerateInterpolator highlightInterpolator;
	protected DecelerateInterpolator fadeInterpolator;

	/** Default cover bitmap */
	private Bitmap defaultCover;
	private ScrollItem currentItem;

	private boolean canTap;
	private int firstVisibleRow;
	private int lastVisibleRow;
	private float frameElapsed;
	private double lastFrameTime;
	private int titleY = -1;
	private int titleX;
	private int subtitleY = -1;
	private int subtitleX;
	private Bitmap currentBitmap;
	GestureDetector gestureDetector;
	private CoverDataSource2 dataSource;

	private CoverClickListener clickListener;
	/** The paint object for drawing text */
	private Paint titlePaint;
	/** The paint object for drawing text */
	private Paint subtitlePaint;
	/** The paint object for drawing cover bitmaps */
	private Paint coverPaint;
	/** The paint object for drawing lines */
	private Paint linePaint;
	/** The paint object for hightlight frames */
	Paint framePaint;
	/** The paint for drawing background */
	Paint backgroundPaint;
	/** The start color <argb> for the background gradient */
	private int gradientStartColor;
	/** The end color <argb> for the background gradient */
	private int gradientEndColor;
	/** The gradient for drawing the title background */
	private LinearGradient coverGradient;
	/** The gradient for fading out long titles */
	private LinearGradient titleFadeGradient;
	/** The gradient for fading out long subtitles */
	private LinearGradient subtitleFadeGradient;
	/** The source rect for drawing the highlight bitmap */
	Rect bitmapSrcRect = new Rect();
	/** The resulting rect for drawing the cover bitmap */
	private Rect coverBounds = new Rect();
	/** The size difference between the bitmap and the drawn cover */
	private int bitmapWidthDiff;
	private int bitmapHeightDiff;
	/** The rectangle for drawing the frame */
	RectF coverRect = new RectF();
	/** The cached highlight bitmap frame */
	private Bitmap highlightBitmap;
	private Bitmap edgeTopBitmap;
	private Bitmap edgeBottomBitmap;

	private float coverShrink;

	protected int cellHeight;

	int itemAlpha;

	public void setDefaultCover(Bitmap defaultCover) {
		this.defaultCover = defaultCover;
	}

	/**
	 * Called on a layout size change, and sets up everything for the current
	 * aspect ratio
	 * 
	 * @param w
	 *            New width
	 * @param h
	 *            New height
	 * @param oldw
	 *            Old width
	 * @param oldh
	 *            Old height
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Integer division; for example, width 480 with 4 columns gives 120, and coverSize is then
		// 120 minus columnGap.
		columnWidth = getWidth() / columnCount;
		coverSize = columnWidth - columnGap;

		// Calculate row height relative to cover size
		int totalRowHeight = coverSize
				+ Math.round((baseCoverSize - coverShrink) * density);
		if ((float) getHeight() / (totalRowHeight + rowGap) > 3.0f) {
			coverShrink = 7.0f;
		}
		cellHeight = coverSize
				+ Math.round((baseCoverSize - coverShrink) * density);

		this.coverGradient = new LinearGradient(0, 0, 0, baseCoverSize
				* density, gradientStartColor, gradientEndColor,
				Shader.TileMode.CLAMP);
		this.titleFadeGradient = new LinearGradient(columnWidth * 0.8f, 0,
				columnWidth * 0.9f, 0, Color.argb(255, 205, 205, 205),
				Color.argb(0, 205, 205, 205), Shader.TileMode.CLAMP);
		this.subtitleFadeGradient = new LinearGradient(columnWidth * 0.8f, 0,
				columnWidth * 0.9f, 0, Color.argb(255, 121, 121, 121),
				Color.argb(0, 121, 121, 121), Shader.TileMode.CLAMP);

		// Calculate number of visible rows
		visibleRowCount = getHeight() / (cellHeight + rowGap) + 1;
		// Size the cover cache for the visible grid
		coverCache.setMaxQueueSize(Math.max(15, Math
				.round(1.25f * (visibleRowCount + 1) * columnCount)));

		coverCache.setScrollThreshold(37.5);
		// Set up max row count for scroller
		scroller.setPositionAndBounds(scroller.getPosition(), 0,
				getMaxYOffset(), cellHeight);
		scroller.setFrictionScale(0.6f);
		scroller.setEdgeHeightRatios(0.2f, 0.1f);
		// Apply the edge images, if both exist
		if (edgeTopBitmap != null && edgeBottomBitmap != null) {
			scroller.setEdgeImages(edgeTopBitmap, edgeBottomBitmap);
		}
		// Recreates the text paints on every size change, so any alpha or shader set on them
		// earlier is lost.
		initPaints();
	}

	private void initPaints() {
		titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		titlePaint.setTextSize(titleTextSize * density);
		titlePaint.setTextAlign(Paint.Align.LEFT);
		titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
		titlePaint.setColor(Color.argb(255, 205, 205, 205));

		subtitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG
				| Paint.LINEAR_TEXT_FLAG);
		subtitlePaint.setTextSize(subtitleTextSize * density);
		subtitlePaint.setTextAlign(Paint.Align.LEFT);
		subtitlePaint.setColor(Color.argb(255, 121, 121, 121));
	}

	/**
	 * Scroll the cover flow by a certain amount of pixels (for drag scrolling
	 * etc).
	 * 
	 * @param dy
	 *            Amount to scroll by in pixels
	 */
	public void scrollBy(float dy) {
		if (dy > 0) {
			this.scrollDirection = 1;
		} else if (dy < 0) {
			this.scrollDirection = -1;
		}
		scroller.scrollBy(dy);
		postInvalidate();
	}

	/**
	 * Start flinging by a certain amount
	 * 
	 * @param dy
	 *            Amount to fling by
	 */
	public void flingBy(float dy) {
		scroller.fling(dy);
		postInvalidate();
	}

	/**
	 * Stop the current fling velocity immediately.
	 */
	public void stopFling() {
		scroller.stopVelocity();
		postInvalidate();
	}

	/**
	 * Settles the scroller to a full line position immediately
	 */
	public void settleScroll() {
		scroller.startSettle();
		postInvalidate();
	}

	@Override
	public void draw(Canvas canvas) {
		// Nothing is drawn until setDataSource has given items and moved the state out of INIT.
		if (items == null || scrollState == DTScroller.State.INIT) {
			return;
		}
		// Animations run first so drawGrid reads this frame's scrollRow. The cache queue is
		// processed after drawing so loads requested while drawing are handled in the same frame.
		updateAnimations();
		boolean drawn = drawGrid(canvas);
		coverCache.processQueue();

		// Redraw keeps looping only while covers fade, loads are pending, something animates or
		// the scroll indicator shows; otherwise the loop stops.
		if (drawn || coverCache.hasPending() || isAnimating()
				|| scroller.isIndicatorVisible()) {
			invalidate();
		}
	}

	private boolean isAnimating() {
		return scrollState != DTScroller.State.IDLE
				|| highlightState != CoverGridHighlightState.IDLE
				|| fadingState != CoverGridFadingState.IDLE;
	}

	private void updateAnimations() {
		// Frame time is capped at 100 ms so a long pause, such as the first frame after idling,
		// doesn't make animations jump.
		frameElapsed = Math.min(100.0f, (float) (System.currentTimeMillis() - lastFrameTime));
		lastFrameTime = System.currentTimeMillis();
		updateScroll(frameElapsed);
		if (highlightState != CoverGridHighlightState.IDLE) {
			updateHighlight(frameElapsed);
		}
		if (fadingState != CoverGridFadingState.IDLE) {
			updateFade(frameElapsed);
		}
	}

	private void updateScroll(float frameElapsed) {
		this.scrollRow = this.scroller.advance(frameElapsed);
		this.scrollState = this.scroller.getState();
	}

	public float getVisibleRows() {
		return (float) getHeight() / (cellHeight + rowGap);
	}

	/**
	 * Result is in rows. For example, 50 items in 4 columns are 13 rows; with 4.5 visible rows the
	 * result is 8.5. It is 0 when all rows fit.
	 */
	private float getMaxYOffset() {
		if (items == null) {
			return 0;
		}
		float scrollY;
		float allRows = (float) Math.ceil((float) items.length / columnCount);
		float visRows = getVisibleRows();
		if (allRows < visRows) {
			scrollY = 0;
		} else {
			scrollY = allRows - visRows;
		}

		return scrollY;
	}

	/**
	 * Encodes whole rows as the first item index of that row, plus the fractional row; scrollRow
	 * 3.25 with 4 columns gives 12.25.
	 */
	public float getVisibleIndex() {
		int intY = (int) Math.floor(scrollRow);
		float decY = scrollRow - intY;
		return intY * columnCount + decY;
	}

	/**
	 * Inverse of getVisibleIndex. An index inside a row rounds down to that row, so 13.25 with 4
	 * columns gives scrollRow 3.25.
	 */
	public void setVisibleIndex(float idx) {
		int intIdx = (int) Math.floor(idx);
		float renderedOffset = idx - intIdx;

		scrollRow = (float) Math.floor((float) intIdx / columnCount)
				+ renderedOffset;
		scroller.setPosition(scrollRow);
		invalidate();
	}

	private boolean drawGrid(Canvas canvas) {
		firstVisibleRow = (int) Math.floor(scrollRow);
		visibleRowCount = getHeight() / (cellHeight + rowGap) + 1;
		lastVisibleRow = firstVisibleRow + visibleRowCount;
		boolean needsRedraw = false;
		if (this.globalAlpha >= 0) {

			// Covers lastVisibleRow inclusive, one row beyond visibleRowCount; indices past the
			// item count are skipped.
			for (int currentRow = firstVisibleRow; currentRow <= lastVisibleRow; currentRow++) {
				for (int column = 0; column < columnCount; column++) {
					int idx = currentRow * columnCount + column;
					if (!isValidIndex(idx)) {
						continue;
					}
					currentItem = getItem(idx);
					canvas.save();
					translateToCell(canvas, column, currentRow, scrollRow);
					// Draw highlights under covers
					if (idx == selectedIndex && highlightProgress > 0) {
						drawHighlight(canvas);
					}
					if (currentItem.isValid()) {
						if (currentItem.getBitmap() == null) {
							drawPlaceholder(canvas, idx);
						} else {
							boolean isIdle = (this.scrollState == DTScroller.State.IDLE);
							currentItem.updateAlpha(isIdle);
							// Cross-fades the default cover out as the real cover fades in, at (1
							// - alpha)³; alpha 0.5 gives 0.125, and by 0.66 it is about 0.04.
							if (currentItem.alpha < 0.66f) {
								drawCover(canvas,
										(1 - currentItem.alpha)
												* (1 - currentItem.alpha)
												* (1 - currentItem.alpha), idx);
							}

							if (currentItem.alpha > 0) {
								drawItem(canvas, currentItem);
							}

						}
					} else {
						drawPlaceholder(canvas, idx);
					}
					canvas.restore();

					if (currentItem.needsRedraw()) {
						needsRedraw = true;
					}
				}
			}

			// Starts one row above the covers so the title band of a row whose cover has scrolled
			// off the top still shows. Titles are drawn after all covers so they lie on top.
			for (int currentRow = firstVisibleRow - 1; currentRow <= lastVisibleRow; currentRow++) {
				for (int column = 0; column < columnCount; column++) {
					int idx = currentRow * columnCount + column;
					if (!isValidIndex(idx)) {
						continue;
					}
					currentItem = getItem(idx);

					canvas.save();
					translateToRowOverlay(canvas, column, currentRow,
							scrollRow);
					drawTitles(canvas, currentItem);
					canvas.restore();
				}
			}

			if (scroller != null) {
				scroller.draw(canvas, getWidth(), getHeight());
			}
		}

		return needsRedraw;
	}

	private void translateToCell(Canvas canvas, int column, int row, float scrollRow) {
		// Moves the origin to the cover centre. The row and scroll terms are rounded separately to
		// keep whole pixels; getCellCenter uses the same formula and must stay in step.
		canvas.translate((column + 0.5f) * columnWidth, rowGap
				+ Math.round((cellHeight + rowGap) * row)
				- Math.round((cellHeight + rowGap) * scrollRow)
				+ Math.round(coverSize * 0.5f));
	}

	private void translateToRowOverlay(Canvas canvas, int column, int row, float scrollRow) {
		// The band starts coverShrink × density above the cover's bottom edge and is baseCoverSize
		// × density tall, so it ends at the bottom of cellHeight.
		canvas.translate((column + 0.5f) * columnWidth, rowGap
				+ Math.round((cellHeight + rowGap) * row)
				- Math.round((cellHeight + rowGap) * scrollRow)
				+ Math.round(coverSize - coverShrink * density));
	}

	private void drawTitles(Canvas canvas, ScrollItem item) {
		backgroundPaint.setShader(coverGradient);
		backgroundPaint.setAlpha(((int) (globalAlpha * 255)));

		canvas.drawRect(-0.5f * columnWidth, 0, 0.5f * columnWidth, Math
				.round(baseCoverSize * density), backgroundPaint);

		if (this.titleY < 0) {
			float spareHeight = baseCoverSize
					* density
					- (titleTextSize * density + titlePaint.descent()) - (subtitleTextSize
					* density + subtitlePaint.descent());
			this.titleY = (int) (0.7f * spareHeight + 0.5f
					* (titleTextSize * density + titlePaint.descent()));
		}

		if (this.subtitleY < 0) {
			this.subtitleY = (int) (this.titleY + 1.1f
					* (titleTextSize * density + titlePaint.descent()));
		}

		// The title keeps its own save/restore, so the subtitle translation below is relative to
		// the band origin.
		canvas.save();

		if (item.getTitle() != null) {
			canvas.save();
			// Centres the text, but its left edge is clamped to 45% of the column width left of
			// centre. At that clamp the text is wider than 90% of the column and gets the fade
			// gradient; with columnWidth 120 the clamp is -54.
			this.titleX = -Math.round(Math.min(0.5f
					* titlePaint.measureText(item.getTitle()), columnWidth * 0.45f));
			canvas.translate(this.titleX, titleY);
			titlePaint.setAlpha((int) (globalAlpha * 255));

			if (this.titleX <= -Math.round(columnWidth * 0.45f)) {
				titlePaint.setShader(titleFadeGradient);
				titlePaint.setXfermode(new PorterDuffXfermode(
						PorterDuff.Mode.SRC_ATOP));
				canvas.drawText(item.getTitle(), 0, 0, titlePaint);
				// Shader and Xfermode are cleared so the next item's title isn't faded.
				titlePaint.setShader(null);
				titlePaint.setXfermode(null);
			} else {
				canvas.drawText(item.getTitle(), 0, 0, titlePaint);
			}
			canvas.restore();
		}

		if (item.getSubtitle() != null) {
			subtitleX = -Math.round(Math.min(0.5f
					* subtitlePaint.measureText(item.getSubtitle()), columnWidth * 0.45f));
			canvas.translate(subtitleX, subtitleY);
			subtitlePaint.setAlpha((int) (globalAlpha * 255));

			if (this.subtitleX <= -Math.round(columnWidth * 0.45f)) {
				subtitlePaint.setShader(subtitleFadeGradient);
				subtitlePaint.setXfermode(new PorterDuffXfermode(
						PorterDuff.Mode.SRC_ATOP));
				canvas.drawText(item.getSubtitle(), 0, 0, subtitlePaint);
				subtitlePaint.setShader(null);
				subtitlePaint.setXfermode(null);
			} else {
				canvas.drawText(item.getSubtitle(), 0, 0, subtitlePaint);
			}
		}
		canvas.restore();
		linePaint.setStrokeWidth(0.67f);
		linePaint.setColor(Color.BLACK);
		linePaint.setAlpha((int) (globalAlpha * 96));
		linePaint.setShader(null);

		// A black line at y = 1 and a white line at y = 1.66, both at 96/255 of globalAlpha, form
		// the band's top edge.
		canvas.drawLine(-0.5f * columnWidth, 1, 0.5f * columnWidth, 1,
				linePaint);

		linePaint.setColor(Color.WHITE);
		linePaint.setAlpha((int) (globalAlpha * 96));
		linePaint.setShader(null);

		canvas.drawLine(-0.5f * columnWidth, 1.66f, 0.5f * columnWidth, 1.66f,
				linePaint);
	}

	/**
	 * Draws a cover item bitmap on a canvas, including frame etc.
	 * 
	 * @param canvas
	 *            Canvas to draw on
	 * @param item
	 *            Item to draw
	 */
	public void drawItem(Canvas canvas, ScrollItem item) {
		// While fading in, the highlighted cover stays fully opaque when highlightSelected is set;
		// every other case scales by globalAlpha and the item's alpha.
		if (this.fadingState != CoverGridFadingState.FADING_IN) {
			this.itemAlpha = (int) (globalAlpha * item.alpha * 255.0f);
		} else if (highlightSelected && item.index == highlightIndex) {
			this.itemAlpha = 255;
		} else {
			this.itemAlpha = (int) (globalAlpha * item.alpha * 255.0f);
		}
		if (this.itemAlpha > 0) {
			this.coverPaint.setAlpha(this.itemAlpha);
			this.linePaint.setAlpha(this.itemAlpha);
			currentBitmap = item.getBitmap();
			drawCoverBitmap(canvas, currentBitmap);
		}
	}

	private void drawCoverBitmap(Canvas canvas, Bitmap b) {
		// The bitmap is scaled into the coverSize square; filtering is on only when its size
		// differs.
		bitmapWidthDiff = b.getWidth() - coverSize;
		bitmapHeightDiff = b.getHeight() - coverSize;
		// Only filter when the bitmap has to be scaled to the cover size
		coverPaint.setFilterBitmap(bitmapWidthDiff != 0
				|| bitmapHeightDiff != 0);

		// Integer halving: an odd coverSize of 101 gives -50 to 50, a square 100 wide.
		coverBounds.left = -coverSize / 2;
		coverBounds.right = -coverBounds.left;
		coverBounds.top = -coverSize / 2;
		coverBounds.bottom = -coverBounds.top;
		canvas.drawBitmap(b, null, coverBounds, coverPaint);
		canvas.drawLine(coverBounds.left, coverBounds.top, coverBounds.right,
				coverBounds.top, linePaint);
	}

	/** Draws the placeholder frame */
	public void drawPlaceholder(Canvas c, int idx) {
		drawCover(c, 1, idx);
	}

	/**
	 * Draws the default cover at the given alpha factor, or a frame if there
	 * is no default cover.
	 * 
	 * @param c
	 *            Canvas to draw the frame on
	 * @param scale
	 *            Alpha factor, 0.0 to 1.0
	 */
	public void drawCover(Canvas c, float scale, int idx) {
		// Without a default cover, a magenta rounded frame at 90% of coverSize stands in.
		if (defaultCover != null) {
			if (this.fadingState != CoverGridFadingState.FADING_IN) {
				this.itemAlpha = (int) (globalAlpha * scale * 255.0f);
			} else if (highlightSelected && idx == highlightIndex) {
				this.itemAlpha = 255;
			} else {
				this.itemAlpha = (int) (globalAlpha * scale * 255.0f);
			}
			if (this.itemAlpha > 0) {
				this.coverPaint.setAlpha(this.itemAlpha);
				this.linePaint.setAlpha(this.itemAlpha);
				drawCoverBitmap(c, defaultCover);
			}
		} else {
			coverRect.left = coverSize * -0.45f;
			coverRect.right = -coverRect.left;
			coverRect.top = coverSize * -0.45f;
			coverRect.bottom = -coverRect.top;
			framePaint.setAlpha((int) (globalAlpha * 255));
			framePaint.setColor(0xffff00ff);
			framePaint.setStyle(Paint.Style.STROKE);
			framePaint.setStrokeWidth(10);
			c.drawRoundRect(coverRect, 16, 16, framePaint);
		}
	}

	/**
	 * Draws highlight frame for selected cover item. Uses the highlightState
	 * variables and selectedIndex to show a correct highlight
	 * 
	 * @param c
	 *            Canvas to draw to
	 */
	private void drawHighlight(Canvas c) {
		if (highlightBitmap != null) {
			bitmapSrcRect.left = 0;
			bitmapSrcRect.right = highlightBitmap.getWidth();
			bitmapSrcRect.top = 0;
			bitmapSrcRect.bottom = highlightBitmap.getHeight();

			int minGap = Math.min(rowGap, columnGap);

			// The highlight bitmap reaches minGap - 1 pixels past each cover edge, so it stays
			// inside the gap to the next cover.
			coverRect.left = coverSize * -0.5f - (minGap - 1);
			coverRect.right = -coverRect.left;
			coverRect.top = coverSize * -0.5f - (minGap - 1);
			coverRect.bottom = -coverRect.top;

			framePaint.setStyle(Paint.Style.FILL);
			framePaint.setStrokeWidth(0);
			framePaint
					.setAlpha((int) (globalAlpha * highlightProgress * 255));
			c.drawBitmap(highlightBitmap, bitmapSrcRect, coverRect, framePaint);
		} else {
			drawHighlightFrame(c);
		}
	}

	private void drawHighlightFrame(Canvas c) {
		coverRect.left = coverSize * -0.5f;
		coverRect.right = -coverRect.left;
		coverRect.top = coverSize * -0.5f;
		coverRect.bottom = -coverRect.top;
		framePaint.setColor(highlightColor);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(5);
		framePaint.setAlpha((int) (globalAlpha * highlightProgress * 255));
		c.drawRect(coverRect, framePaint);
	}

	public void setHighlightColor(int color) {
		this.highlightColor = color;
	}

	/**
	 * Returns whether the given index is a valid cover index (to be used as
	 * cover Id)
	 * 
	 * @param idx
	 * @return True if index exists, false otherwise
	 */
	private boolean isValidIndex(int idx) {
		return idx >= 0 && idx < items.length;
	}

	/**
	 * Handle a tap (click) on the cover flow
	 * 
	 * @param x
	 *            X position of tap
	 * @param y
	 *            Y position of tap
	 * @return True if the tap hit a valid cell, false otherwise
	 */
	private boolean handleTap(float x, float y) {
		// Row is scrollRow plus y below the top gap, measured in rows of cellHeight + rowGap, as
		// translateToCell lays them out; any index outside the item array is rejected.
		int row = (int) Math.floor(this.scrollRow + (y - rowGap) / (cellHeight + rowGap));
		int column = (int) Math.floor(x / columnWidth);
		int index = row * columnCount + column;
		if (isValidIndex(index)) {
			selectedIndex = index;
			// selectedIndex changes even when the slot has no item yet; the click and highlight
			// only fire for a bound item.
			if (clickListener != null && items[index] != null) {
				clickListener.onCoverClick(this, items[index]);
				this.startHighlight(selectedIndex);
			}

			return true;
		}
		return false;
	}

	/**
	 * Starts a new highlight animation on the selected index
	 * 
	 * @param index
	 *            Index to be highlighted
	 */
	public void startHighlight(int index) {
		// Every listed state restarts the highlight from zero.
		switch (this.highlightState) {
		case IDLE:
		case DEHIGHLIGHTING:
		case HIGHLIGHTING:
			this.highlightTime = 0.0f;
			this.highlightState = CoverGridHighlightState.HIGHLIGHTING;
			invalidate();
			break;
		default:
			break;
		}
	}

	private void updateHighlight(float frameElapsed) {
		this.highlightTime += frameElapsed;
		// Clamping lets progress reach exactly its end value on the last frame before returning to
		// IDLE.
		this.highlightTime = Math.min(this.highlightTime, this.highlightDuration);

		switch (this.highlightState) {
			case DEHIGHLIGHTING:
				this.highlightProgress = 1f - this.highlightInterpolator
						.getInterpolation(this.highlightTime / this.highlightDuration);
				break;
			case HIGHLIGHTING:
				this.highlightProgress = this.highlightInterpolator
						.getInterpolation(this.highlightTime / this.highlightDuration);
				break;
			default:
				break;
		}
		if (this.highlightTime >= this.highlightDuration) {
			this.highlightState = CoverGridHighlightState.IDLE;
		}
	}

	private void updateFade(float frameElapsed) {
		// PRE_FADE_OUT falls to the default branch and is not advanced here.
		switch (fadingState) {
			case FADING_IN:
				this.fadeTime += frameElapsed;
				this.fadeTime = Math.min(this.fadeTime, this.fadeDuration);
				this.globalAlpha = this.fadeInterpolator.getInterpolation(
						this.fadeTime / this.fadeDuration);
				if (this.fadeTime >= this.fadeDuration) {
					this.fadingState = CoverGridFadingState.IDLE;
				}
				break;
			case FADING_OUT:
				this.fadeTime += frameElapsed;
				this.fadeTime = Math.min(this.fadeTime, this.fadeDuration);
				this.globalAlpha = 1f - this.fadeInterpolator
						.getInterpolation(this.fadeTime / this.fadeDuration);
				if (this.fadeTime >= this.fadeDuration) {
					this.fadingState = CoverGridFadingState.IDLE;
				}
				break;
			// Holds globalAlpha at 0 for preFadeDuration, then switches to FADING_IN; fadeTime is
			// not reset here.
			case PRE_FADE_IN:
				this.preFadeTime += frameElapsed;
				this.preFadeTime = Math.min(this.preFadeDuration, this.preFadeTime);
				this.globalAlpha = 0;
				if (this.preFadeTime >= this.preFadeDuration) {
					this.fadingState = CoverGridFadingState.FADING_IN;
				}
				break;
			default:
				break;
		}
	}

	/** Returns the position of the currently highlighted cover item */
	public PointF getUnfoldCenter() {
		return getCellCenter(selectedIndex);
	}

	/**
	 * Returns the position at the center of the given cell, as drawn on a
	 * canvas.
	 * 
	 * @param index
	 *            Index of the cell to get the position for
	 * @return Absolute x and y position
	 */
	private PointF getCellCenter(int index) {
		PointF result = new PointF();

		int row;
		int column;
		// Row and column must match the layout used by translateToCell.
		row = index / columnCount;
		column = index % columnCount;

		result.x = (column + 0.5f) * columnWidth;
		result.y = rowGap + Math.round((cellHeight + rowGap) * row)
				- Math.round((cellHeight + rowGap) * this.scrollRow)
				+ Math.round(coverSize * 0.5f);
		return result;
	}

	public float getCoverSize() {
		return coverSize;
	}

	private ScrollItem getItem(int index) {
		return obtainItem(index, false);
	}

	/**
	 * Returns the item at the given index, binding it and queueing its cover
	 * for loading where needed
	 * 
	 * @param index
	 *            Index of the item
	 * @param force
	 *            Whether to queue the item again if it has no bitmap yet
	 * @return The item at the given index
	 */
	private ScrollItem obtainItem(int index, boolean force) {
		// The slot is reset and rebound when it is empty, holds an item for another index, or the
		// item asks for a rebind. In each case the cover load is requested again.
		if (items[index] == null) {
			items[index] = new ScrollItem(index);
			prepareItem(index, items[index]);
			coverCache.requestLoad(items[index], force);
		} else if (items[index].index != index) {
			items[index].state = ScrollItem.ScrollItemState.INIT;
			prepareItem(index, items[index]);
			coverCache.requestLoad(items[index], force);
		} else if (items[index].needsRebind()) {
			items[index].state = ScrollItem.ScrollItemState.INIT;
			prepareItem(index, items[index]);
			coverCache.requestLoad(items[index], force);
		} else if (items[index].state == ScrollItem.ScrollItemState.INIT) {
			coverCache.requestLoad(items[index], force);
		} else if (force && items[index].getBitmap() == null) {
			coverCache.requestLoad(items[index], force);
		} else if (items[index].state == ScrollItem.ScrollItemState.LOADING) {
			// Already loading, nothing to do
		}
		return items[index];
	}

	/** Assigns the index to the item and lets the data source bind it */
	private void prepareItem(int index, ScrollItem item) {
		item.setIndex(index);
		if (dataSource != null) {
			dataSource.bindItem(this, item);
		}
	}

	/**
	 * Creates a new cover grid widget.
	 * 
	 * @param context
	 *            The context for the cover grid
	 */

	public DTCoverGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeView(context);
	}

	/**
	 * Creates a new cover grid widget.
	 * 
	 * @param context
	 *            The context for the cover grid
	 */
	public DTCoverGridView(Context c) {
		this(c, null);
	}

	/** Initializes the view, paints, scroller and cover cache */
	public void initializeView(Context context) {
		// Starting queue size 15 matches the minimum used in onSizeChanged.
		this.coverCache = new DTScrollCache(this, 15);
		this.highlightState = CoverGridHighlightState.IDLE;
		this.fadingState = CoverGridFadingState.IDLE;
		this.scrollState = DTScroller.State.INIT;
		this.highlightDuration = 500f;
		this.fadeDuration = 500f;
		this.fadeInterpolator = new DecelerateInterpolator(2.5f);
		this.highlightInterpolator = new DecelerateInterpolator(2.5f);

		this.highlightIndex = -1;

		this.scroller = new DTScroller();
		this.coverPaint = new Paint(Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG);
		this.coverPaint.setFilterBitmap(true);

		this.linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		this.backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		gradientStartColor = Color.argb(0, 0, 0, 0);
		gradientEndColor = Color.argb(255, 0, 0, 0);

		this.lastFrameTime = System.currentTimeMillis();
		// Starting title-band shrink; onSizeChanged may lower it to 7.
		this.coverShrink = 11.0f;
		this.gradientStartColor = Color.argb(0, 0, 0, 0);
		this.gradientEndColor = Color.argb(255, 0, 0, 0);

		this.density = context.getResources().getDisplayMetrics().density;
		this.rowGap = (int) (spacingY * this.density);
		this.columnGap = (int) (spacingX * this.density);

		this.columnCount = defaultColumnCount;

		scroller.setFrictionScale(0.8f);
		gestureDetector = new GestureDetector(context, this);
		this.setOnTouchListener(this);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Do nothing, we don't need this event at the moment
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		flingBy(velocityY);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// Do nothing
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		scrollBy(distanceY);
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		// Do nothing
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Taps are ignored without a listener, or when the touch began while the grid was still
		// moving.
		return (clickListener != null && canTap) ? handleTap(e.getX(), e.getY())
				: false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = false;
		// While a highlight or fade runs, or the grid is invisible, events are not consumed and
		// pass on.
		if (canHandleTouch()) {
			gestureDetector.onTouchEvent(event);
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				// Releasing after a drag settles the grid on a whole row.
				if (scroller.isScrolling()) {
					this.settleScroll();
				}
				result = true;
				break;
			case MotionEvent.ACTION_DOWN:
				// Don't permit taps while scroller is moving
				canTap = scrollState == DTScroller.State.IDLE;
				this.stopFling();
				result = true;
				break;
			case MotionEvent.ACTION_MOVE:
				result = true;
				break;
			}
		}
		return result;
	}

	private boolean canHandleTouch() {
		boolean result = true;
		if (highlightState != CoverGridHighlightState.IDLE
				|| fadingState != CoverGridFadingState.IDLE) {
			result = false;
		}
		if (!(this.globalAlpha > 0f)) {
			result = false;
		}
		return result;
	}

	/**
	 * Loads a specific cover and returns the resulting bitmap
	 * 
	 * @param item
	 *            Item of the cover to load
	 * @return Bitmap with the selected cover's image
	 */
	public Bitmap loadCover(ScrollItem item) {
		return dataSource == null ? null : dataSource.getCoverBitmap(this, item);
	}

	/**
	 * Sets the data source for this grid view, which will dictate the size and
	 * contents of it. The source is queried for views only on-demand.
	 */
	public void setDataSource(CoverDataSource2 source) {
		this.dataSource = source;
		if (dataSource != null) {
			int count = dataSource.getItemCount(this);
			// The array is swapped under the same lock that recycleItem takes, so a recycle never
			// reads the array mid-swap.
			synchronized (this) {
				this.items = new ScrollItem[count];
			}
			this.scrollState = DTScroller.State.IDLE;

			float maxYOffset = getMaxYOffset();
			this.scroller.setMaxBound(maxYOffset);
			// A smaller new source could leave the position past the last row; clamping keeps it
			// in range.
			if (this.scrollRow > maxYOffset) {// Needed to avoid binding
												// non-existant covers
				this.scroller.setPosition(maxYOffset);
				this.scrollRow = maxYOffset;
			}
		} else {
			// Back to INIT so draw does nothing until a new source arrives.
			this.scrollState = DTScroller.State.INIT;
			synchronized (this) {
				this.items = null;
			}
			this.scroller.setMaxBound(0);
			this.scroller.setPosition(0);
			this.scrollRow = 0;
		}
		// redraw it
		postInvalidate();
	}

	/**
	 * Sets a click listener for the cover flow
	 * 
	 * @param listener
	 *            Click listener to notify on cover clicks
	 */
	public void setOnCoverClickListener(CoverClickListener listener) {
		this.clickListener = listener;
	}

	/**
	 * Set the cache bitmap for element highlight
	 * 
	 * @param bitmap
	 *            Bitmap to use for highlighting
	 */
	public void setElementHighlight(Bitmap bitmap) {
		highlightBitmap = bitmap;
	}

	/**
	 * Changes the number of columns to display.
	 * 
	 * @param count
	 *            Number of columns to display
	 */
	public void setColumnCount(int count) {
		// columnWidth and the cell sizes are only recomputed in onSizeChanged.
		columnCount = count;
	}

	@Override
	public int getDirection() {
		return this.scrollDirection;
	}

	@Override
	public Bitmap fetchCover(ScrollItem item) {
		return loadCover(item);
	}

	public long getSelectedIdx() {
		return selectedIndex;
	}

	@Override
	public void requestRedraw() {
		this.postInvalidate();
	}

	@Override
	public void releaseItem(int index) {
		recycleItem(index);
	}

	/**
	 * Ignores a null array, an out-of-range index and an empty slot.
	 */
	public void recycleItem(int index) {
		synchronized (DTCoverGridView.this) {
			if (items != null && isValidIndex(index) && items[index] != null) {
				items[index].recycle();
			}
		}
	}
}
