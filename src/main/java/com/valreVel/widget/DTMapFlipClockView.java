/*
 * Draws a flip clock with two cards, one for the hour and one for the minute; each card is split
 * into a top and a bottom half bitmap and turned with Camera rotations when its value changes. A
 * RenderTask decodes the nine-patch backgrounds and the separator bitmap into the DigitSet at
 * digitSets[themeIndex] off the UI thread, then asks for a redraw. Each FlipHalf pre-renders its
 * number into its two bitmaps. On every onDraw, FlipController first steps the hour and minute one
 * value at a time toward targetHour and targetMinute. While any flip runs the view draws directly;
 * otherwise it blits a cached full-view bitmap.
 */
package com.valreVel.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.valreVel.alarmClock.R;
import com.valreVel.font.FontFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * digitSets and renderTasks each have one slot and are indexed by themeIndex, so 0 is the only
 * index the arrays can hold. The layout fields are recomputed in onSizeChanged and read by every
 * draw method.
 */
public class DTMapFlipClockView extends View {
    /**
     * This paint is static and shared by every instance and every
     * flap, so drawFlip restores the shader and color filter it changes.
     */
    static Paint digitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    static Paint overlayPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Used both to blit cacheBitmap with an alpha and by ShadowLines to draw lines, so each user
     * sets the color and alpha it needs before drawing.
     */
    static Paint blendPaint = new Paint(0);
    /**
     * Set to ARGB_8888 in the static block and passed to every resource decode in the loaders.
     */
    static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    /**
     * Full-view snapshot drawn by drawCache while nothing flips; ensureCacheBitmap reallocates it
     * when the view size changes.
     */
    protected Bitmap cacheBitmap;
    /**
     * Scratch values rewritten on each call to drawFlip or drawHalfDigit; halfWidth and
     * bitmapHeight place the origin on the seam between card halves.
     */
    float flipProgress;
    int halfWidth;
    int bitmapHeight;
    /**
     * Copies of digitPaint state taken at the start of drawFlip and put back before it returns.
     */
    ColorFilter savedColorFilter;
    Shader savedShader;
    int savedAlpha;
    /**
     * shadeFactor runs from 0 to 1 over half a flip and is mapped to a grey level shadeColor for a
     * LightingColorFilter.
     */
    float shadeFactor;
    int shadeColor;
    Shader textShader;
    /**
     * Content box inside the padding, set in onSizeChanged; contentRight and contentBottom are
     * absolute edges, not sizes.
     */
    int paddingLeft = 0;
    int paddingTop = 0;
    int contentRight = 0;
    int contentBottom = 0;
    int centerX = 0;
    int centerY = 0;
    int viewWidth = 0;
    int viewHeight = 0;
    int radius = 0;
    int digitSize = 0;
    int separatorWidth = 0;
    double lastUpdateTime = 0.0D;
    int themeIndex = -1;
    int previousTheme = -1;
    /**
     * Final draw alpha is baseAlpha * alpha / 255; with baseAlpha 255 and alpha 128 the view draws
     * at 128.
     */
    int alpha = 255;
    int fadeAlpha = 255;
    int baseAlpha = 255;
    boolean initialized = false;
    float flipDuration = 333.0F;
    float animationTime = flipDuration;
    protected boolean suspended = false;
    /**
     * True when cacheBitmap no longer matches the current digits or drawables; drawCache repaints
     * it and clears the flag.
     */
    protected boolean needsRedraw = true;
    /**
     * Read when a FlipHalf renders, so a change shows only on cards rendered afterwards.
     */
    protected boolean twentyFourHour = false;
    protected boolean visible = true;
    DigitSet[] digitSets = new DigitSet[1];
    RenderTask[] renderTasks = new RenderTask[1];
    double lastTime = 0.0D;
    /**
     * Retargeted to cacheBitmap before each repaint of the cache.
     */
    Canvas offscreenCanvas = new Canvas();

    Interpolator bounceInterpolator = new BounceInterpolator();
    Interpolator linearInterpolator = new LinearInterpolator();
    Camera camera = new Camera();
    Matrix cameraMatrix = new Matrix();
    /**
     * Unit-height vertical grey gradient, darkest (192) at 0.5; drawLabel scales it to the
     * measured text height.
     */
    LinearGradient gradient = new LinearGradient(0.0F, 0.0F, 0.0F, 1.0F, new int[]{Color.argb(255, 228, 228, 228),
            Color.argb(255, 218, 218, 218), Color.argb(255, 192, 192, 192), Color.argb(255, 218, 218, 218),
            Color.argb(255, 228, 228, 228)}, new float[]{0.0F, 0.4F, 0.5F, 0.6F, 1.0F}, Shader.TileMode.CLAMP);

    Matrix gradientMatrix = new Matrix();
    Rect textBounds = new Rect();
    int dotsY = 0;
    FlipController flipState = new FlipController();
    Typeface typeface;
    /**
     * Camera.setLocation, looked up by reflection in the constructor, and the (0, 0, -25) location
     * passed to it on each call.
     */
    Method setLocationMethod;
    Object[] setLocationArgs;

    static {
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }

    public DTMapFlipClockView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        lastUpdateTime = System.currentTimeMillis();

        themeIndex = 0;
        getResources();

        try {
            // An OutOfMemoryError here leaves typeface null; Paint.setTypeface(null) in drawLabel
            // then falls back to the default typeface.
            typeface = FontFactory.getTypeface(context, "Klavika-Medium");
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        try {
            // If the lookup fails, setLocationMethod stays null and setLocationReflected does
            // nothing, leaving the camera at its default location.
            setLocationMethod = Camera.class.getMethod("setLocation", Float.TYPE, Float.TYPE, Float.TYPE);
            // Method.invoke unboxes these Integer values and widens them to the float parameters.
            setLocationArgs = new Object[]{Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(-25)};
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }


    /**
     * Besides scaling the final alpha, this value decides in drawFlip whether the old bottom half
     * is still drawn after the midpoint (only at 204 or more).
     */
    public void setAlphaInt(int alpha) {
        this.alpha = alpha;
        invalidate();
    }

    /**
     * Allocates only when no bitmap exists or the size differs, but always marks the cache stale
     * because its content depends on layout; at zero width or height nothing changes.
     */
    private void ensureCacheBitmap() {
        if (getWidth() > 0 && getHeight() > 0) {
            if (cacheBitmap == null || getWidth() != cacheBitmap.getWidth() || getHeight() != cacheBitmap.getHeight()) {
                cacheBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            }
            needsRedraw = true;
        }
    }

    public DTMapFlipClockView(Context context) {
        this(context, null, 0);
    }

    public DTMapFlipClockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewWidth = w;
        viewHeight = h;

        paddingLeft = getPaddingLeft();
        contentRight = w - getPaddingRight();
        paddingTop = getPaddingTop();
        contentBottom = h - getPaddingBottom();


        digitSize = Math.min(contentRight - paddingLeft, contentBottom - paddingTop);
        radius = digitSize / 2;
        centerX = paddingLeft + (contentRight - paddingLeft) / 2;
        centerY = paddingTop + (contentBottom - paddingTop) / 2;

        // Width of the gap between the two cards; loadDigitBackground splits the remaining content
        // width between them.
        separatorWidth = getContext().getResources().getDimensionPixelSize(R.dimen.lw_flipclock_miscreant_width);

        // On a real size change the drawables are released so the loaders see them as missing and
        // decode them again with bounds for the new size.
        if (w != oldw || h != oldh) {
            needsRedraw = true;
            ensureCacheBitmap();

            for (DigitSet digitSet : digitSets) {
                if (digitSet != null) {
                    digitSet.release();
                }
            }
        }

        // Runs on every size callback, so the drawables are loaded once the first real size is
        // known.
        startRender();
    }

    /**
     * A new index is recorded with the old one kept in previousTheme; loading and redrawing wait
     * until the view has a size.
     */
    public void setTheme(int index) {
        if (index != themeIndex) {
            lastUpdateTime = System.currentTimeMillis();
            previousTheme = themeIndex;
            themeIndex = index;
            animationTime = 0.0F;
            needsRedraw = true;
        }

        if (getWidth() > 0 && getHeight() > 0) {
            startRender();
            invalidate();
        }
    }

    /**
     * An AsyncTask instance can execute only once, so any earlier task for this index is cancelled
     * and a new one is created each time.
     */
    private void startRender() {
        if (renderTasks[themeIndex] == null) {
            renderTasks[themeIndex] = new RenderTask();
        } else {
            renderTasks[themeIndex].cancel(true);
            renderTasks[themeIndex] = new RenderTask();
        }
        renderTasks[themeIndex].execute(themeIndex);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view detached and attached again at the same size gets no onSizeChanged, so the
        // drawables released at detach are loaded again here.
        if (getWidth() > 0 && getHeight() > 0) {
            startRender();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Cancels pending loads and drops the drawables; onAttachedToWindow loads them again.
        super.onDetachedFromWindow();
        for (RenderTask renderTask : renderTasks) {
            if (renderTask != null) {
                renderTask.cancel(true);
            }
            releaseDigits();
        }
    }

    private boolean isMissing(NinePatchDrawable drawable) {
        return drawable == null;
    }

    /**
     * Unlike isMissing, this also treats a drawable without a bitmap as missing.
     */
    private boolean isMissingBitmap(BitmapDrawable drawable) {
        return (drawable == null) || (drawable.getBitmap() == null);
    }

    protected void releaseDigits() {
        for (DigitSet digitSet : digitSets) {
            if (digitSet != null) {
                digitSet.release();
            }
        }
    }

    /**
     * Runs on the RenderTask thread and only when fullBackground is null; every index reaches the
     * single default branch, so all themes use the same resource.
     */
    private void loadBackground(DigitSet digitSet) {
        if (isMissing(digitSet.fullBackground)) {
            switch (digitSet.index) {
                default: {
                    Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.map_flipclock_bg, decodeOptions);
                    // getNinePatchChunk returns the stretch data compiled into the nine-patch
                    // resource, which NinePatch needs to scale the image.
                    NinePatch patch = new NinePatch(bg, bg.getNinePatchChunk(), null);
                    digitSet.fullBackground = new NinePatchDrawable(getResources(), patch);
                    digitSet.fullBackground.setBounds(0, 0, viewWidth, viewHeight);
                }
            }
        }
    }

    /**
     * Card size example: content width 380 and separatorWidth 20 give width (380 - 20) / 2 = 180,
     * so bounds are 181 wide and as tall as the content (180).
     */
    private void loadDigitBackground(DigitSet digitSet) {
        if (isMissing(digitSet.digitBackground)) {
            switch (digitSet.index) {
                default: {
                    Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.map_flipclock_digit_bg, decodeOptions);
                    NinePatch patch = new NinePatch(bg, bg.getNinePatchChunk(), null);
                    NinePatchDrawable digitBackground = new NinePatchDrawable(getResources(), patch);
                    int width = (contentRight - paddingLeft - separatorWidth) / 2;
                    int height = contentBottom - paddingTop;
                    digitBackground.setBounds(0, 0, width + 1, height);
                    // Each flap gets the new drawable; updateDrawable reallocates its bitmaps only
                    // if the size changed and always re-renders the text.
                    for (int i = 0; i < digitSet.flaps.length; i++) {
                        for (int j = 0; j < digitSet.flaps[i].length; j++) {
                            digitSet.flaps[i][j].updateDrawable(digitBackground);
                        }
                    }
                    // Set only now: the UI thread skips the digits while it is null, so it never
                    // draws a flap whose bitmaps are being recycled above.
                    digitSet.digitBackground = digitBackground;
                }
            }
        }
    }


    /**
     * The separator keeps its decoded height and is stretched or squeezed to separatorWidth.
     */
    private void loadSeparator(DigitSet digitSet) {
        if (isMissingBitmap(digitSet.separatorDrawable)) {
            switch (digitSet.index) {
                default: {
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_flipclock_miscreant, decodeOptions);
                    digitSet.separatorDrawable = new BitmapDrawable(bitmap);
                    digitSet.separatorDrawable.setBounds(0, 0, separatorWidth, bitmap.getHeight());
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        flipState.update();

        if (hasPendingFlip()) {
            drawTheme(canvas, previousTheme, 224);
            drawTheme(canvas, themeIndex, 32);
        } else if (flipState.isFlipping()) {
            // Marks the cache stale during a flip so the first frame after the animation repaints
            // it with the final digits.
            needsRedraw = true;
            drawTheme(canvas, themeIndex, baseAlpha * alpha / 255);
        } else {
            drawCache(canvas, themeIndex, baseAlpha * alpha / 255);
        }

        if (flipState.isFlipping()) {
            // Each frame of a running flip schedules the next one.
            invalidate();
        }
    }

    // Cross-fading between themes is disabled.
    private boolean hasPendingFlip() {
        return false;
    }

    /**
     * The cache is always painted at full opacity and alpha is applied only when blitting, so
     * alpha changes need no repaint.
     */
    private void drawCache(Canvas canvas, int themeIndex, int theAlpha) {
        if (needsRedraw) {
            // Clears last frame's pixels, since drawTheme paints over the bitmap rather than
            // replacing it.
            cacheBitmap.eraseColor(Color.TRANSPARENT);
            offscreenCanvas.setBitmap(cacheBitmap);
            drawTheme(offscreenCanvas, themeIndex, 255);
            needsRedraw = false;
        }


        blendPaint.setAlpha(theAlpha);
        canvas.drawBitmap(cacheBitmap, 0.0F, 0.0F, blendPaint);
    }

    /**
     * Draw order: full background, both cards, the shadow lines across the middle, then separators
     * on top; index -1 or a set not yet created draws nothing.
     */
    private void drawTheme(Canvas canvas, int index, int alpha) {
        if ((index == -1) || (digitSets[index] == null)) {
            return;
        }

        drawNinePatch(canvas, (digitSets[index].fullBackground), alpha);
        drawLeftDigit(canvas, digitSets[index], alpha);
        drawRightDigit(canvas, digitSets[index], alpha);
        drawShadow(canvas, digitSets[index], alpha);
        drawDots(canvas, digitSets[index], alpha);
    }

    private void drawNinePatch(Canvas canvas, NinePatchDrawable drawable, int alpha) {
        if (drawable != null) {
            drawable.setAlpha(alpha);
            drawable.draw(canvas);
        }
    }

    /**
     * A null digitBackground means loadDigitBackground has not finished for this set, so the card
     * is skipped; the card is drawn from the content's top-left corner.
     */
    private void drawLeftDigit(Canvas canvas, DigitSet digitSet, int alpha) {
        if (digitSet.digitBackground == null) {
            Log.i(null, " XXX - left digit background was null");
            return;
        }

        canvas.save();
        canvas.translate(paddingLeft, paddingTop);

        // flaps[0] holds the current card in slot 0 and the next card in slot 1.
        if (flipState.isHourFlipping()) {
            flipProgress = flipState.getHourProgress();
            drawFlip(canvas, digitSet.flaps[0], alpha, flipProgress);
        } else {
            drawHalfDigit(canvas, digitSet.flaps[0][0], alpha);
        }

        canvas.restore();
    }

    private void drawRightDigit(Canvas canvas, DigitSet digitSet, int alpha) {
        if (digitSet.digitBackground == null) {
            Log.i(null, " XXX - right digit background was null");
            return;
        }

        canvas.save();
        // Aligns the minute card's right edge with the content's right edge, using the card width
        // from the digit background bounds.
        canvas.translate(contentRight - digitSet.digitBackground.getBounds().width(), paddingTop);
        if (flipState.isMinuteFlipping()) {
            flipProgress = flipState.getMinuteProgress();
            drawFlip(canvas, digitSet.flaps[1], alpha, flipProgress);
        } else {
            drawHalfDigit(canvas, digitSet.flaps[1][0], alpha);
        }

        canvas.restore();
    }

    /**
     * Missing bitmaps are created lazily from the current set's digit background; the origin is
     * moved to the seam so the top half sits above y=0 and the bottom half below it.
     */
    private void drawHalfDigit(Canvas canvas, FlipHalf half, int alpha) {
        if ((half.topHalf == null) || (half.bottomHalf == null)) {
            half.updateDrawable(digitSets[themeIndex].digitBackground);
        }

        digitPaint.setAlpha(alpha);
        canvas.save();
        halfWidth = (half.topHalf.getWidth() / 2);
        bitmapHeight = half.topHalf.getHeight();
        canvas.translate(halfWidth, bitmapHeight);

        // Draw Top Half Bitmap
        canvas.drawBitmap(half.topHalf, -halfWidth, -bitmapHeight, digitPaint);
        // Draw Bottom Half Bitmap
        canvas.drawBitmap(half.bottomHalf, -halfWidth, 0, digitPaint);
        canvas.restore();
    }

    /**
     * Any reflection failure is only printed, and the camera keeps whatever location it had.
     */
    private void setLocationReflected(Camera camera) {
        if (setLocationMethod != null) {
            try {
                setLocationMethod.invoke(camera, setLocationArgs);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * progress runs 0 to 1 with the origin on the seam, so rotateX pivots on the hinge. Layers in
     * order: new top half, fading in before 0.5; old top half turning 0 to -90 degrees and
     * darkening before 0.5; old bottom half, darkening after 0.5; new bottom half turning 90 to 0
     * degrees after 0.5. At progress 0.25 the new top half is drawn at savedAlpha * 128 / 255 and
     * the old top half at -45 degrees with shadeColor round(112 + 143 * 0.5) = 184.
     */
    private void drawFlip(Canvas canvas, FlipHalf[] flaps, int alpha, float progress) {
        if ((flaps[0].topHalf == null) || (flaps[0].bottomHalf == null)) {
            NinePatchDrawable digitBackground = digitSets[themeIndex].digitBackground;
            flaps[0].updateDrawable(digitBackground);
        }

        if ((flaps[1].topHalf == null) || (flaps[1].bottomHalf == null)) {
            NinePatchDrawable digitBackground = digitSets[themeIndex].digitBackground;
            flaps[1].updateDrawable(digitBackground);
        }

        digitPaint.setAlpha(alpha);
        // digitPaint is static and shared, so its state is saved here and restored after the
        // layers are drawn.
        savedShader = digitPaint.getShader();
        savedAlpha = digitPaint.getAlpha();
        savedColorFilter = digitPaint.getColorFilter();


        canvas.save();
        halfWidth = (flaps[0].topHalf.getWidth() / 2);
        bitmapHeight = flaps[0].topHalf.getHeight();
        canvas.translate(halfWidth, bitmapHeight);
        // Draw Static New Top Half Bitmap
        canvas.save();
        camera.save();
        cameraMatrix.reset();

        // Math.round(progress / 0.5 * 255) scales the stored alpha; at exactly 0.5 and above the
        // new top half is drawn at full savedAlpha.
        if (progress < 0.5F) {
            digitPaint.setAlpha(savedAlpha * Math.round(progress / 0.5F * 255.0F) / 255);
        }

        setLocationReflected(camera);
        camera.getMatrix(cameraMatrix);
        canvas.concat(cameraMatrix);
        canvas.drawBitmap(flaps[1].topHalf, -halfWidth, -bitmapHeight, digitPaint);
        digitPaint.setAlpha(savedAlpha);
        camera.restore();
        canvas.restore();

        // Draw Flipping Old Top Half Bitmap
        if (progress < 0.5F) {
            canvas.save();
            camera.save();
            cameraMatrix.reset();
            shadeFactor = (1.0F - progress / 0.5F);
            shadeColor = Math.round(112.0F + 143.0F * shadeFactor);
            // LightingColorFilter multiplies each RGB channel by shadeColor / 255 and adds black,
            // so 255 leaves colors unchanged and 112 cuts them to about 44%.
            LightingColorFilter lightingFilter = new LightingColorFilter(Color.argb(255, shadeColor, shadeColor, shadeColor), Color.BLACK);
            digitPaint.setColorFilter(lightingFilter);
            setLocationReflected(camera);
            camera.rotateX(-90.0F * progress / 0.5F);
            camera.getMatrix(cameraMatrix);
            canvas.concat(cameraMatrix);
            canvas.drawBitmap(flaps[0].topHalf, -halfWidth, -bitmapHeight, digitPaint);
            digitPaint.setColorFilter(savedColorFilter);
            camera.restore();
            canvas.restore();
        }

        // Draw Old Bottom Half Bitmap, darkened after the midpoint
        if ((this.alpha >= 204) || (progress < 0.5F)) {
            canvas.save();
            camera.save();
            cameraMatrix.reset();

            // Example: progress 0.75 gives shadeFactor 0.5 and shadeColor round(255 - 55.5) = 200;
            // at exactly 0.5 no filter is set.
            if (progress > 0.5F) {
                shadeFactor = 2.0F * (progress - 0.5F);
                shadeColor = Math.round(255.0F - 111.0F * shadeFactor);
                LightingColorFilter lightingFilter = new LightingColorFilter(Color.argb(255, shadeColor, shadeColor, shadeColor), Color.BLACK);
                digitPaint.setColorFilter(lightingFilter);
            }

            setLocationReflected(camera);
            camera.getMatrix(cameraMatrix);
            canvas.concat(cameraMatrix);
            canvas.drawBitmap(flaps[0].bottomHalf, -halfWidth, 0.0F, digitPaint);
            digitPaint.setColorFilter(savedColorFilter);
            camera.restore();
            canvas.restore();
        }

        // Flip New Bottom Half
        if (progress > 0.5F) {
            canvas.save();
            camera.save();
            cameraMatrix.reset();
            setLocationReflected(camera);
            // Angle is 90 * (2 - 2 * progress): 90 degrees (edge-on) just past 0.5, 45 at 0.75,
            // and 0 (flat) at 1.
            camera.rotateX(90.0F * (1.0F + (1.0F - 2.0F * progress)));
            camera.getMatrix(cameraMatrix);
            canvas.concat(cameraMatrix);
            canvas.drawBitmap(flaps[1].bottomHalf, -halfWidth, 0.0F, digitPaint);
            camera.restore();
            canvas.restore();
        }

        // Alpha and color filter were already put back per layer; only the shader is left to
        // restore.
        digitPaint.setShader(savedShader);
        canvas.restore();
    }

    // Called to draw text on top of background. Labels are rendered on the render task's thread
    // too, so the call is synchronized and uses its own paint, not the shared digitPaint that the
    // UI thread draws with.
    private synchronized void drawLabel(Canvas canvas, NinePatchDrawable label, String text, int alpha) {
        Paint digitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        drawBackground(canvas, label, alpha);
        digitPaint.setTypeface(typeface);
        digitPaint.setTextAlign(Paint.Align.CENTER);
        // Text height follows the card width: a 181-wide card gives a text size of about 126.7.
        digitPaint.setTextSize(label.getBounds().width() * 0.7F);
        digitPaint.setAlpha(alpha);
        digitPaint.setColor(Color.argb(255, 212, 212, 212));
        // Centers the origin on the label, then moves the baseline down by half the measured text
        // height so the glyphs sit around the middle.
        canvas.translate(label.getBounds().width() / 2, label.getBounds().height() / 2);

        digitPaint.getTextBounds(text, 0, text.length(), textBounds);
        canvas.translate(0.0F, textBounds.height() * 0.5F);
        gradientMatrix.reset();
        // The negative y scale maps the gradient's 0..1 range onto the baseline up to the top of
        // the text, so with a text height of 100 it spans y=0 to y=-100.
        gradientMatrix.setScale(1.0F, -textBounds.height());
        textShader = digitPaint.getShader();
        gradient.setLocalMatrix(gradientMatrix);
        digitPaint.setShader(gradient);
        drawText(canvas, digitPaint, text);
        digitPaint.setShader(textShader);
        gradientMatrix.reset();
    }

    private void drawBackground(Canvas canvas, NinePatchDrawable background, int alpha) {
        if (background != null) {
            background.setAlpha(alpha);
            background.draw(canvas);
        }
    }

    private void drawText(Canvas canvas, Paint paint, String text) {
        canvas.drawText(text, 0.0F, 0.0F, paint);
    }

    /**
     * Draws the four shadow lines starting 2 pixels above the content's vertical middle; with
     * paddingTop 10 and contentBottom 190 they land on rows 98 to 101.
     */
    private void drawShadow(Canvas canvas, DigitSet digitSet, int alpha) {
        if (digitSet.shadow != null) {
            canvas.save();
            canvas.translate(paddingLeft, (paddingTop + contentBottom) / 2 - 2);
            digitSet.shadow.drawLines(canvas, contentRight - paddingLeft, alpha);
            canvas.restore();
        }
    }

    /**
     * Separators are vertically centered: with paddingTop 10, content height 180 and a separator
     * 20 high, dotsY = 10 + 90 - 10 = 90.
     */
    private void drawDots(Canvas canvas, DigitSet digitSet, int alpha) {
        if (digitSet.separatorDrawable != null) {
            dotsY = paddingTop + Math.round(0.5F * (contentBottom - paddingTop)) - digitSet.separatorDrawable.getBounds().height() / 2;
            canvas.save();
            // Three copies: one ending just inside the left content edge, one in the gap between
            // the cards, and one starting just inside the right edge.
            canvas.translate(paddingLeft - separatorWidth + 1, dotsY);
            drawSeparator(canvas, digitSet.separatorDrawable, alpha);
            canvas.restore();
            canvas.save();
            // With contentRight 390, paddingLeft 10 and separatorWidth 20 this is (390 + 10 - 20)
            // / 2 = 190, filling the gap 190 to 210 around centerX 200.
            canvas.translate((contentRight + paddingLeft - separatorWidth) / 2, dotsY);
            drawSeparator(canvas, digitSet.separatorDrawable, alpha);
            canvas.restore();
            canvas.save();
            canvas.translate(contentRight - 1, dotsY);
            drawSeparator(canvas, digitSet.separatorDrawable, alpha);
            canvas.restore();
        }
    }

    private void drawSeparator(Canvas canvas, BitmapDrawable bitmap, int alpha) {
        bitmap.setAlpha(alpha);
        bitmap.draw(canvas);
    }

    /**
     * Acts only on the current theme's set and does nothing before the RenderTask has created it.
     */
    private void setLeftDigit(int current, int next) {
        DigitSet digitSet = digitSets[themeIndex];
        if (digitSet != null) {
            setFlipValues(digitSet.flaps[0], current, next);
        }
    }

    private void setRightDigit(int current, int next) {
        DigitSet digitSet = digitSets[themeIndex];
        if (digitSet != null) {
            setFlipValues(digitSet.flaps[1], current, next);
        }
    }

    /**
     * Slot 0 is the shown card and slot 1 the next one. For a normal step the next card already
     * shows the new current value, so the two are swapped and its rendered bitmaps are reused; for
     * example, cards 4/5 given (5, 6) swap to 5/4 and only the old card re-renders as 6. Negative
     * values leave their slot unchanged.
     */
    private void setFlipValues(FlipHalf[] flaps, int current, int next) {
        if (current >= 0) {
            if (flaps[1].value == current) {
                FlipHalf placeHolder = flaps[0];
                flaps[0] = flaps[1];
                flaps[1] = placeHolder;
            } else {
                flaps[0].setValue(current);
            }
        }
        if (next >= 0) flaps[1].setValue(next);
    }

    /**
     * In 12-hour mode 0 becomes 12 and 13 becomes 1; single digits get a leading zero, so (13,
     * false) gives "01" and (0, true) gives "00".
     */
    public static String formatHour(int value, boolean twentyFourHour) {
        int formatValue = value;
        if (!twentyFourHour) {
            formatValue = value % 12;
            if (formatValue == 0) {
                formatValue = 12;
            }
        }

        String hour = String.valueOf(formatValue);
        if (hour.length() < 2) {
            return "0" + hour;
        }

        return hour;
    }

    /**
     * Values below 10 get a leading zero, so 7 gives "07".
     */
    public static String formatTwoDigits(int value) {
        int formatValue = value;
        String minute = String.valueOf(formatValue);
        if (formatValue < 10) {
            return "0" + minute;
        }

        return minute;
    }

    /**
     * doInBackground fills digitSets[index] on a worker thread; onPostExecute then runs on the UI
     * thread to mark the cache stale and redraw.
     */
    class RenderTask extends AsyncTask<Integer, DigitSet, DigitSet> {
        @Override
        protected DigitSet doInBackground(Integer... integers) {
            return buildDigits(integers);
        }

        @Override
        protected void onPostExecute(DigitSet result) {
            finishLoad(result);

        }

        @Override
        protected void onProgressUpdate(DigitSet[] values) {
            refreshView(values);
        }

        /**
         * Each loader is wrapped on its own, so an OutOfMemoryError in one leaves the others
         * loaded; the drawable that failed stays null and the draw methods skip it.
         */
        protected DigitSet buildDigits(Integer... data) {
            int index = data[0];

            if (digitSets[index] == null) {
                digitSets[index] = new DigitSet(index);
            }

            DigitSet digitSet = digitSets[index];

            try {
                loadBackground(digitSet);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            try {
                loadDigitBackground(digitSet);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            try {
                loadSeparator(digitSet);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            return digitSet;
        }

        protected void refreshView(DigitSet... sets) {
            try {
                invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Marks the cache stale so the next onDraw repaints it with the newly loaded drawables.
         */
        protected void finishLoad(DigitSet set) {
            try {
                needsRedraw = true;
                invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


    }

    /**
     * flaps[digit][slot]: digit 0 is the hour card and 1 the minute card; slot 0 is the current
     * card and slot 1 the next. FlipHalf index 0 formats its value as an hour.
     */
    private class DigitSet {
        NinePatchDrawable fullBackground;
        NinePatchDrawable digitBackground;
        BitmapDrawable separatorDrawable;
        DTMapFlipClockView.ShadowLines shadow = new ShadowLines();
        DTMapFlipClockView.FlipHalf[][] flaps;
        int index;

        public DigitSet(int index) {
            flaps = new FlipHalf[2][2];
            this.index = index;

            for (int i = 0; i < flaps.length; i++) {
                for (int j = 0; j < flaps[i].length; j++) {
                    flaps[i][j] = new FlipHalf(i == 0 ? 0 : 1);
                }
            }
        }

        /**
         * Dropping the references makes the loaders decode them again; only the separator bitmap
         * is recycled here. Flap bitmaps are kept, and updateDrawable reuses them when the new
         * bounds match the old drawable's.
         */
        public void release() {
            digitBackground = null;
            fullBackground = null;
            if ((separatorDrawable != null) && (separatorDrawable.getBitmap() != null)) {
                separatorDrawable.getBitmap().recycle();
                separatorDrawable = null;
            }
        }

    }

    /**
     * hour and minute are the values shown, and -1000 marks them as unset. Java % keeps the sign,
     * so a negative value stays negative as it steps, and setFlipValues ignores it.
     */
    private class FlipController {
        int hour = -1000;
        int minute = -1000;
        int targetHour = -1000;
        int targetMinute = -1000;
        ScrollAnimator hourFlip = new ScrollAnimator();
        ScrollAnimator minuteFlip = new ScrollAnimator();

        /**
         * When a flip has finished but the value differs from its target, it advances one step
         * with wraparound, updates the cards and starts the next flip: linear for steps with more
         * to go, bounce for the last. Example: hour 3 and target 6 give 4 (linear), then 5
         * (bounce), then 6 with no new flip.
         */
        public void update() {
            if (hourFlip != null) {
                hourFlip.update();
                if ((hourFlip.isFinished()) && (hour != targetHour)) {
                    hour = (1 + hour) % 24;
                    setLeftDigit(hour, (hour + 1) % 24);
                    if (Math.abs(targetHour - hour) > 1) {
                        hourFlip.start(133.0F, 0.0F, 0);
                        hourFlip.setInterpolator(linearInterpolator);
                        Log.d(null, " >> [H] DOING A FAST FLIP");
                    } else if (hour != targetHour) {
                        hourFlip.start(599.0F, 0.0F, 0);
                        hourFlip.setInterpolator(bounceInterpolator);
                        Log.d(null, " >> [H] DOING A BOUNCE FLIP");
                    }
                }
            }

            if (minuteFlip != null) {
                minuteFlip.update();
                if ((minuteFlip.isFinished()) && (minute != targetMinute)) {
                    minute = (1 + minute) % 60;
                    setRightDigit(minute, (minute + 1) % 60);
                    if (Math.abs(targetMinute - minute) > 1) {
                        minuteFlip.start(133.0F, 0.0F, 0);
                        minuteFlip.setInterpolator(linearInterpolator);
                        Log.d(null, " >> [M] DOING A FAST FLIP");
                    } else if (minute != targetMinute) {
                        minuteFlip.start(599.0F, 0.0F, 0);
                        minuteFlip.setInterpolator(bounceInterpolator);
                        Log.d(null, " >> [M] DOING A BOUNCE FLIP");
                    }
                }
            }
        }

        /**
         * Returns 1, a finished flip, when there is no animator.
         */
        public float getHourProgress() {
            return hourFlip != null ? hourFlip.getInterpolatedValue() : 1.0F;
        }

        public float getMinuteProgress() {
            return minuteFlip != null ? minuteFlip.getInterpolatedValue() : 1.0F;
        }

        public boolean isFlipping() {
            return (isHourFlipping() || isMinuteFlipping());
        }

        /**
         * Still counts as flipping after the animator finishes if steps remain, which keeps onDraw
         * invalidating until the target is reached.
         */
        public boolean isMinuteFlipping() {
            return (!minuteFlip.isFinished()) || (minute != targetMinute);
        }

        public boolean isHourFlipping() {
            return (!hourFlip.isFinished()) || (hour != targetHour);
        }
    }

    /**
     * One card showing value, drawn in full and split into topHalf and bottomHalf bitmaps; index 0
     * formats as an hour, any other index as two digits.
     */
    private class FlipHalf {
        Bitmap topHalf;
        Bitmap bottomHalf;
        int value = 88;
        NinePatchDrawable drawable;
        int index;
        private String text;

        public FlipHalf(int index) {
            this.index = index;
        }

        /**
         * newDrawable must not be null. Bitmaps are reallocated only when its size differs from
         * the last drawable's, and the text is always re-rendered.
         */
        public void updateDrawable(NinePatchDrawable newDrawable) {
            Rect oldRect = drawable == null ? null : drawable.getBounds();
            Rect newRect = newDrawable.getBounds();

            if ((oldRect == null) || (oldRect.width() != newRect.width()) || (oldRect.height() != newRect.height())) {
                createBitmaps(newRect);
            }

            drawable = newDrawable;
            render();
        }

        /**
         * Re-renders only when the value actually changes.
         */
        public void setValue(int newValue) {
            if (value != newValue) {
                value = newValue;
                render();
            }
        }

        /**
         * The top gets the ceiling and the bottom the floor of half the height, so odd heights
         * still add up: 181 gives 91 + 90. It is synchronized on this FlipHalf, like render, so
         * bitmaps are not swapped mid-render.
         */
        private synchronized void createBitmaps(Rect size) {
            int height = size.height();

            int topHeight = (int) Math.ceil(height * 0.5F);
            int bottomHeight = (int) Math.floor(height * 0.5F);
            int width = size.width();

            if ((topHalf != null) && (!topHalf.isRecycled())) {
                topHalf.recycle();
                topHalf = null;
            }

            if ((bottomHalf != null) && (!bottomHalf.isRecycled())) {
                bottomHalf.recycle();
                bottomHalf = null;
            }

            topHalf = Bitmap.createBitmap(width, topHeight, Bitmap.Config.ARGB_8888);
            bottomHalf = Bitmap.createBitmap(width, bottomHeight, Bitmap.Config.ARGB_8888);
        }

        /**
         * Draws the whole card into each half: the top bitmap keeps only the upper part, and the
         * bottom canvas is shifted up by the top height so its bitmap gets the lower part. Nothing
         * happens until createBitmaps has run.
         */
        private synchronized void render() {
            if ((topHalf != null) && (bottomHalf != null)) {
                topHalf.eraseColor(Color.TRANSPARENT);

                Canvas canvas = new Canvas(topHalf);
                text = this.index == 0 ? formatHour(value, twentyFourHour) : formatTwoDigits(value);
                drawLabel(canvas, drawable, text, 255);
                bottomHalf.eraseColor(Color.TRANSPARENT);
                Canvas bottomCanvas = new Canvas(bottomHalf);
                bottomCanvas.save();
                bottomCanvas.translate(0.0F, -topHalf.getHeight());
                text = this.index == 0 ? formatHour(value, twentyFourHour) : formatTwoDigits(value);
                drawLabel(bottomCanvas, drawable, text, 255);
                bottomCanvas.restore();
            }
        }
    }

    /**
     * Four 1-pixel lines: translucent black, black, translucent black, then a faint white
     * highlight. Each color's alpha is scaled by the draw alpha, so 160 at alpha 128 becomes 80.
     */
    private class ShadowLines {
        int[] shadeColors = new int[]{Color.argb(96, 0, 0, 0), Color.argb(255, 0, 0, 0), Color.argb(160, 0, 0, 0),
                Color.argb(16, 255, 255, 255)};

        public void drawLines(Canvas canvas, int width, int alpha) {
            canvas.save();

            for (int i = 0; i < shadeColors.length; i++) {
                DTMapFlipClockView.blendPaint.setColor(shadeColors[i]);
                DTMapFlipClockView.blendPaint.setAlpha(Color.alpha(shadeColors[i]) * alpha / 255);
                canvas.drawLine(0.0F, 0.0F, width, 0.0F, DTMapFlipClockView.blendPaint);
                canvas.translate(0.0F, 1.0F);
            }

            canvas.restore();
        }
    }
}
