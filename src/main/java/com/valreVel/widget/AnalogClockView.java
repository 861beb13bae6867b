/*
 * Draws an analog clock from decoded, scaled resource bitmaps, eases its hands toward the times it
 * is given, and cross-fades between two bitmap themes. A size change runs onSizeChanged, which
 * computes the center and diameter, releases the scaled bitmaps and calls loadBitmaps. loadBitmaps
 * starts a ClockLoadTask that fills bitmapSets[theme] off the UI thread and invalidates the view
 * when parts are ready. onDraw chooses what to draw from whether the current and previous theme
 * sets are fully loaded, advances the slide-in and control fades by frame time, and keeps
 * invalidating while HandAnimator.step, the slide-in or the control fade still move. Static Paints
 * shared by all instances carry each layer's alpha, and every draw helper has a form that takes an
 * explicit center so renderCache can draw into an off-screen bitmap.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.valreVel.alarmClock.R;
import com.valreVel.graphics.ClockIconDrawable;
import com.valreVel.util.ActivityUtils;

public class AnalogClockView extends View {

    /**
     * Shared by every decode in this class; the static block below sets ARGB_8888 so each decoded
     * part keeps an 8-bit alpha channel.
     */
    static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    static {
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }

    /**
     * Static, so every instance shares these paints; onDraw sets their alpha before each pass.
     * Hands, knobs and alarm parts draw with shadowPaint, the face with facePaint, hour ticks with
     * tickPaint and the landscape background with dialPaint.
     */
    static Paint handPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    static Paint shadowPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    static Paint tickPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    static Paint facePaint = new Paint(0);
    static Paint dialPaint = new Paint(0);
    
    /**
     * Off-screen copy of the face, ticks, alarm hands, hour and minute hands and lower knobs,
     * filled by renderCache and rebuilt only while handsDirty is set.
     */
    protected Bitmap faceCache;
    
    /**
     * Face and landscape background are held once per view, not per theme, so both themes draw the
     * same ones; tempBitmap is scratch space for the draw helpers.
     */
    Bitmap faceBitmap;    
    Bitmap landscapeBg;
    Bitmap tempBitmap;

    /**
     * angle is scratch space written by each draw helper just before it rotates the canvas.
     */
    float angle, controlAlpha;    
    
    /**
     * -1 means there is no earlier theme to fade out from.
     */
    int previousTheme = -1;
    int theme = 0;
    /**
     * Passed to needsReload(), which decodes a part that is already present again only while this
     * is true; each load task clears it when it reports progress or finishes.
     */
    boolean needsReload = false;
    /**
     * alpha is the view-wide opacity, 0 to 255; slideAlpha is the theme slide-in opacity taken
     * from progress; currentAlpha is their product scaled back to 0 to 255.
     */
    int alpha = 255;
    int slideAlpha = 255;
    int currentAlpha = 255;
    boolean hidden = false;
    
    /**
     * Length of the theme slide-in in milliseconds, because progress advances by frameDelta, which
     * is measured in milliseconds.
     */
    float maxProgress = 333;
    
    /**
     * onDraw forces progress to 0 while the current set is not loaded, so even the first theme
     * fades in over maxProgress ms once its bitmaps arrive.
     */
    float progress = maxProgress;
    /**
     * animTime and animTarget drive the control fade; they start equal, so isAnimating() is false
     * until startAnimation resets animTime.
     */
    float animTarget = maxProgress;
    float animTime = animTarget;
    /**
     * 1 means the controls fade in and 0 means they fade out; starting at 1 makes animate(true) a
     * no-op until a fade-out has run.
     */
    protected int animDirection = 1;
                
    protected boolean drawControls = true;
    protected boolean drawGears = true;
    /**
     * Largest gap, in hand units, that setTarget lets a hand animate across; Integer.MAX_VALUE
     * lets every hand travel the whole distance.
     */
    protected int animationMaxUnits = Integer.MAX_VALUE;

    /**
     * Fraction of a half turn applied to the bar icon in drawControls: 1 gives 180 degrees and 0
     * leaves it unrotated.
     */
    protected float slideIn = 1;    
    protected Rect barBounds = new Rect();
    protected Rect flipBounds = new Rect();
    protected Drawable barDrawable;
    protected ClockIconDrawable flipDrawable;
    
    protected int alarmHeight;
    protected int alarmIconWidth;
    protected int flipHeight;
    protected int flipWidth;
    
    /**
     * With smoothHands set and the hands settled, onDraw draws from faceCache; handsDirty marks
     * that cache as stale so drawCachedClock renders it again.
     */
    protected boolean smoothHands = false;
    protected boolean handsDirty = true;

    public void setSmoothHands(boolean smoothHands) {
        this.smoothHands = smoothHands;        
    }

    public void setAnimationMaxUnits (int animationMaxUnits) {
        this.animationMaxUnits = animationMaxUnits;
    }
    
    public void setDrawControls (boolean drawControls) {
        this.drawControls = drawControls;
    }

    /**
     * Reuses the last animTarget as the duration, so it depends on an earlier startAnimation
     * having set one.
     */
    public void animate (boolean up) {
        startAnimation(animTarget, up);
    }

    /**
     * maxtime is in milliseconds, since onDraw adds frameDelta ms to animTime. Example:
     * startAnimation(300, false) while fading in sets animTime 0, animTarget 300 and direction 0,
     * so getControlFade goes from 1 to 0 over about 300 ms.
     */
    public void startAnimation (float maxtime, boolean up) {
        // Skip if already heading in this direction
        if (!up && animDirection == 0 || up && animDirection == 1) {
            return;
        }        
        animTime = 0;
        animTarget = maxtime;
        animDirection = (up ? 1 : 0);
        invalidate();
    }
    
    
    public void setDrawGears (boolean drawGears) {
        this.drawGears = drawGears;
    }

    public void setSlideIn (float slideIn) {
        this.slideIn = slideIn;
    }


    /**
     * Takes 0 to 255; onDraw multiplies it into every paint's alpha on the next frame.
     */
    public void setAlpha( final int alpha) {
        this.alpha = alpha;
        invalidate();
    }


    /**
     * Maps 0 to 1 onto 0 to 255; for example 0.5 becomes Math.round(127.5) = 128.
     */
    @Override
    public void setAlpha( final float alpha) {
        setAlpha(Math.round(255*alpha));
    }

    // Hands
    protected class HandAnimator {
        
        // Targets in range (0, units)
        int targetHour = 0, targetMinute = 0, targetSecond = 0;
        // Actual clock hands in range (0, units)
        float currentHour = targetHour, currentMinute = targetMinute, currentSecond = targetSecond;
        // Targets for smooth hour position
        // In range (0, 12) and (0, 60) 
        int finalHour = 0, finalMinute = 0;
        // Actual clock hands in range (0, units)
        float hourPos = finalHour, minutePos = finalMinute;
        
        // Time tracking
        double startMillis = 0;
        /**
         * Seconds covered by the last frame, clamped by step to 1 to 100 ms before conversion.
         */
        float elapsedSeconds = 0;
        
        /**
         * delay and delayElapsed are in milliseconds, because step adds elapsedSeconds * 1000 to
         * delayElapsed.
         */
        float delayElapsed = 0;
        float delay = 0;
        
        boolean changed;

        /**
         * Puts every eased position back at 12 o'clock and restarts the wait, leaving targets
         * alone, so the hands sweep from 0 to their targets once delay ms have passed.
         */
        void setDelay (float delay) {
            this.currentHour = 0;
            this.currentMinute = 0;
            this.currentSecond = 0;
            this.hourPos = 0;
            this.minutePos = 0;
            this.delayElapsed = 0;
            this.delay = delay;
        }
        
        /**
         * A hand in units of 60 per turn becomes degrees clockwise from 12; currentSecond 15 gives
         * 15 / 60 * 360 = 90.
         */
        float getSecondAngle() {
            return currentSecond / 60 * 360 ;
        }
        float getMinuteAngle() {
            return currentMinute / 60 * 360;
        }
                
        /**
         * Reads the targets rather than eased values, so the hour hand is never eased. Hours past
         * 12 wrap through % 360: hour 15, minute 30 gives 15.5 / 12 * 360 = 465, which becomes
         * 105, the same as 3:30.
         */
        float getHourAngle() {
            return ((float)targetHour + (float)targetMinute / 60) / 12 * 360 % 360;
        }
        
        /**
         * Same formula on the eased hourPos and minutePos; drawAlarmHandsAt uses it, so the alarm
         * hand eases while the hour hand does not.
         */
        float getAnimatedHourAngle() {
            return (hourPos + minutePos / 60) / 12 * 360 % 360;
        }

        /**
         * changed compares the new int targets with the float eased positions, so it stays true
         * while a hand is still between values, and false only when all three already sit on the
         * new target, in which case setTime skips its invalidate.
         */
        boolean setTarget (int hour, int minute, int second, boolean animate) {
            changed = (second != currentSecond || hour != currentHour || minute != currentMinute);
            
            targetHour = hour;
            targetMinute = minute;
            targetSecond = second;
            
            // Without animation all three hands jump straight to the target.
            if (!animate) {
                currentHour = targetHour;
                currentMinute = targetMinute;
                currentSecond = targetSecond;
            } else {
                // Limit how far each hand animates
                if (targetHour - currentHour > animationMaxUnits) {
                    currentHour = targetHour - animationMaxUnits;
                } else if (targetHour < currentHour && (targetHour + 60) - currentHour > animationMaxUnits) {
                    currentHour = (targetHour + 60) - animationMaxUnits;
                }
                if (targetMinute - currentMinute > animationMaxUnits) {
                    currentMinute = targetMinute - animationMaxUnits;
                } else if (targetMinute < currentMinute && (targetMinute + 60) - currentMinute > animationMaxUnits) {
                    currentMinute = (targetMinute + 60) - animationMaxUnits;
                }
                if (targetSecond - currentSecond > animationMaxUnits) {
                    currentSecond = targetSecond - animationMaxUnits;
                } else if (targetSecond < currentSecond && (targetSecond + 60) - currentSecond > animationMaxUnits) {
                    currentSecond = (targetSecond + 60) - animationMaxUnits;
                }
            }
            
            // Zero means step has not begun timing; setting it here makes the first frame measure
            // from this call.
            if (startMillis == 0) {
                startMillis = System.currentTimeMillis();
            }

            return changed;
        }
        
        /**
         * Targets for the eased alarm hand, in 0 to 12 hours and 0 to 60 minutes; without
         * animation the eased positions jump straight to them.
         */
        void setHourMinute (int hour, int minute, boolean animate) {
            finalHour = hour;
            finalMinute = minute;
            if (!animate) {
                hourPos = finalHour;
                minutePos = finalMinute;
            }
        }
        
        /**
         * Returns true while anything still has to move, and onDraw invalidates again on true. The
         * first call only starts the clock. Each later call closes a fixed share of every
         * remaining gap, 4 * dt for minute and second and 3 * dt for the alarm positions, so the
         * hands slow as they near their targets: a 16 ms frame moves the minute hand 0.064 of its
         * gap, 0.64 units of a 10-unit gap.
         */
        boolean step() {
            
            // Increment animation 
            if (startMillis == 0) {
                startMillis = System.currentTimeMillis();
                return true;
            }
            
            // Clamping to 1 to 100 ms keeps 4 * dt at or below 0.4 after a long pause, so one
            // frame can never carry a hand past its target.
            elapsedSeconds = (float) Math.max(1, Math.min(100, System.currentTimeMillis() - startMillis));
            elapsedSeconds *= 0.001f;
            startMillis = System.currentTimeMillis();
            
            // Hour hand jumps straight to its target
            currentHour = targetHour;
            
            // Wait out the delay first
            if (delayElapsed < delay) {
                // While the delay runs, positions stay where setDelay left them.
                delayElapsed += elapsedSeconds * 1000;
                return true;
            }
            
            // Animate actual positions
            if (currentMinute <= targetMinute) {
                currentMinute += (4 * elapsedSeconds) * (targetMinute - currentMinute);
            } else {
                currentMinute = (currentMinute + (4 * elapsedSeconds) * (targetMinute + 60 - currentMinute)) % 60;
            }
            
            if (currentSecond <= targetSecond) {
                currentSecond += (4 * elapsedSeconds) * (targetSecond - currentSecond);
            } else  {
                currentSecond = (currentSecond + (4 * elapsedSeconds) * (targetSecond + 60 - currentSecond)) % 60;
            }
            
            // The alarm hour position wraps at 12, while the minute position wraps at 60.
            if (hourPos <= finalHour) {
                hourPos += (3 * elapsedSeconds) * (finalHour - hourPos);
            } else {
                hourPos = (hourPos + (3 * elapsedSeconds) * (finalHour + 12 - hourPos)) % 12;
            }
            
            if (minutePos <= finalMinute) {
                minutePos += (3 * elapsedSeconds) * (finalMinute - minutePos);                
            } else {
                minutePos = (minutePos + (3 * elapsedSeconds) * (finalMinute + 60 - minutePos)) % 60;
            }
            
            // Snap to the target once close enough, also from just short of the wrap (59.99 to 0),
            // which the forward easing only nears
            if (currentHour != targetHour && Math.abs(currentHour - targetHour) < .02f) { currentHour = targetHour; }
            if (currentMinute != targetMinute && (Math.abs(currentMinute - targetMinute) < .02f || currentMinute - targetMinute > 59.98f)) { currentMinute = targetMinute; }
            if (currentSecond != targetSecond && (Math.abs(currentSecond - targetSecond) < .02f || currentSecond - targetSecond > 59.98f)) { currentSecond = targetSecond; }
            if (hourPos != finalHour && (Math.abs(hourPos - finalHour) < .005f || hourPos - finalHour > 11.995f)) { hourPos = finalHour; }
            if (minutePos != finalMinute && (Math.abs(minutePos - finalMinute) < .005f || minutePos - finalMinute > 59.995f)) { minutePos = finalMinute; }
            
            // Unlike isSettled, this includes the second hand, so frames keep coming until seconds
            // have settled too.
            if (currentHour == targetHour && currentMinute == targetMinute && currentSecond == targetSecond &&                
                hourPos == finalHour && minutePos == finalMinute) {
                return false;
            }
            return true;
            
        }
        
        /**
         * Leaves the second hand out: drawCachedClock draws the seconds live over the cache, so
         * the cache can be used while only seconds move.
         */
        boolean isSettled () {
            return (currentHour == targetHour && currentMinute == targetMinute &&
                hourPos == finalHour && minutePos == finalMinute);
        }

    }    
    /**
     * One animator per view; both themes read the same hand positions.
     */
    HandAnimator handAnimator = new HandAnimator();

    /**
     * One theme's parts; variant is the theme index, where 0 selects the base resources and any
     * other value selects the radium ones.
     */
    private class ClockBitmaps {

        Bitmap secondHand, minuteHand, hourHand;
        Bitmap alarmHand, alarmKnob, hoursSheet, knobTop,
                knobTopShadow, knobMid, knobBottom;
        int variant; 
        
        public ClockBitmaps(int variant) {

            this.variant = variant;
        }

        /**
         * Recycles each part and sets it to null, so isLoaded turns false and needsReload() makes
         * the next load task decode it again.
         */
        public void recycle() {
            if (secondHand != null) {
                secondHand.recycle();
                secondHand = null;
            }

            if (minuteHand != null) {
                minuteHand.recycle();
                minuteHand = null;
            }

            if (hourHand != null) {
                hourHand.recycle();
                hourHand = null;
            }

            if (alarmHand != null) {
                alarmHand.recycle();
                alarmHand = null;
            }

            if (alarmKnob != null) {
                alarmKnob.recycle();
                alarmKnob = null;
            }
            
            if (hoursSheet != null) {
                hoursSheet.recycle();
                hoursSheet = null;
            }
            
            if (knobTop != null) {
                knobTop.recycle();
                knobTop = null;
            }
            
            if (knobTopShadow != null) {
                knobTopShadow.recycle();
                knobTopShadow = null;
            }
            
            if (knobMid != null) {
                knobMid.recycle();
                knobMid = null;
            }
            
            if (knobBottom != null) {
                knobBottom.recycle();
                knobBottom = null;
            }

        }
    }

    /**
     * Indexed by theme number, so the two slots hold themes 0 and 1.
     */
    ClockBitmaps bitmapSets[] = new ClockBitmaps[2];
        
    // View metrics and bitmap scaling
    int paddingLeft = 0, paddingTop = 0, contentRight = 0, contentBottom = 0,
            centerX = 0, centerY = 0, radius = 0, diameter = 0;

    // Scaling to match higher resolution assets
    float scale = 1f;
    
    // Loading
    Drawable ringDrawable = new GradientDrawable();
    /**
     * One task slot per theme, so loadBitmaps can cancel the task still running for the same
     * theme.
     */
    ClockLoadTask[] loadTasks = new ClockLoadTask[2];
    
    /**
     * idleTime counts milliseconds with neither set loaded, and onDraw shows the spinner after
     * 9999 ms of it; lastFrameTime is the wall-clock time of the previous onDraw.
     */
    double idleTime = 0;
    double lastFrameTime = 0;

    // Invalidate callback to self
    Drawable.Callback drawableCallback = new Drawable.Callback() {
        
        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {}
            
        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {}            
      
        // Redraws the view whenever an icon drawable asks to be redrawn; below Jelly Bean the
        // drawing cache is also destroyed.
        @Override
        public void invalidateDrawable(Drawable who) {
            invalidate();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                destroyDrawingCache();
            }
        }
    };
     
    public AnalogClockView(Context context) {
        this(context, null, 0);
    }

    public AnalogClockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * mutate() gives these icons their own state, so the alpha set in drawControls does not change
     * other drawables loaded from the same resources. The flip cell starts with the alarm cell's
     * size.
     */
    public AnalogClockView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        Resources res = getResources();

        barDrawable = res.getDrawable(R.drawable.ic_bar).mutate();
        
        flipDrawable = new ClockIconDrawable(new Drawable[]{res.getDrawable(R.drawable.ic_bar_flipclock_selector).mutate(),
            res.getDrawable(R.drawable.ic_bar_clock_selector).mutate()});
        
        alarmHeight = res.getDimensionPixelSize(R.dimen.next_alarm_height);
        alarmIconWidth = res.getDimensionPixelSize(R.dimen.next_alarm_icon_width);
        flipHeight = alarmHeight;
        flipWidth = alarmIconWidth;
    }

    public int getTheme() {
        return theme;
    }

    /**
     * On a real change it keeps the old theme for the cross-fade and restarts the slide-in with
     * progress 0. Loading waits until the view has a size, because onSizeChanged loads then
     * anyway; calling it again with the same theme still restarts the load task.
     */
    public void setTheme (int theme) {
        
        // Load new theme
        if (theme != this.theme) {
            startTime = System.currentTimeMillis();
            previousTheme = this.theme;
            this.theme = theme;
            progress = 0;
            handsDirty = true;
        }
        
        if (getWidth() > 0 && getHeight() > 0) {
            loadBitmaps();        
            invalidate();
        }
    }

    long startTime = System.currentTimeMillis();

    /**
     * Fits the clock in the padded content box. Example: 400 by 600 with no padding gives diameter
     * 400, radius 200 and center (200, 300).
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        paddingLeft = getPaddingLeft();
        contentRight = w - getPaddingRight();
        paddingTop = getPaddingTop();
        contentBottom = h - getPaddingBottom();
        
        diameter = Math.min(
                (contentRight - paddingLeft),
                (contentBottom - paddingTop)
                );            
        radius = diameter / 2;            
        centerX = paddingLeft + (contentRight - paddingLeft) / 2;
        centerY = paddingTop + (contentBottom - paddingTop) / 2;

        // Ring
        final int ringSize = Math.round(diameter * 0.125f) / 2;
        ringDrawable = getResources().getDrawable(R.drawable.ring_loader);
        ringDrawable.setBounds(-ringSize, -ringSize, ringSize, ringSize);

        // Alarm/flip control icons
        if (drawControls) {
            
            int iconWidth = barDrawable.getIntrinsicWidth();            
            int iconHeight = barDrawable.getIntrinsicHeight();
            
            int barIconLeftAdjust = (alarmIconWidth - iconWidth) / 2;
            int barIconTopAdjust = (alarmHeight - iconHeight)/ 2;            
            barBounds.left = barIconLeftAdjust + paddingLeft;
            barBounds.top = barIconTopAdjust + paddingTop;
            barBounds.right = barBounds.left + iconWidth;
            barBounds.bottom = barBounds.top + iconHeight;
            barDrawable.setBounds(-iconWidth / 2, -iconHeight / 2, iconWidth / 2, iconHeight / 2);
            
            iconWidth = flipDrawable.getIntrinsicWidth();
            iconHeight = flipDrawable.getIntrinsicHeight();            

            int flipIconLeftAdjust = (flipWidth - iconWidth) / 2;
            int flipIconTopAdjust = (flipHeight - iconHeight)/ 2;            
            flipBounds.left = flipIconLeftAdjust + (contentRight - flipWidth);
            flipBounds.top = flipIconTopAdjust + paddingTop;
            flipBounds.right = flipBounds.left + iconWidth;
            flipBounds.bottom = flipBounds.top + iconHeight;
                        
            flipDrawable.setBounds(-iconWidth / 2, -iconHeight / 2, iconWidth / 2, iconHeight / 2);            
            flipDrawable.selectLayers(0, 0);            
        }
        
        // Release cached bitmaps if size changed
        if (w != oldw || h != oldh) {
            handsDirty = true;
            for (ClockBitmaps set : bitmapSets) {
                if (set != null) {
                    set.recycle();
                }
            }
            
            if (faceBitmap != null) {
                faceBitmap.recycle();
                faceBitmap = null;
            }
            if (landscapeBg != null) {
                landscapeBg.recycle();
                landscapeBg = null;
            }
        }
        
        // Runs on every size change; needsReload() only decodes parts that are now missing, unless
        // needsReload is set.
        loadBitmaps();
    }

    /**
     * Synchronized so two calls cannot both replace the same slot. Any task still running for this
     * theme is cancelled before a new one starts.
     */
    protected synchronized void loadBitmaps () {

        if (loadTasks[theme] == null) {
            loadTasks[theme] = new ClockLoadTask();
        } else {
            loadTasks[theme].cancel(true);
            loadTasks[theme] = new ClockLoadTask();
        }

        loadTasks[theme].execute(theme);
        
    }

    /**
     * Rounds each side to whole pixels and scales with filtering.
     */
    private Bitmap scaleBitmap (Bitmap base, float scale) {        
        return Bitmap.createScaledBitmap(base, 
                Math.round(base.getWidth() * scale), Math.round(base.getHeight() * scale), true);
    }

    /**
     * True when the face is missing or was made for a different diameter.
     */
    private boolean needsResize (Bitmap bitmap, int newWidth) {
        return bitmap == null || bitmap.getWidth() != newWidth;
    }

    /**
     * A missing part always needs decoding; a present one is decoded again only when reload is
     * true.
     */
    private boolean needsReload (Bitmap bitmap, boolean reload) {
        return bitmap == null ? true : reload;
    }

    /**
     * Also sets the scale field from the face resource's width over the diameter, and every other
     * loader scales by that value, so buildBitmaps runs this first. Example: an 800 px resource
     * and a 400 px diameter give scale 0.5. Within half a percent of 1 the decoded bitmap is used
     * unscaled; when the face is already the right size, scale keeps its last value.
     */
    private void loadFace (ClockBitmaps set) {
        final int newWidth = diameter;

        if (needsResize(faceBitmap, newWidth)) {

            Bitmap temp = null;

            int resId = R.drawable.clock_bg_rings;

            temp = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);
            scale = newWidth / (float) temp.getWidth();

            if (scale > 1.005f || scale < 0.995f) {
                faceBitmap = scaleBitmap(temp, scale);
            } else {
                faceBitmap = temp;
            }
        }
    }

    /**
     * The hour sheet holds 12 tick images side by side. tickScale rounds the scaled width up to a
     * multiple of 12 so drawTicksAt splits it evenly: width 1000 at scale 0.5 gives 500 / 12 =
     * 41.67, rounded up to 42, so 504 px and tickScale 0.504.
     */
    private void loadHours (ClockBitmaps set) {

        if (needsReload(set.hoursSheet, needsReload)) {
            Bitmap temp = null;

            int resId;

            if (set.variant == 0) {
                resId = R.drawable.clock_hours_sheet;
            } else {
                resId = R.drawable.clock_hours_sheet_radium;
            }
            temp = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);

            float tickScale = (float) Math.ceil(temp.getWidth() * scale / 12) * 12 / temp.getWidth();
            
            set.hoursSheet = scaleBitmap(temp, tickScale);
        }
    }

    /**
     * Decodes the hour, minute and second hands for the set's variant and scales each by the face
     * scale, using a part unscaled when scale is within half a percent of 1.
     */
    private void loadHands (ClockBitmaps set) {
        Bitmap temp = null;

        if (needsReload(set.hourHand, needsReload)) {
            int resId;

            if (set.variant == 0) {
                resId = R.drawable.clock_hand_hours;
            } else {
                resId = R.drawable.clock_hand_hours_radium;
            }
            temp = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);
            
            if (scale > 1.005f || scale < 0.995f) {
                set.hourHand = scaleBitmap(temp, scale);
            } else {
                set.hourHand = temp;
            }
        }

        if (needsReload(set.minuteHand, needsReload)) {
            int resId;

            if (set.variant == 0) {
                resId = R.drawable.clock_hand_minutes;
            } else {
                resId = R.drawable.clock_hand_minutes_radium;
            }
            temp = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);
            
            if (scale > 1.005f || scale < 0.995f) {
                set.minuteHand = scaleBitmap(temp, scale);
            } else {
                set.minuteHand = temp;
            }
        }

        if (needsReload(set.secondHand, needsReload)) {
            int resId;

            if (set.variant == 0) {
                resId = R.drawable.clock_hand_seconds;
            } else {
                resId = R.drawable.clock_hand_seconds_radium;
            }

            temp = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);
            
            if (scale > 1.005f || scale < 0.995f) {
                set.secondHand = scaleBitmap(temp, scale);
            } else {
                set.secondHand = temp;
            }
        }
    }

    /**
     * Decodes the four knob layers for the set's variant, each scaled like the hands.
     */
    private void loadKnobs (ClockBitmaps set) {

        Bitmap temp = null;

        if (needsReload(set.knobBottom, needsReload)) {

            int resId;

            if (set.variant == 0) {
                resId = R.drawable.clock_knob_bottom;
            } else {
                resId = R.drawable.clock_knob_bottom_radium;
            }

            temp = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);

            if (scale > 1.005f || scale < 0.995f) {
                set.knobBottom = scaleBitmap(temp, scale);
            } else {
                set.knobBottom = temp;
            }
        }

        if (needsReload(set.knobMid, needsReload)) {

            int resId;

            if (set.variant == 0) {
                resId = R.drawable.clock_knob_mid;
            } else {
                resId = R.drawable.clock_knob_mid_radium;
            }

            temp = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);

            if (scale > 1.005f || scale < 0.995f) {
                set.knobMid = scaleBitmap(temp, scale);
            } else {
                set.knobMid = temp;
            }
        }

        if (needsReload(set.knobTopShadow, needsReload)) {

            int resId;

            if (set.variant == 0) {
                resId = R.drawable.clock_knob_top_shadow;
            } else {
                resId = R.drawable.clock_knob_top_shadow;
            }

            temp = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);

            if (scale > 1.005f || scale < 0.995f) {
                set.knobTopShadow = scaleBitmap(temp, scale);
            } else {
                set.knobTopShadow = temp;
            }
        }
        
        if (needsReload(set.knobTop, needsReload)) {

            int resId;

            if (set.variant == 0) {
                resId = R.drawable.clock_knob_top;
            } else {
                resId = R.drawable.clock_knob_top_radium;
            }

            temp = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);

            if (scale > 1.005f || scale < 0.995f) {
                set.knobTop = scaleBitmap(temp, scale);
            } else {
                set.knobTop = temp;
            }
        }        
    }

    /**
     * Decodes the alarm hand and alarm knob, scaled like the hands.
     */
    private void loadAlarmHands (ClockBitmaps set) {
        Bitmap temp = null;

        if (needsReload(set.alarmHand, needsReload)) {

            int resId;

            if (set.variant == 0) {
                resId = R.drawable.clock_hand_alarmknob;
            } else {
                resId = R.drawable.clock_hand_alarmknob;
            }

            temp = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);

            if (scale > 1.005f || scale < 0.995f) {
                set.alarmHand = scaleBitmap(temp, scale);
            } else {
                set.alarmHand = temp;
            }

        }

        if (needsReload(set.alarmKnob, needsReload)) {

            int resId;

            if (set.variant == 0) {
                resId = R.drawable.clock_alarm_knob_gold;
            } else {
                resId = R.drawable.clock_alarm_knob_radium;
            }

            temp = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);

            if (scale > 1.005f || scale < 0.995f) {
                set.alarmKnob = scaleBitmap(temp, scale);
            } else {
                set.alarmKnob = temp;
            }
        }
    }
    
    /**
     * Loaded only in landscape and only once, since a present bitmap is kept. The local scale
     * covers the whole content box and only ever enlarges, without filtering. Example: an 800 by
     * 480 box and a 400 by 300 bitmap give max(2, 1.6) = 2, so 800 by 600, which drawLandscapeBgAt
     * centers so the extra height is split top and bottom.
     */
    private void loadLandscapeBg (ClockBitmaps set) {
        
        if (ActivityUtils.isLandscape(getContext()) && landscapeBg == null) {
             Bitmap temp = BitmapFactory.decodeResource(getResources(), R.drawable.clock_analog_landscape_bg_brighter, decodeOptions);
            
             float scale = Math.max(((float)contentRight-paddingLeft) / temp.getWidth(), ((float)contentBottom-paddingTop) / temp.getHeight());
            
             if (scale > 1f) {
                 landscapeBg = Bitmap.createScaledBitmap(temp, Math.round(temp.getWidth() * scale), Math.round(scale * temp.getHeight()), false);                
             } else {
                 landscapeBg = temp;
             }
        }
    }

    /**
     * A set counts as loaded only when all ten of its parts exist; the shared face and landscape
     * bitmaps are not checked.
     */
    private boolean isLoaded (ClockBitmaps set) {
        return set != null && set.alarmHand != null &&
                set.alarmKnob != null &&
                set.hourHand != null &&
                set.knobBottom != null &&
                set.knobMid != null &&
                set.knobTopShadow != null &&
                set.knobTop != null &&
                set.minuteHand != null &&
                set.hoursSheet != null &&
                set.secondHand != null;

    }

    /**
     * Scales the slide-in opacity by the view opacity: alpha 200 and slideAlpha 128 give 200 * 128
     * / 255 = 100.
     */
    private int computeAlpha () {
        // Apply Alpha 
        return (alpha * slideAlpha) / 255;
    }
    
    @Override
    protected void onDraw (Canvas canvas) {
        super.onDraw(canvas);

        // theme -1 draws nothing and stops any further frames, because the invalidate calls below
        // are skipped.
        if (theme == -1) {
            return;
        }

        // Milliseconds since the last frame, clamped to 1 to 100 so a long gap does not jump the
        // fades forward.
        final float frameDelta = (float) Math.min(100, Math.max(1, System.currentTimeMillis() - lastFrameTime));
        lastFrameTime = System.currentTimeMillis();

        ClockBitmaps previousSet, currentSet;

        currentSet = bitmapSets[theme]; // Current Selection

        // With no previous theme there is nothing to fade out from.
        if (previousTheme != -1) {
            previousSet = bitmapSets[previousTheme]; // Previous Selection
        } else {
            previousSet = null;
        }

        final boolean currentLoaded, previousLoaded;

        currentLoaded = isLoaded(currentSet);
        previousLoaded = isLoaded(previousSet);

        // Advances the control fade, stopping exactly at animTarget.
        if (animTime < animTarget) {
            animTime += frameDelta;
            animTime = Math.min(animTime, animTarget);
        }

        if (!currentLoaded && !previousLoaded) {

            idleTime += frameDelta;

        } else {
            idleTime = 0;
        }

        // Keeps the slide-in at its start until the current set is complete, then advances it by
        // frame time up to maxProgress.
        if (!currentLoaded) {
            // Current Theme not loaded: Nothing to slide in
            progress = 0;
        } else {
            if (progress < maxProgress) {

                progress += frameDelta;
                progress = Math.min(maxProgress, progress);
            }
        }
        
        // progress 166.5 of 333 gives Math.round(127.5) = 128.
        slideAlpha = Math.round((progress / maxProgress) * 255);
        currentAlpha = computeAlpha();

        // Neither set is complete: only the landscape background is drawn, plus the spinner after
        // almost 10 s of waiting.
        if (!currentLoaded && !previousLoaded) {

            dialPaint.setAlpha(alpha);
            if (drawGears) {
                drawLandscapeBg(canvas, currentSet);
            }

            if (idleTime > 9999) {
                handPaint.setAlpha(alpha);
                shadowPaint.setAlpha(alpha);
                facePaint.setAlpha(alpha);
                dialPaint.setAlpha(alpha);
                tickPaint.setAlpha(alpha);
                drawRing(canvas);
            }
            
        } else if (!currentLoaded && previousLoaded) {
            handPaint.setAlpha(alpha);
            shadowPaint.setAlpha(alpha);
            facePaint.setAlpha(alpha);
            dialPaint.setAlpha(alpha);
            tickPaint.setAlpha(alpha);

            dialPaint.setAlpha(alpha);

            if (drawGears) {
                drawLandscapeBg(canvas, currentSet);
            }
            
            drawClock(canvas, previousSet, true, true);
            
        } else if (currentLoaded) {

            // During the slide-in both sets are drawn, the outgoing one at alpha * (255 -
            // slideAlpha) / 255 and the incoming one at alpha * slideAlpha / 255; with alpha 255
            // and slideAlpha 64 that is 191 and 64.
            if (progress < maxProgress) {

                ClockBitmaps theme0Set = bitmapSets[0];
                ClockBitmaps theme1Set = bitmapSets[1];

                int themeAlpha;

                dialPaint.setAlpha(alpha);
                if (drawGears) {
                    drawLandscapeBg(canvas, currentSet);
                }

                // Theme 0
                if (theme0Set != null) {

                    if (theme != 0) {
                        themeAlpha = (alpha * (255 - slideAlpha)) / 255;
                    } else if (theme == 0) {
                        themeAlpha = (alpha * slideAlpha) / 255;
                    } else {
                        themeAlpha = 255;
                    }

                    tickPaint.setAlpha(themeAlpha);
                    handPaint.setAlpha(themeAlpha);
                    shadowPaint.setAlpha(themeAlpha);
                    // In the theme 0 pass the shared face is drawn at full view alpha, beneath
                    // both themes' hands.
                    facePaint.setAlpha(alpha);
                    dialPaint.setAlpha(currentAlpha);

                    drawClock(canvas, theme0Set, true, true);
                }

                // Theme 1
                if (theme1Set != null) {

                    if (theme == 0) {
                        themeAlpha = (alpha * (255 - slideAlpha)) / 255;
                    } else if (theme == 1) {
                        themeAlpha = (alpha * slideAlpha) / 255;
                    } else {
                        themeAlpha = 255;
                    }
                    handPaint.setAlpha(themeAlpha);
                    shadowPaint.setAlpha(themeAlpha);
                    facePaint.setAlpha(themeAlpha);
                    tickPaint.setAlpha(themeAlpha);
                    dialPaint.setAlpha(0);

                    drawClock(canvas, theme1Set, true, true);
                }

            } else {
                // Current theme finished sliding in
                handPaint.setAlpha(currentAlpha);
                shadowPaint.setAlpha(currentAlpha);
                facePaint.setAlpha(currentAlpha);
                tickPaint.setAlpha(currentAlpha);
                dialPaint.setAlpha(currentAlpha);

                if (drawGears) {
                    drawLandscapeBg(canvas, currentSet);
                }

                if (smoothHands && handAnimator.isSettled()) {
                    drawCachedClock(canvas, currentSet, true, true);                    
                } else {
                    drawClock(canvas, currentSet, true, true);
                }
            }
        }

        if (drawControls) {
            drawControls(canvas);
        }

        // Each of these keeps frames coming: moving hands, an unfinished slide-in, or a control
        // fade still running.
        if (handAnimator.step()) {
            invalidate();
        }
        
        if (currentLoaded && progress < maxProgress) {
            invalidate();
        }
        
        if (isAnimating()) {
            invalidate();
        }
    }

    public boolean isAnimating () {
        return animTime < animTarget;
    }
    
    /**
     * Fading in gives animTime / animTarget rising from 0 to 1, and fading out gives 1 minus that;
     * with animTarget 300 and animTime 150 both give 0.5.
     */
    private float getControlFade() {
        return animDirection > 0 ? (animTime / animTarget) * animDirection : 1 - (animTime / animTarget);
    }

    /**
     * Controls show at a third of the clock's opacity times the fade: currentAlpha 255 and full
     * fade give 85. The bar icon turns 180 * slideIn degrees about its own center.
     */
    protected void drawControls(Canvas canvas) {
        barDrawable.setCallback(drawableCallback);
        flipDrawable.setCallback(drawableCallback);
        
        controlAlpha = getControlFade();
        
        controlAlpha = (currentAlpha / 3) * controlAlpha;
        barDrawable.setAlpha((int) controlAlpha);        
        flipDrawable.setAlpha((int) controlAlpha);
        
        canvas.save();
        {
            canvas.translate(flipBounds.left + flipBounds.width() / 2, flipBounds.top + flipBounds.height() / 2);
            flipDrawable.draw(canvas);
        }
        canvas.restore();
        
        canvas.save();
        {
            canvas.translate(barBounds.left + barBounds.width() / 2, barBounds.top + barBounds.height() / 2);
            canvas.rotate(180 * slideIn);
            barDrawable.draw(canvas);
        }
        canvas.restore();
    }
    

    /**
     * Layers are drawn back to front, so the knob parts cover the hand roots and the top knob
     * covers the second hand.
     */
    protected void drawClock(Canvas canvas, ClockBitmaps set, boolean full, boolean drawTicks) {
        
        if (full) {
            drawFace(canvas, set);
        }
        if (drawTicks) {
            drawTicks(canvas, set);
        }

        drawAlarmHands(canvas, set);
        drawKnobBottom(canvas, set);
        drawHourHand(canvas, set);
        drawMinuteHand(canvas, set);
        drawKnobMiddle(canvas, set);
        drawKnobShadow(canvas, set);
        drawSecondHand(canvas, set);
        drawKnobTop(canvas, set);
    }
    
    /**
     * Draws around the cache bitmap's own center rather than the view's. The second hand and top
     * knob are left out, because drawCachedClock draws them live each frame.
     */
    protected void renderCache(ClockBitmaps set, boolean full, boolean drawTicks){ 
        // The cache matches faceBitmap's size, so faceBitmap must already be loaded. It is drawn
        // opaque; the view's alpha is applied once, through facePaint, when the cache is drawn.
        if (faceCache == null || faceCache.getWidth() != faceBitmap.getWidth()) {
            faceCache = Bitmap.createBitmap(faceBitmap.getWidth(), faceBitmap.getHeight(), Bitmap.Config.ARGB_8888);            
        }
        faceCache.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(faceCache);
        int centerX = Math.round(faceCache.getWidth() * .5f);
        int centerY = Math.round(faceCache.getHeight() * .5f);
        int savedAlpha = facePaint.getAlpha();
        facePaint.setAlpha(255);
        tickPaint.setAlpha(255);
        shadowPaint.setAlpha(255);
        if (full) drawFaceAt(canvas, set, centerX, centerY);
        if (drawTicks) drawTicksAt(canvas, set, centerX, centerY);
        
        drawAlarmHandsAt(canvas, set, centerX, centerY);
        drawKnobBottomAt(canvas, set, centerX, centerY);
        drawHourHandAt(canvas, set, centerX, centerY);
        drawMinuteHandAt(canvas, set, centerX, centerY);
        drawKnobMiddleAt(canvas, set, centerX, centerY);
        drawKnobShadowAt(canvas, set, centerX, centerY);
        facePaint.setAlpha(savedAlpha);
        tickPaint.setAlpha(savedAlpha);
        shadowPaint.setAlpha(savedAlpha);
    }
    
    /**
     * Centers the cache on the view and applies the view opacity through facePaint.
     */
    protected void drawFaceCache(Canvas canvas) {
        if (faceCache == null) return;
        
        canvas.save(); {            
            tempBitmap = faceCache; cacheLeft = centerX - Math.round(tempBitmap.getWidth() * .5f);
            cacheTop = centerY - Math.round(tempBitmap.getHeight() * .5f);
            canvas.translate(cacheLeft, cacheTop);        
            canvas.drawBitmap(tempBitmap, 0, 0, facePaint);
        }
        canvas.restore();
    }
    
    /**
     * Renders the cache only while it is stale, then draws the second hand and top knob over it.
     */
    protected void drawCachedClock(Canvas canvas, ClockBitmaps set, boolean full, boolean drawTicks) {
        if (handsDirty) {            
            renderCache(set, full, drawTicks);
            handsDirty = false;
        }        
        drawFaceCache(canvas);
        drawSecondHand(canvas, set);
        drawKnobTop(canvas, set);        
    }
    
    protected void drawLandscapeBg (Canvas canvas, ClockBitmaps set) {        
        drawLandscapeBgAt(canvas, set, centerX, centerY);
    }
        
    /**
     * Centers the background on the given point, so any part larger than the view is cropped
     * evenly on both sides.
     */
    protected void drawLandscapeBgAt (Canvas canvas, ClockBitmaps set, int centerX, int centerY) {
        
        if (landscapeBg != null) {
            canvas.save(); {            
            canvas.translate(centerX-landscapeBg.getWidth()/2, centerY-landscapeBg.getHeight()/2);
            canvas.drawBitmap(landscapeBg, 0, 0, dialPaint);
            }
            canvas.restore();
        }
    }
    
    /**
     * Reused by drawTicksAt for every tick, so drawing allocates no rectangles.
     */
    Rect srcRect = new Rect();
    Rect dstRect = new Rect();
        
    /**
     * Turns by wall-clock time at 0.275 degrees per millisecond, 275 degrees a second, so the spin
     * continues at the same speed whatever the frame rate.
     */
    protected void drawRing (Canvas canvas) {
        canvas.save();
        canvas.translate(centerX,centerY);
        canvas.rotate((float) (System.currentTimeMillis() * .275 % 360));
        ringDrawable.draw(canvas);
        canvas.restore();
    }
    
    protected void drawFace (Canvas canvas, ClockBitmaps set) {        
        drawFaceAt(canvas, set, centerX, centerY);
    }
    
    int cacheLeft = 0, cacheTop = 0;
    /**
     * Draws the face centered on the given point; cacheLeft and cacheTop hold its top-left corner.
     */
    protected void drawFaceAt (Canvas canvas, ClockBitmaps set, int centerX, int centerY) {
        
        if (faceBitmap != null) {

            canvas.save(); {            
                tempBitmap = faceBitmap; cacheLeft = centerX - Math.round(tempBitmap.getWidth() * .5f);
                cacheTop = centerY - Math.round(tempBitmap.getHeight() * .5f);
                canvas.translate(cacheLeft, cacheTop);        
                canvas.drawBitmap(tempBitmap, 0, 0, facePaint);
            }
            canvas.restore();
        }
    }

    protected void drawTicks (Canvas canvas, ClockBitmaps set) {
        drawTicksAt(canvas, set, centerX, centerY);
    }
    
    int tickWidth = 0, tickHeight = 0;    
    /**
     * Cell i of the sheet is placed at (i + 1) * 30 degrees clockwise from 12, so the first cell
     * sits at 1 o'clock and the last at 360 % 360 = 0, 12 o'clock. Each cell's center lies 0.4675
     * of the diameter from the center, using sin for x and minus cos for y because screen y grows
     * downward. Example: diameter 400 and i = 2 give 90 degrees, a center 187 px to the right at
     * the center's height.
     */
    protected void drawTicksAt (Canvas canvas, ClockBitmaps set, int centerX, int centerY) {
                    
        if (set.hoursSheet != null) {            
            tickWidth = set.hoursSheet.getWidth() / 12;            
            tickHeight = set.hoursSheet.getHeight();
            
            for (int i = 0; i < 12; i++) {

                angle = (i + 1) * 360 / 12f % 360f;
                
                srcRect.left = tickWidth * i;
                srcRect.right = srcRect.left + tickWidth;
                srcRect.top = 0;
                srcRect.bottom = tickHeight;

                dstRect.left = Math.round(centerX + diameter * .4675f * (float) Math.sin(angle * (Math.PI / 180))) - (tickWidth / 2);
                dstRect.right = dstRect.left + tickWidth;
                dstRect.top = Math.round(centerY - diameter * .4675f * (float) Math.cos(angle * (Math.PI / 180))) - (tickHeight / 2);
                dstRect.bottom = dstRect.top + tickHeight;

                canvas.drawBitmap(set.hoursSheet, srcRect, dstRect, tickPaint);
            }
        }
    }

    protected void drawAlarmHands (Canvas canvas, ClockBitmaps set) {
        drawAlarmHandsAt(canvas, set, centerX, centerY);
    }    
    /**
     * The alarm bitmap is drawn from the pivot along +x, so rotating by angle - 90 makes angle 0
     * point at 12. The knob sits 0.405 of the diameter out along that line, 162 px for diameter
     * 400, and is turned back by the same angle so it stays upright whatever the hand's position.
     */
    protected void drawAlarmHandsAt (Canvas canvas, ClockBitmaps set, int centerX, int centerY) {
        
        if (set.alarmHand != null && set.alarmKnob != null) {

            if (handAnimator.hourPos >= 0) {

                angle = handAnimator.getAnimatedHourAngle();

                canvas.save(); {
                    tempBitmap = set.alarmHand;                
                    canvas.translate(centerX, centerY);
                    canvas.rotate(angle - 90);
                    canvas.translate(0, -tempBitmap.getHeight() * .275f);                    
                    canvas.drawBitmap(tempBitmap, 0, 0, shadowPaint);
                }
                canvas.restore();

                canvas.save(); {                
                    tempBitmap = set.alarmKnob;
                    canvas.translate(centerX, centerY);
                    canvas.rotate(angle - 90);
                    canvas.translate(diameter * .405f, 0);
                    canvas.rotate(-(angle - 90));
                    canvas.drawBitmap(tempBitmap, -tempBitmap.getWidth() / 2, -tempBitmap.getHeight() * .45f, shadowPaint);
                }
                canvas.restore();
                
            }
        }        
    }

    protected void drawKnobBottom (Canvas canvas, ClockBitmaps set) {
        drawKnobBottomAt(canvas, set, centerX, centerY);
    }
    /**
     * Centered on the pivot without rotation.
     */
    protected void drawKnobBottomAt (Canvas canvas, ClockBitmaps set, int centerX, int centerY) {
        
        if (set.knobBottom != null) {

            canvas.save(); {
                tempBitmap = set.knobBottom;                
                canvas.translate(centerX, centerY);
                canvas.drawBitmap(tempBitmap, -tempBitmap.getWidth() / 2, -tempBitmap.getHeight() / 2, shadowPaint);
            }        
            canvas.restore();
        }
    }

    protected void drawHourHand (Canvas canvas, ClockBitmaps set) {
        drawHourHandAt(canvas, set, centerX, centerY);
    }
    /**
     * The hand's bottom center is placed on the pivot so it points at 12 before the canvas turns
     * clockwise by the hour angle.
     */
    protected void drawHourHandAt (Canvas canvas, ClockBitmaps set, int centerX, int centerY) {
        
        if (set.hourHand != null) {   

            canvas.save(); {
                angle = handAnimator.getHourAngle();
                tempBitmap = set.hourHand;                
                canvas.translate(centerX, centerY);
                canvas.rotate(angle);
                canvas.drawBitmap(tempBitmap, -tempBitmap.getWidth() / 2, -tempBitmap.getHeight(), shadowPaint);
            }
            canvas.restore();
        }
    }

    protected void drawMinuteHand (Canvas canvas, ClockBitmaps set) {
        drawMinuteHandAt(canvas, set, centerX, centerY);
    }
    /**
     * Placed like the hour hand, using the eased minute angle.
     */
    protected void drawMinuteHandAt (Canvas canvas, ClockBitmaps set, int centerX, int centerY) {
        
        if (set.minuteHand != null) {

            canvas.save(); {
                angle = handAnimator.getMinuteAngle();
                tempBitmap = set.minuteHand;                
                canvas.translate(centerX, centerY);
                canvas.rotate(angle);                    
                canvas.drawBitmap(tempBitmap, -tempBitmap.getWidth() / 2, -tempBitmap.getHeight(), shadowPaint);
            }        
            canvas.restore();
        }
    }

    protected void drawKnobMiddle (Canvas canvas, ClockBitmaps set) {
      drawKnobMiddleAt(canvas, set, centerX, centerY);
    }
    protected void drawKnobMiddleAt (Canvas canvas, ClockBitmaps set, int centerX, int centerY) {
      
        if (set.knobMid != null) {
            canvas.save(); {                
                tempBitmap = set.knobMid;                
                canvas.translate(centerX, centerY);
                canvas.drawBitmap(tempBitmap, -tempBitmap.getWidth() / 2, -tempBitmap.getHeight() / 2, shadowPaint);
            }        
            canvas.restore();
        }
    }

    protected void drawKnobShadow (Canvas canvas, ClockBitmaps set) {
        drawKnobShadowAt(canvas, set, centerX, centerY);
    }
    /**
     * Unrotated, placed with 0.545 of its height above the pivot.
     */
    protected void drawKnobShadowAt (Canvas canvas, ClockBitmaps set, int centerX, int centerY) {
      
        if (set.knobTopShadow != null) {
            canvas.save(); {                
                tempBitmap = set.knobTopShadow;                
                canvas.translate(centerX, centerY);
                canvas.drawBitmap(tempBitmap, -tempBitmap.getWidth() / 2, -tempBitmap.getHeight() * .545f, shadowPaint);
            }        
            canvas.restore();
        }
    }

    protected void drawSecondHand (Canvas canvas, ClockBitmaps set) {
        drawSecondHandAt(canvas, set, centerX, centerY);
    }
    /**
     * The pivot sits 0.69 of the way down the bitmap, so the last 31 percent of it extends past
     * the center as a tail.
     */
    protected void drawSecondHandAt (Canvas canvas, ClockBitmaps set, int centerX, int centerY) {
      
        if (set.secondHand != null) {
            canvas.save(); {
                angle = handAnimator.getSecondAngle();
                tempBitmap = set.secondHand;                
                canvas.translate(centerX, centerY);
                canvas.rotate(angle);
                canvas.drawBitmap(tempBitmap, -tempBitmap.getWidth() / 2, -tempBitmap.getHeight() * .69f, shadowPaint);
            }        
            canvas.restore();
        }
    }

    protected void drawKnobTop (Canvas canvas, ClockBitmaps set) {
        drawKnobTopAt(canvas, set, centerX, centerY);
    }
    
    /**
     * Unrotated, placed with 0.535 of its height above the pivot, above every other layer.
     */
    protected void drawKnobTopAt (Canvas canvas, ClockBitmaps set, int centerX, int centerY) {
      
        if (set.knobTop != null) {
            canvas.save(); {                
                tempBitmap = set.knobTop;                
                canvas.translate(centerX, centerY);
                canvas.drawBitmap(tempBitmap, -tempBitmap.getWidth() / 2, -tempBitmap.getHeight() * .535f, shadowPaint);
            }        
            canvas.restore();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view detached and attached again at the same size gets no onSizeChanged, so the
        // bitmaps released at detach are loaded again here.
        if (getWidth() > 0 && getHeight() > 0) {
            loadBitmaps();
        }
    }

    /**
     * Cancels any load still running and recycles the per-theme parts; the shared face and
     * landscape bitmaps are kept.
     */
    @Override
    public void onDetachedFromWindow() {
        for (ClockLoadTask task : loadTasks) {            
            if (task != null) {
                task.cancel(true);
            }
            // Release cached bitmaps
            recycleBitmaps();
        }
    }

    protected void recycleBitmaps () {
        for (ClockBitmaps set : bitmapSets) {
            if (set != null) {
                set.recycle();
            }
        }
    }

    /**
     * Decodes one theme's parts in the background into the shared bitmapSets entry, reports
     * progress once the per-set parts are ready so drawing can start before the landscape
     * background is decoded, and invalidates again when done. Each loader catches OutOfMemoryError
     * on its own, so one failure leaves the other parts loaded, while isLoaded keeps a set with a
     * missing part from being drawn.
     */
    class ClockLoadTask extends AsyncTask<Integer, ClockBitmaps, ClockBitmaps> {

        @Override
        protected ClockBitmaps doInBackground (Integer[] params) {

            return buildBitmaps(params);
        }

        @Override
        protected void onPostExecute (ClockBitmaps result) {

            onBitmapsBuilt(result);
        }

        @Override
        protected void onProgressUpdate (ClockBitmaps[] values) {

            invalidateView(values);

        }

        protected ClockBitmaps buildBitmaps (Integer... params) {

            // The set object is created on the first load of a theme and reused by every later
            // load.
            final int themeNum = params[0];
            if (bitmapSets[themeNum] == null) {
                bitmapSets[themeNum] = new ClockBitmaps(themeNum);
            }

            final ClockBitmaps set = bitmapSets[themeNum];

            try {
                loadFace(set);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            try {
                loadHours(set);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            try {
                loadHands(set);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            try {
                loadKnobs(set);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            try {
                loadAlarmHands(set);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            publishProgress(set);

            try {
                loadLandscapeBg(set);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            return set;
        }

        /**
         * Runs on the UI thread through onProgressUpdate, so invalidate may be called here
         * directly.
         */
        protected void invalidateView (ClockBitmaps... values) {
            try {
                needsReload = false;
                invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected void onBitmapsBuilt (ClockBitmaps set) {
            try {
                needsReload = false;
                invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    

    /**
     * delay is in milliseconds; the hands restart from 12 and wait that long before moving.
     */
    public void setHandDelay (float delay) {
        handAnimator.setDelay(delay);        
        invalidate();
    }

    public void setTime (int hour, int minute, int second, boolean animate) {
        if (handAnimator.setTarget(hour, minute, second, animate)) {            
            // Marks the cache stale only when an hour or minute hand has somewhere to move; a
            // change in seconds alone keeps it, since the second hand is drawn live.
            handsDirty = (handsDirty || (!handAnimator.isSettled()));
            invalidate();
        }
    }

    public void setHourMinute (int hour, int minute) {
        setHourMinuteAnimated(hour, minute, false);
    }    
    
    /**
     * Sets the alarm hand's target and always marks the cache stale, because the alarm hand is
     * part of faceCache.
     */
    public void setHourMinuteAnimated (int hour, int minute, boolean animate) {
        handAnimator.setHourMinute(hour, minute, animate);
        handsDirty = true;
        invalidate();
    }
}
