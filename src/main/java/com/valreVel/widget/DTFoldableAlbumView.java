/*
 * Shows one album as an animated foldable cover over a grid, and hands geometry, drawing and track
 * hit-testing to a FloatingFoldableAlbum. startAlbumUnfold or unfoldFromNowPlaying place the album
 * and set an animating state. draw then advances the animation each frame and posts redraws while
 * it runs. When it stops, draw moves state to ALBUM_UNFOLDED, IDLE or NOWP_SLIDER_IDLE. Touches
 * reach the gesture callbacks only while the album is unfolded: right-half drags scroll or fling
 * the track list, and taps close the album or select a track. setAssetSource must run before an
 * unfold, since each new FloatingFoldableAlbum takes the bitmaps held at that moment.
 */
package com.valreVel.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class DTFoldableAlbumView extends View implements GestureDetector.OnGestureListener, View.OnTouchListener {

    /**
     * Display density, read once in the constructor. setBreadCrumbBarHeight divides by it and the
     * layout code multiplies by it again.
     */
    private float density;

    DataSource dataSource;
    private AssetSource assetSource;

    private long currentAlbumId;

    private int viewWidth;
    private int viewHeight;

    private float gridPadding;
    private float gridLeft;
    private float gridTop;

    /**
     * Stored divided by density. A 96 px bar at density 2 is held as 48, and every use multiplies
     * it back to 96 px.
     */
    private float breadCrumbBarHeight;

    private float frameDelta;
    private double frameTime;

    private Bitmap defaultCover;
    private Bitmap foldTopBitmap;
    private Bitmap foldBottomBitmap;
    private Bitmap foldLeftBitmap;
    private Bitmap foldRightBitmap;
    Bitmap spineBitmap;
    Bitmap pageBitmap;
    /**
     * When set, the next draw hands it to finishFolding, which clears it again.
     */
    private FloatingFoldableAlbum.FoldingState foldingState;

    private FloatingFoldableAlbum foldableAlbum;

    /**
     * onDown sets it only for touches in the right half, and ACTION_UP clears it. Scroll and fling
     * reach the album only while it is true.
     */
    boolean dragging;

    private GestureDetector gestureDetector;

    private float nowPlayingTopPadding;
    private float nowPlayingBottomPadding;

    private AlbumListener albumListener;

    /**
     * Starts at INIT, for which draw returns at once, so nothing is drawn until an unfold starts.
     */
    private State state = State.INIT;


    private boolean hasFoldingState() {
        return foldingState != null;
    }

    /**
     * UNFOLDING and UNFOLDED rebuild the album for currentAlbumId and start an unfold from the
     * origin; any other value is only cleared. Clearing afterwards makes this run once for each
     * time the state is set.
     */
    private void finishFolding() {
        switch (foldingState) {
            case UNFOLDING:
            case UNFOLDED:
                startAlbumUnfold(1.0f, createAlbum(currentAlbumId), new PointF(0, 0), 200.0f);
                break;
        }
        foldingState = null;
    }

    /**
     * super receives only context and attrs, so defStyle is not passed on to View.
     */
    public DTFoldableAlbumView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        gestureDetector = new GestureDetector(context, this);
    }

    public DTFoldableAlbumView(Context context) {
        this(context, null, 0);
    }

    public DTFoldableAlbumView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }

    public void setDefaultCover(Bitmap b) {
        defaultCover = b;
    }

    public void setBreadCrumbBarHeight(float height) {
        this.breadCrumbBarHeight = height / density;
    }

    public State getState() {
        return state;
    }

    public long getCurrentAlbumId() {
        return currentAlbumId;
    }

    private void setCurrentAlbumId(long albumId) {
        currentAlbumId = albumId;
    }

    /**
     * Replaces any previous album with a new FloatingFoldableAlbum and animates it from startPos
     * to the cover position. The cover is half the view width less gridLeft. With viewWidth 1080
     * and gridLeft 40 the cover is 500 wide and centred at x 290, and its y is shifted down by the
     * bread-crumb bar.
     */
    public void startAlbumUnfold(float fromRadius, AlbumDescriptor album, PointF startPos, float width) {
        foldableAlbum = new FloatingFoldableAlbum(foldTopBitmap, foldBottomBitmap, foldLeftBitmap,
                foldRightBitmap, spineBitmap, pageBitmap);
        foldableAlbum.setAlbum(album);

        // viewWidth / 2 is integer division, so an odd width such as 1081 gives 540 before
        // gridLeft is subtracted.
        float coverSize = viewWidth / 2 - gridLeft;
        PointF coverPos = new PointF();
        coverPos.x = gridLeft + (coverSize * 0.5f);
        coverPos.y = gridTop + (coverSize * 0.5f) + breadCrumbBarHeight * density;

        // The point is copied before the bar offset is added, so the caller's PointF stays
        // unchanged.
        startPos = new PointF(startPos.x, startPos.y);
        startPos.y += breadCrumbBarHeight * density;

        foldableAlbum.setRadius(fromRadius);
        foldableAlbum.startAnimation(this, startPos, coverPos, width, viewWidth / 2 - gridLeft);

        // Recorded so later rebuilds, closes and listener calls refer to this album.
        currentAlbumId = album.getAlbumId();

        // Resetting the clock keeps the first updateAnimation from counting time that passed
        // before the animation began.
        frameTime = System.currentTimeMillis();
        state = State.UNFOLDING_FROM_GRID;

        postInvalidate();
    }

    public void setNowPlayingBottomPadding(float nowPlayingBottomPadding) {
        this.nowPlayingBottomPadding = nowPlayingBottomPadding;
    }

    public void setNowPlayingTopPadding(float nowPlayingTopPadding) {
        this.nowPlayingTopPadding = nowPlayingTopPadding;
    }

    /**
     * Starts the fold animation back to the grid; draw goes IDLE once it ends. Returns true only
     * when a listener was told about the close.
     */
    public boolean closeAlbum() {
        foldAlbum();
        state = State.FOLDING_TO_GRID;

        if (albumListener != null) {
            albumListener.onAlbumClosed(currentAlbumId);
            return true;
        }

        return false;
    }

    public void unfoldFromNowPlayingDefault() {
        unfoldFromNowPlaying(433);
    }

    public void unfoldFromNowPlaying(float maxRadius) {
        // Reuses the album made by an earlier unfold, so an unfold must have happened first. Its
        // descriptor is replaced only when currentAlbumId now names another album.
        if ((foldableAlbum.getAlbum().getAlbumId() != currentAlbumId)) {
            AlbumDescriptor newAlbum = createAlbum(currentAlbumId);
            foldableAlbum.setAlbum(newAlbum);
        }

        // The album starts centred in the band between the two paddings. With height 1920, top 200
        // and bottom 300, the band is 1420 tall and the centre y is 910. Unlike coverPos, this
        // point gets no bar offset.
        float nowPlayingHeight = viewHeight - nowPlayingBottomPadding - nowPlayingTopPadding;
        PointF nowPlayingCenter = new PointF();
        nowPlayingCenter.x = viewWidth / 2;
        nowPlayingCenter.y = nowPlayingTopPadding + nowPlayingHeight / 2;

        float coverSize = viewWidth / 2 - gridLeft;
        PointF coverPos = new PointF();
        coverPos.x = gridLeft + (coverSize * 0.5f);
        coverPos.y = gridTop + (coverSize * 0.5f) + breadCrumbBarHeight * density;

        foldableAlbum.setRadius(maxRadius);
        foldableAlbum.startAnimation(this, nowPlayingCenter, coverPos, nowPlayingHeight, viewWidth / 2 - gridLeft);

        frameTime = System.currentTimeMillis();
        state = State.UNFOLDING_FROM_NOWP;

        if (albumListener != null) {
            albumListener.onAlbumOpened(currentAlbumId);
        }

        postInvalidate();
    }

    public boolean selectTrack(int serialPosition, long itemId) {
        // Only acts in ALBUM_UNFOLDED; in any other state nothing changes and false is returned.
        if (state == State.ALBUM_UNFOLDED) {
            foldableAlbum.selectTrack(serialPosition);
            postInvalidate();
            return true;
        }
        return false;
    }

    public void foldAlbum() {
        // Starts the album's fold and requests a redraw. Callers set the matching state
        // themselves, as closeAlbum does.
        foldableAlbum.fold();
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // Resting states return before any animation work, which also ends the postInvalidate
        // chain that the animating states keep alive.
        if (state == State.INIT || state == State.IDLE || state == State.NOWP_SLIDER_IDLE
                || state == State.NOWP_SLIDER_SCROLLING) {
            return;
        }

        if (hasFoldingState()) {
            finishFolding();
        }

        // Runs before the switch, so every state that gets this far needs an existing
        // foldableAlbum.
        updateAnimation();

        // Each animating state draws the album and posts another frame while it animates. When it
        // stops, the state moves to its resting state and one more frame is posted, which for IDLE
        // and NOWP_SLIDER_IDLE returns at the top.
        switch (state) {
            case ALBUM_UNFOLDED: {
                foldableAlbum.draw(this, canvas, defaultCover);
                if (foldableAlbum.isAnimating()) {
                    postInvalidate();
                }
                break;
            }
            case FOLDING_TO_GRID: {
                foldableAlbum.draw(this, canvas, defaultCover);
                if (foldableAlbum.isAnimating()) {
                    postInvalidate();
                } else {
                    state = State.IDLE;
                    postInvalidate();
                }
                break;
            }
            case FOLDING_TO_NOWP: {
                foldableAlbum.draw(this, canvas, defaultCover);
                if (foldableAlbum.isAnimating()) {
                    postInvalidate();
                } else {
                    state = State.NOWP_SLIDER_IDLE;
                    postInvalidate();
                }
                break;
            }

            case UNFOLDING_FROM_GRID:
            case UNFOLDING_FROM_NOWP: {
                foldableAlbum.draw(this, canvas, defaultCover);
                if (foldableAlbum.isAnimating()) {
                    postInvalidate();
                } else {
                    state = State.ALBUM_UNFOLDED;
                    postInvalidate();
                }
                break;
            }
        }
    }

    public void updateAnimation() {
        // Elapsed time is capped at 100 ms, so a 250 ms stall advances the album by only 100 ms.
        frameDelta = Math.min(100.0f, (float) (System.currentTimeMillis() - frameTime));
        frameTime = System.currentTimeMillis();

        foldableAlbum.update(frameDelta, gridPadding);
    }

    public AlbumDescriptor createAlbum(long albumId) {
        return new AlbumDescriptor(this, albumId, dataSource);
    }

    /*
    Implements OnTouchListener
     */

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = false;
        // Touches are fed to the gesture detector only while unfolded. Otherwise false is returned
        // and the event is left for other handlers.
        if (isAlbumUnfolded()) {
            gestureDetector.onTouchEvent(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.d(null, "DOWN TOUCH");
                    consumed = true;
                    break;
                // ACTION_UP has no break, so after releasing the album and ending the drag it also
                // reaches consumed = true. Actions with no case here, such as cancel, leave
                // consumed false.
                case MotionEvent.ACTION_UP:
                    if (foldableAlbum != null) {
                        foldableAlbum.release();
                    }
                    dragging = false;
                    postInvalidate();
                    Log.d(null, "UP TOUCH");
                case MotionEvent.ACTION_MOVE:
                    consumed = true;
            }
        }

        return consumed;
    }

    private boolean isAlbumUnfolded() {
        return state == State.ALBUM_UNFOLDED;
    }


    @Override
    public boolean onDown(MotionEvent event) {
        Log.d(null, "DOWN");
        // Returning true only for right-half downs decides which gestures start a track-list drag.
        if (isRightHalf(event)) {
            dragging = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (dragging) {
            Log.d(null, "FLING");
            if (foldableAlbum != null) {
                // Only the vertical velocity reaches the album.
                foldableAlbum.fling(velocityY);
            }
            postInvalidate();
            return true;
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (dragging) {
            Log.d(null, "SCROLLING");
            if (foldableAlbum != null) {
                // Only distanceY, the vertical movement since the previous scroll event, reaches
                // the album.
                foldableAlbum.scroll(distanceY);
            }
            postInvalidate();
            return true;
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Always returns false. In ALBUM_UNFOLDED a left-half tap closes the album and a
        // right-half tap selects the track under it. In NOWP_SLIDER_IDLE a tap in the middle band
        // reopens the album.
        switch (state) {
            case ALBUM_UNFOLDED:
                if (isLeftTap(e)) {
                    closeAlbum();
                } else if (isRightHalf(e)) {
                    int position = findTrackAt(e.getX(), e.getY());
                    // Negative positions are skipped, so a tap where no track is found does
                    // nothing.
                    if (position >= 0) {
                        long itemId = foldableAlbum.getTrackId(position);
                        selectTrack(position, itemId);
                        if (albumListener != null) {
                            albumListener.onTrackSelected(currentAlbumId, itemId);
                        }
                    }
                }
                break;
            case NOWP_SLIDER_IDLE:
                if (isLeftTap(e)) {
                    unfoldFromNowPlayingDefault();
                }
                break;
        }
        return false;
    }

    private boolean isLeftTap(MotionEvent e) {
        switch (state) {
            case ALBUM_UNFOLDED:
                // With viewWidth 1080, a tap at exactly x 540 is neither left here nor right in
                // isRightHalf, so it does nothing.
                return e.getX() < viewWidth / 2;
            case NOWP_SLIDER_IDLE:
                // In the slider state "left" means the middle half. With viewWidth 1080, any x
                // strictly between 270 and 810 counts.
                return Math.abs(e.getX() - viewWidth / 2) < viewWidth / 4;
        }
        return false;
    }

    private boolean isRightHalf(MotionEvent e) {
        return e.getX() > viewWidth / 2;
    }

    private int findTrackAt(float x, float y) {
        return foldableAlbum.getTrackIndexAt(x, y);
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setAssetSource(AssetSource assetSource) {
        this.assetSource = assetSource;

        // Only null bitmaps are filled, so a cover set earlier with setDefaultCover is kept and a
        // second call only fills gaps. A null source changes nothing, and an album already built
        // keeps the bitmaps it was given.
        if (this.assetSource != null) {
            if (defaultCover == null) {
                defaultCover = this.assetSource.getDefaultCover(getContext());
            }
            if (foldTopBitmap == null) {
                foldTopBitmap = this.assetSource.getFoldTopBitmap(getContext());
            }
            if (foldBottomBitmap == null) {
                foldBottomBitmap = this.assetSource.getFoldBottomBitmap(getContext());
            }
            if (foldLeftBitmap == null) {
                foldLeftBitmap = this.assetSource.getFoldLeftBitmap(getContext());
            }
            if (foldRightBitmap == null) {
                foldRightBitmap = this.assetSource.getFoldRightBitmap(getContext());
            }
            if (spineBitmap == null) {
                spineBitmap = this.assetSource.getSpineBitmap(getContext());
            }
            if (pageBitmap == null) {
                pageBitmap = this.assetSource.getPageBitmap(getContext());
            }
        }
    }
}
