/*
 * Draws a scrolling map background with a flip clock on a canvas, driven by a pan position x.
 * onSizeChanged must run first: it lays out the clock views inside an offscreen FrameLayout, reads
 * the dimensions onDraw relies on, restarts the ClockUpdateTask, loads the star bitmap and snaps
 * and saves the clock's vertical offset. Each onDraw advances a time-stepped map scroll, paints
 * the tile bitmap with a second copy where it wraps, then places the clock at a fixed offset or
 * moves and fades it with x according to dynamicType. onTimeChanged feeds the digits and the AM/PM
 * label.
 */
package com.valreVel.lwClock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valreVel.alarmClock.R;
import com.valreVel.util.ScreenUtils;
import com.valreVel.widget.DTMapFlipClockView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MapFlipClockRenderer implements FlipClockListener {
    ViewGroup clockContainer;
    DTMapFlipClockView clockView;
    View secondaryView;
    View ampmView;
    View fadeView;
    View indicatorView;
    Context context;
    FrameLayout frameLayout;
    MapTiles mapTiles;
    ClockUpdateTask loadTask;

    Bitmap starBitmap;

    Shader shader;
    Paint paint;
    Method drawMethod;
    Object[] drawArgs;
    Method alphaMethod;
    Object[] alphaArgs;
    /**
     * Pan x from the previous frame, used for pan speed and direction.
     */
    float lastPan;
    float lastOffset;
    float panSpeed;
    /**
     * Holds the sign of the last nonzero pan change, so the map keeps scrolling that way after
     * panning stops.
     */
    int direction;
    int height;
    int width;
    int drawOffset;
    int maxOffset;
    float leftEdge;
    float rightEdge;
    float offsetShift;
    float alpha;
    int alphaInt;
    float blendAlpha;

    private DynamicType dynamicType = DynamicType.FOLLOW_PAN;
    private float scale = 1;
    int centerX;
    int marginTop;
    private boolean customPosition;
    float offsetX;
    float offsetY;

    int statusBarHeight;
    int navBarHeight;

    int sectionHeight;

    private boolean alphaEnabled;

    /**
     * A pan change equal to this ratio shifts the clock by one full screen width in the follow-pan
     * formula.
     */
    float viewWidthRatio;
    int scrollPosition;
    /**
     * Milliseconds gathered since the last one-pixel map scroll step.
     */
    int frameCounter;
    /**
     * Starts at 0, so the first frame's delta is clamped to 999 ms.
     */
    double lastTimeMillis;
    private int getSectionHeight() {
        return sectionHeight;
    }

    /**
     * Rounds offsetY to the nearest section multiple, then lifts and clamps it. With section 100
     * and offsetY 260, the remainder 60 exceeds 50, giving 300; with a container height of 400 it
     * then drops by (200-100)/3 = 33 to 267.
     */
    private void snapOffset() {
        if (clockContainer != null) {
            int y = (int) (offsetY % getSectionHeight());

            if (y > getSectionHeight() / 2) {
                offsetY += getSectionHeight() - y;
            } else {
                offsetY -= y;
            }

            if (offsetY > 0) {
                offsetY -= (clockContainer.getHeight() / 2 - getSectionHeight()) / 3;
            }
            offsetY = Math.max(0, offsetY);
            // Moves the clock up one section at a time until two sections below its top fit inside
            // the surface height.
            while (offsetY + marginTop + getSectionHeight() * 2 > height) {
                offsetY -= getSectionHeight();
            }
            offsetX = 0;
            savePosition();
        }
    }
    /**
     * Both offsets are truncated to whole pixels and committed synchronously.
     */
    private void savePosition() {
        PreferenceManager.getDefaultSharedPreferences(context).
                edit().putInt("ExtraClockLeft", (int) offsetX).commit();
        PreferenceManager.getDefaultSharedPreferences(context).
                edit().putInt("ExtraClockTop", (int) offsetY).commit();
    }

    @Override
    public void onSizeChanged(final int w, final int h) {
        statusBarHeight = ScreenUtils.getStatusBarHeight(context);
        navBarHeight = ScreenUtils.getNavBarHeight(context);

        // Layout, task restart, bitmap reload and snapping happen only on a real size change.
        if (width != w || height != h) {
            width = w;
            height = h;

            frameLayout.layout(0, 0, w, h);
            frameLayout.removeAllViews();
            frameLayout.addView(clockContainer);
            // Measures with a zero (unspecified) spec, so the container takes its natural size,
            // and centerX then centers that width.
            clockContainer.measure(0, 0);
            centerX = (w - clockContainer.getMeasuredWidth()) / 2;
            marginTop = context.getResources().getDimensionPixelSize(R.dimen.lw_flipclock_marginTop);
            marginTop -= context.getResources().getDimensionPixelSize(R.dimen.lw_flipclock_paddingTop);
            clockContainer.layout(0, 0, clockContainer.getMeasuredWidth(), clockContainer.getMeasuredHeight());
            sectionHeight = context.getResources().getDimensionPixelSize(R.dimen.widget_section_height);
            startLoadTask();
            loadStarBitmap();
            snapOffset();
        }
    }
    private void loadStarBitmap() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        starBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.map_flipclock_location_star, options);
    }
    final int getHeight() {
        return height;
    }

    @Override
    public boolean onScrollAllowed(final float x, final float v) {
        return true;
    }

    /**
     * Shifts the position by one bitmap width once it passes the room the bitmap has beyond one
     * screen. With a 2000 px bitmap and a 500 px screen, 1501 becomes -499 and -1501 becomes 499.
     */
    private int wrapOffset(int scrollPosition) {
        if (scrollPosition > mapTiles.bitmap.getWidth() - width) {
            scrollPosition -= mapTiles.bitmap.getWidth();
        } else if (scrollPosition < -(mapTiles.bitmap.getWidth() - width)) {
            scrollPosition += mapTiles.bitmap.getWidth();
        }
        return scrollPosition;
    }
    @Override
    public void onDraw(final Canvas canvas, final float x, final float offset) {
        double now = System.currentTimeMillis();
        // Clamped to 1–999 ms so the first frame or a long pause cannot add a huge jump.
        double delta = Math.max(1, Math.min(999, System.currentTimeMillis() - lastTimeMillis));

        lastTimeMillis = System.currentTimeMillis();
        frameCounter += delta;
        panSpeed = (x - lastPan) * width / viewWidthRatio;
        if (x != lastPan) {
            direction = (int) Math.signum(x - lastPan);
        }

        // Step the map scroll once for every 49 ms elapsed
        if (frameCounter > 49) {
            scrollPosition = scrollPosition + direction;
            frameCounter = (frameCounter - 49) % 49;
            if (mapTiles != null && mapTiles.isReady()) {
                scrollPosition = wrapOffset(scrollPosition);
            }
        }

        canvas.drawColor(Color.BLACK);

        if (mapTiles != null && mapTiles.isReady()) {
            drawOffset = mapTiles.computeOffset(x, scrollPosition, viewWidthRatio);

            canvas.drawBitmap(mapTiles.bitmap, -drawOffset,  0, paint);
            maxOffset = mapTiles.bitmap.getWidth() - width;

            // Past the right-hand room a second copy is drawn one bitmap width to the right, and a
            // negative offset draws one to the left, so the screen shows no gap at the seam.
            if (drawOffset > maxOffset) {
                drawOffset -= mapTiles.bitmap.getWidth();
                canvas.drawBitmap(mapTiles.bitmap, -drawOffset, 0, paint);
            } else if (drawOffset < 0) {
                drawOffset += mapTiles.bitmap.getWidth();
                canvas.drawBitmap(mapTiles.bitmap, -drawOffset, 0, paint);
            }
        }

        // Each reflective call is made on one view, and a failure prints its stack trace without
        // stopping the frame.
        if (drawMethod != null) {
            try {
                drawMethod.invoke(clockContainer, drawArgs);
                drawMethod.invoke(clockView, drawArgs);
                drawMethod.invoke(secondaryView, drawArgs);
                drawMethod.invoke(ampmView, drawArgs);
                drawMethod.invoke(indicatorView, drawArgs);
            } catch (IllegalArgumentException e1) {
                e1.printStackTrace();
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            } catch (InvocationTargetException e1) {
                e1.printStackTrace();
            }
        }

        canvas.save();
        // Everything drawn below is shifted down by the status bar height; the outer save/restore
        // undoes it.
        canvas.translate(0, statusBarHeight);

        if (customPosition) {
            canvas.save();
            canvas.translate(centerX, marginTop);
            canvas.translate(offsetX, offsetY);

            if (alphaEnabled) {
                // alphaCurve gives 1 at x = 0.5 and falls 3 per unit of distance to a floor of
                // 0.25, so x = 0.6 gives 0.7.
                alpha = alphaCurve(x);
                alphaInt = Math.round(255 * alpha);
                clockView.setAlphaInt(alphaInt);

                if (alphaMethod != null) {
                    alphaArgs[0] = alpha;
                    try {
                        alphaMethod.invoke(fadeView, alphaArgs);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            drawClock(canvas);
            canvas.restore();
        } else if (dynamicType.equals(DynamicType.FOLLOW_PAN)) {
            canvas.save();
            leftEdge = 0.5f - viewWidthRatio;
            rightEdge = 0.5f + viewWidthRatio;

            // The clock is drawn only while x lies strictly within one ratio of the center;
            // otherwise the clock view is told it is offscreen.
            if (x > leftEdge) {
                if (x < rightEdge) {
                    // With ratio 0.25, width 400 and x 0.625, the shift is -0.125/0.25*400 = -200
                    // px.
                    offsetShift = (0.5f - x) / viewWidthRatio * width;
                    canvas.translate(centerX + offsetShift, marginTop);
                    canvas.translate(offsetX, offsetY);
                    drawClock(canvas);
                } else {
                    clockView.onOffscreen();
                }
            } else {
                clockView.onOffscreen();
            }
            canvas.restore();

        } else if (dynamicType.equals(DynamicType.PARASCROLL_WITH_ALPHA)) {
            canvas.save();
            // Blend alpha changes a little each frame, so fading follows how long the pan stays in
            // a zone rather than x alone.
            blendAlpha = adjustAlpha(blendAlpha, x, panSpeed, x - 0.5f);
            alphaInt = Math.round(255 * blendAlpha);
            clockView.setAlphaInt(alphaInt);

            if (alphaMethod != null) {
                alphaArgs[0] = blendAlpha;
                try {
                    alphaMethod.invoke(fadeView, alphaArgs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Without a reflective alpha setter the fade view just shows or hides at 0.9.
                fadeView.setVisibility(blendAlpha > 0.9f ? View.VISIBLE : View.GONE);
            }

            if (blendAlpha > 0) {
                // A quarter of the follow-pan shift gives a slower parallax motion.
                offsetShift = 0.25f * (0.5f - x) / viewWidthRatio * width;
                canvas.translate(centerX + offsetShift, marginTop);
                canvas.translate(offsetX, offsetY);
                drawClock(canvas);
            }
            canvas.restore();

        } else if (dynamicType.equals(DynamicType.FADE_SCROLL)) {
            canvas.save();
            // Alpha here depends only on the current distance of x from the center.
            blendAlpha = fadeAlpha(x - 0.5f, viewWidthRatio);
            alphaInt = Math.round(255 * blendAlpha);
            clockView.setAlphaInt(alphaInt);

            if (alphaMethod != null) {
                alphaArgs[0] = blendAlpha;
                try {
                    alphaMethod.invoke(fadeView, alphaArgs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                fadeView.setVisibility(blendAlpha > 0.66f ? View.VISIBLE : View.GONE);
            }

            if (blendAlpha > 0) {
                offsetShift = 0.25f * (0.5f - x) / viewWidthRatio * width;
                canvas.translate(centerX + offsetShift, marginTop);
                canvas.translate(offsetX, offsetY);
                drawClock(canvas);
            }
            canvas.restore();
        }
        canvas.restore();

        lastPan = x;
        lastOffset = offset;
    }

    /**
     * Linear fall-off: 1 at rel 0, reaching 0 at 0.9 times the ratio. With ratio 0.25 the limit is
     * 0.225, so rel 0.1 gives about 0.556.
     */
    private float fadeAlpha(float rel, float viewRatio) {
        float mAlpha;
        float w = 0.9f * viewRatio;
        mAlpha = Math.max(0, 1 - (Math.abs(rel) / w));
        return mAlpha;
    }

    /**
     * Easing in moves an eighth of the way to 1 (0.5 to 0.5625), and decay multiplies by 0.6 (0.5
     * to 0.3). Panning one way eases in when rel lies on the trailing side within one ratio and
     * decays further out or past a quarter ratio ahead. When not panning, only rel exactly 0 eases
     * in and exact multiples of the ratio decay.
     */
    private float adjustAlpha(float alpha, float x, float panSpeed, float rel) {
        if (panSpeed > 1) {
            if (rel <= 0) {
                if (rel > -viewWidthRatio) {
                    alpha += (1 - alpha) * 0.125f;
                } else {
                    alpha *= 0.6f;
                }
            } else if (rel > 0.25f * viewWidthRatio) {
                alpha *= 0.6f;
            }
        } else if (panSpeed < -1) {
            if (rel >= 0) {
                if (rel < viewWidthRatio) {
                    alpha += (1 - alpha) * 0.125f;
                } else {
                    alpha *= 0.6f;
                }
            } else if (rel < -0.25f * viewWidthRatio) {
                alpha *= 0.6f;
            }
        } else {
            if (rel == 0) {
                alpha += (1 - alpha) * 0.125f;
            } else if (rel % viewWidthRatio == 0) {
                alpha *= 0.6f;
            }
        }
        return alpha;
    }

    private float alphaCurve(float x) {
        return Math.max(0.25f, 1 - 3 * Math.abs(x - 0.5f));
    }

    /**
     * Scaling is centered on the container, so it grows evenly around its middle instead of from
     * the top-left corner.
     */
    private void drawClock(Canvas canvas) {
        if (scale != 1) {

            canvas.scale(scale, scale);
            // The scale is applied first, so this translate is in scaled units and is divided by the
            // scale. At scale 1.5 and width 400 it is about -66.7 units, which is -100 px.
            canvas.translate(-clockContainer.getWidth() * (scale - 1) / 2f / scale,
                    -clockContainer.getHeight() * (scale - 1) / 2f / scale);
        }
        clockContainer.draw(canvas);
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onTimeChanged(final int hour, final int min, final int sec) {
        setTime(hour, min, sec, DateFormat.is24HourFormat(context));
    }

    public void setTime(final int hour, final int min, final int sec, final boolean is24HourFormat) {
        if (clockView != null) {
            clockView.setTime(hour, min, sec, is24HourFormat);
        }
        updateAmPm(hour, is24HourFormat);
    }
    private void updateAmPm(final int hour, final boolean is24HourFormat) {
        if (ampmView != null) {
            // INVISIBLE keeps the label's layout space while hiding it.
            if (is24HourFormat) {
                ampmView.setVisibility(View.INVISIBLE);
            } else {
                ampmView.setVisibility(View.VISIBLE);
                TextView t = (TextView)ampmView;
                if (hour >= 12) {
                    t.setText("PM");
                } else {
                    t.setText("AM");
                }
            }
        }
    }

    @Override
    public void updateIndicator(int left, int top) {
        if (indicatorView != null) {
            // The indicator shows only when both coordinates are non-negative.
            if (left >= 0 && top >= 0) {
                indicatorView.setVisibility(View.VISIBLE);
            } else {
                indicatorView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onStop() {
    }

    /**
     * Any earlier task is cancelled, and a new instance is then created and executed in every
     * case.
     */
    private void startLoadTask() {
        if (loadTask == null) {
            loadTask = new ClockUpdateTask(this);
        } else {
            loadTask.cancel(true);
            loadTask = new ClockUpdateTask(this);
        }
        loadTask.execute();
    }

    /**
     * Chooses how the clock moves and fades with pan when no custom position is set.
     */
    enum DynamicType {
        FOLLOW_PAN,
        PARASCROLL_WITH_ALPHA,
        FADE_SCROLL
    }
}
