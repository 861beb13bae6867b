/*
 * Draws a logo animation with an IndeterminateAnimator inside an ImageView. The attribute
 * constructor reads the logo drawable, four frame bitmaps, a static layer and timing settings.
 * onSizeChanged works out a target size from the scale type and builds a new animator. draw
 * advances it by the elapsed time and draws it around the centre of the padded area, and while
 * spinning is true each draw invalidates again, so frames keep coming.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DTIndeterminateView extends ImageView {

    int rotationPeriod;
    /**
     * -1 means unset; only a positive value is passed to the animator.
     */
    int repeatCount = -1;

    Drawable logoDrawable;
    int logoWidth;
    int logoHeight;

    Bitmap logoBitmap;

    /**
     * Filled from frame0 to frame3 and used only by the single-logo animator.
     */
    Bitmap[] frames = new Bitmap[4];

    boolean spinOnStart = false;
    boolean spinning = false;

    boolean useSingleLogo = false;

    ScaleType scaleType = ScaleType.FIT_XY;

    IndeterminateAnimator animator;

    float frameDelta;
    /**
     * Starts at 0, so the first draw's delta is huge and is capped to 100 ms.
     */
    double lastFrameTime = 0;

    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    /**
     * This constructor reads no attributes, so every logo field keeps its default.
     */
    public DTIndeterminateView(Context context) {
        super(context);
    }

    public DTIndeterminateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DTIndeterminateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        int staticLayerId;

        // Attributes are read by their positions in R.styleable.DTIndeterminateLogo.
        TypedArray a =
                context.obtainStyledAttributes(attrs, com.valreVel.alarmClock.R.styleable.DTIndeterminateLogo, defStyle, 0);

        logoDrawable = a.getDrawable(com.valreVel.alarmClock.R.styleable.DTIndeterminateLogo_logo);

        int frame0Id = a.getResourceId(com.valreVel.alarmClock.R.styleable.DTIndeterminateLogo_frame0, -1);
        int frame1Id = a.getResourceId(com.valreVel.alarmClock.R.styleable.DTIndeterminateLogo_frame1, -1);
        int frame2Id = a.getResourceId(com.valreVel.alarmClock.R.styleable.DTIndeterminateLogo_frame2, -1);
        int frame3Id = a.getResourceId(com.valreVel.alarmClock.R.styleable.DTIndeterminateLogo_frame3, -1);

        staticLayerId = a.getResourceId(com.valreVel.alarmClock.R.styleable.DTIndeterminateLogo_staticLayer, -1);

        frames[0] = BitmapFactory.decodeResource(getResources(), frame0Id, decodeOptions);
        frames[1] = BitmapFactory.decodeResource(getResources(), frame1Id, decodeOptions);
        frames[2] = BitmapFactory.decodeResource(getResources(), frame2Id, decodeOptions);
        frames[3] = BitmapFactory.decodeResource(getResources(), frame3Id, decodeOptions);

        logoBitmap = BitmapFactory.decodeResource(getResources(), staticLayerId, decodeOptions);

        // -1 marks a missing size, which onSizeChanged then takes from logoBitmap when one was
        // decoded.
        logoWidth = a.getInteger(com.valreVel.alarmClock.R.styleable.DTIndeterminateLogo_logoWidth, -1);
        logoHeight = a.getInteger(com.valreVel.alarmClock.R.styleable.DTIndeterminateLogo_logoHeight, -1);

        rotationPeriod = a.getInteger(com.valreVel.alarmClock.R.styleable.DTIndeterminateLogo_rotationPeriod, 1);
        repeatCount = a.getInteger(com.valreVel.alarmClock.R.styleable.DTIndeterminateLogo_repeatCount, -1);
        spinOnStart = a.getBoolean(com.valreVel.alarmClock.R.styleable.DTIndeterminateLogo_spinOnStart, false);
        if (spinOnStart) {
            spinning = true;
        }

        useSingleLogo = a.getBoolean(com.valreVel.alarmClock.R.styleable.DTIndeterminateLogo_useSingleLogo, false);
        a.recycle();

        // Spinning starts here only when spinOnStart says so.
        if (spinOnStart) {
            startSpinning();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);

        // Starts as the padded area: a 300 px width with 20 px padding on each side gives 260.
        int resizeWidth = w - getPaddingLeft() - getPaddingRight();
        int resizeHeight = h - getPaddingTop() - getPaddingBottom();

        // A decoded logoBitmap's size replaces missing or single-logo dimensions. Without one they
        // are left as they are.
        if (logoBitmap != null && ((useSingleLogo) || (logoWidth < 0 || logoHeight < 0))) {
            logoWidth = logoBitmap.getWidth();
            logoHeight = logoBitmap.getHeight();
        }

        // The local reads ImageView's scale type and hides the field of the same name. Scale types
        // other than the three handled below keep the padded size.
        ScaleType scaleType = getScaleType();
        if (scaleType != ScaleType.FIT_XY) {
            if (scaleType == ScaleType.CENTER_INSIDE) {
                // Fits inside the area without enlarging. A 400x100 logo in 200x100 gives min(1,
                // 0.5, 1) = 0.5, so the result is 200x50.
                float scale = Math.min(1, Math.min((float) resizeWidth / (float) logoWidth,
                        (float) resizeHeight / (float) logoHeight));
                resizeWidth = (int) (scale * (float) logoWidth);
                resizeHeight = (int) (scale * (float) logoHeight);
            } else if (scaleType == ScaleType.FIT_CENTER) {
                // Fits inside the area and may enlarge. A 100x50 logo in 200x200 gives 1 /
                // max(0.5, 0.25) = 2, so the result is 200x100.
                float scale = 1.0f / Math.max((float) logoWidth / (float) resizeWidth,
                        (float) logoHeight / (float) resizeHeight);
                resizeWidth = (int) (scale * (float) logoWidth);
                resizeHeight = (int) (scale * (float) logoHeight);
            } else if (scaleType == ScaleType.CENTER_CROP) {
                // CENTER_CROP keeps the logo's own size.
                resizeWidth = logoWidth;
                resizeHeight = logoHeight;
            }
        }

        // Each size change replaces the previous animator with one built for the new size.
        animator = createAnimator(useSingleLogo, resizeWidth, resizeHeight);
        if (repeatCount > 0) {
            animator.setRepeatCount(repeatCount);
        }
    }

    private IndeterminateAnimator createAnimator(boolean singleLogo, int resizeWidth, int resizeHeight) {
        IndeterminateAnimator animator;
        // Multi-layer mode animates the drawable at logoWidth by logoHeight. Single-logo mode
        // animates the static bitmap with the four frames.
        if (!singleLogo) {
            animator = new IndeterminateAnimator(resizeWidth, resizeHeight, logoDrawable,
                    rotationPeriod, logoWidth, logoHeight);
        } else {
            animator = new IndeterminateAnimator(resizeWidth, resizeHeight, logoBitmap,
                    frames, rotationPeriod);

        }
        return animator;
    }

    public void startSpinning() {
        spinning = true;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // Capped at 100 ms per frame, so long gaps such as the first draw don't make the animation
        // jump.
        frameDelta = Math.min(100.0f, (float) (System.currentTimeMillis() - lastFrameTime));
        lastFrameTime = System.currentTimeMillis();
        if (animator != null) {
            animator.update(frameDelta);
        }

        canvas.save();

        int paddedWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int paddedHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Moves the origin to the centre of the padded area, 20 + 130 = 150 in the 300 px example,
        // so the animator draws around (0, 0).
        canvas.translate(getPaddingLeft() + paddedWidth / 2,
                getPaddingTop() + paddedHeight / 2);

        if (animator != null) {
            animator.draw(canvas);
        }

        canvas.restore();

        // Redraws continue for as long as spinning stays true.
        if (spinning) {
            invalidate();
        }
    }
}
