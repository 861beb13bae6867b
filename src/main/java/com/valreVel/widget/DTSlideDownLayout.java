/*
 * A relative layout that the user drags downward: scroll gestures raise its top padding, which
 * pushes the children down while a dark shade is painted over the gap and the content. When the
 * finger lifts, checkSlideOut either tells the listener the view slid out or starts a repeating
 * runnable. The runnable eases the padding back to zero and then reports onSlideBack. A down touch
 * cancels that runnable, so a new drag continues from the current padding.
 */
package com.valreVel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.valreVel.util.DisplayUtils;

public class DTSlideDownLayout extends RelativeLayout implements GestureDetector.OnGestureListener, View.OnTouchListener {
    GestureDetector gestureDetector;
    int restPaddingTop = 0;
    int scrollTop;
    /**
     * Screen height taken from the default display; if that lookup gives zero, onSizeChanged uses
     * twice the first height instead.
     */
    int displayHeight = 0;

    Paint shadowPaint = new Paint();

    public interface OnSlideListener {
        public void onSlideOut(View view);
        public void onSlideBack(View view);
    }

    OnSlideListener listener;
    /**
     * Time of the previous animation frame in milliseconds, set before the first post so the first
     * step sees a real elapsed time.
     */
    double lastFrameTime = -1.0;

    Runnable slideBackRunnable = new Runnable() {
        @Override
        public void run() {
            if (getPaddingTop() == 0) {
                if (listener != null)
                    listener.onSlideBack(DTSlideDownLayout.this);
            }
            else {
                // Each step removes padding in proportion to what is left and to the time since
                // the last frame. At 100 pixels and 16 ms, 100 × 12 × 16 × 0.001 gives 19, leaving
                // 81.
                float decayRate = 12;
                float elapsedTime = (float) (System.currentTimeMillis() - lastFrameTime);
                lastFrameTime = System.currentTimeMillis();

                int top = getPaddingTop();
                int delta = Math.min(top, Math.round(top * decayRate * elapsedTime * 0.001f));

                top -= delta;
                // When rounding yields no change, the padding still drops by one, so the animation
                // always reaches zero.
                if (top == getPaddingTop())
                    top--;

                setPadding(getPaddingLeft(), top, getPaddingRight(), getPaddingBottom());
                // The runnable is reposted about every 16 ms until the padding is zero.
                postDelayed(this, 16);
            }
        }
    };

    public DTSlideDownLayout(Context context) {
        this(context, null, 0);
    }

    public DTSlideDownLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DTSlideDownLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        gestureDetector = new GestureDetector(context, this, new Handler());
        restPaddingTop = getPaddingTop();
        setOnTouchListener(this);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();
        DisplayUtils.getDisplaySize(display, screenSize);
        displayHeight = screenSize.y;

        // Layouts skip onDraw by default; this turns it on so the shade is painted.
        setWillNotDraw(false);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (displayHeight == 0)
            displayHeight = h * 2;
    }

    public void setListener(OnSlideListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The area below the padding gets black at alpha 200, drawn on a canvas translated down by
        // the padding; the strip above it gets a slightly darker alpha 204. Children are drawn
        // later, over both.
        shadowPaint.setShader(null);
        shadowPaint.setColor(Color.argb(200, 0, 0, 0));
        canvas.save();
        canvas.translate(0, getPaddingTop());
        canvas.drawRect(0, 0, getWidth(), getHeight() - getPaddingTop(), shadowPaint);
        canvas.restore();

        shadowPaint.setShader(null);
        shadowPaint.setColor(Color.argb(204, 0, 0, 0));
        canvas.drawRect(0, 0, getWidth(), getPaddingTop(), shadowPaint);

        super.onDraw(canvas);
    }

    private void checkSlideOut() {
        // check if we should slide the app away or slide it back
        if (this.getHeight() >= displayHeight * 0.66f) {
            if (listener != null) {
                listener.onSlideOut(this);
            }
            else {
                lastFrameTime = System.currentTimeMillis();
                postDelayed(slideBackRunnable, 16);
            }
        }
        else {
            lastFrameTime = System.currentTimeMillis();
            postDelayed(slideBackRunnable, 16);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
            removeCallbacks(slideBackRunnable);

        // The lift is checked before the detector sees the event; every event is then passed to
        // the detector, and its result is returned.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP)
            checkSlideOut();

        return gestureDetector.onTouchEvent(motionEvent);
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // Claiming the down lets the detector keep receiving the gesture, so onScroll is called.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        scrollTop = getPaddingTop();
        // distanceY is the distance since the last event, positive when moving up. Dragging down
        // therefore raises the padding, which never goes below 0.
        scrollTop -= Math.round(distanceY);
        scrollTop = Math.max(0, scrollTop);
        setPadding(getPaddingLeft(), scrollTop, getPaddingRight(), getPaddingBottom());
        return true;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
