/*
 * A text view that picks its typeface from an asset font, a named font or a default. It switches
 * to the platform default when the text holds non-Latin characters, and it can shrink its text to
 * fit the width. The constructor reads the styled attributes and remembers the chosen typeface and
 * style, and onTextChanged re-applies one of them on each text change. baseTextSize keeps the
 * requested size, so a width change restarts from it: fitTextSize falls back to one smaller size,
 * and autoFitText shrinks pixel by pixel.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import com.valreVel.alarmClock.ResourceIds;
import com.valreVel.font.FontFactory;
import com.valreVel.util.TitleUtils;
import com.valreVel.util.ViewUtils;

import java.util.Locale;

public class DTTextView extends TextView {
    /**
     * Set from the sizeTextToFit attribute or by setSizeTextToFit; autoFitText does nothing while
     * it is false.
     */
    private boolean sizeToFit = false;
    /**
     * Requested text size in pixels, updated by both setTextSize overloads; fitting writes through
     * the parent setter, so this value is kept.
     */
    protected float baseTextSize = 0.0f;
    /**
     * Fallback size in pixels for text that is too wide at the base size; zero turns fitTextSize
     * off.
     */
    private int minTextSize = 0;

    /**
     * Typeface used for Latin text; it can be null when the named font lookup finds nothing.
     */
    private Typeface customTypeface = null;
    private int typefaceStyle;

    public DTTextView(Context context) {
        this(context, null);
    }

    public DTTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    int lastWidthMeasureSpec;
    int lastHeightMeasureSpec;

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        lastWidthMeasureSpec = widthMeasureSpec;
        lastHeightMeasureSpec = heightMeasureSpec;
    }

    private boolean isGreekLocale() {
        return "el".equalsIgnoreCase(Locale.getDefault().getLanguage());
    }

    private boolean applyTypefaceForText(final String text) {
        // Non-Latin text gets the platform default in the remembered style; other text gets the
        // custom typeface, if there is one. The result is always true.
        boolean containsNonLatin = TitleUtils.containsNonLatin(text, 30);
        if (containsNonLatin)
            setTypeface(Typeface.defaultFromStyle(typefaceStyle));
        else if (customTypeface != null)
            setTypeface(customTypeface);
        return true;
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The static FontFactory.ignoreTextScript flag turns this per-text switching off for every
        // instance.
        if (!FontFactory.ignoreTextScript)
            applyTypefaceForText(text.toString());
    }

    public DTTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Read before any fitting changes the size, so it is the size set in XML or by the style.
        baseTextSize = getTextSize();

        String fontFaceAsset = null;
        String systemFontFace = null;
        Integer textColor = null;
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.DTTextView);
        try {
            minTextSize = a.getDimensionPixelSize(ResourceIds.StyleableIds.DTTextView_multilineTextSize, 0);
            fontFaceAsset = a.getString(ResourceIds.StyleableIds.DTTextView_assetTypeface);
            systemFontFace = a.getString(ResourceIds.StyleableIds.DTTextView_webTypeface);
            if (a.hasValue(ResourceIds.StyleableIds.DTTextView_textColorPressed)) {
                textColor = a.getColor(ResourceIds.StyleableIds.DTTextView_textColorPressed, Color.WHITE);
            }
            sizeToFit = a.getBoolean(ResourceIds.StyleableIds.DTTextView_sizeTextToFit, false);
        } finally {
            a.recycle();
        }

        if (textColor != null) {
            ColorStateList defaultTextColor = getTextColors();
            ColorStateList csl = new ColorStateList(new int[][] { new int[] { android.R.attr.state_pressed },
                new int[] { } },
                new int[] { textColor.intValue(), defaultTextColor.getDefaultColor() });
            setTextColor(csl);
        }

        boolean isGreek = isGreekLocale();
        // The initial text decides whether the custom font is applied here; later text goes
        // through onTextChanged.
        boolean containsNonLatin = TitleUtils.containsNonLatin(getText(), 30);

        Typeface originalTypeface = getTypeface();
        typefaceStyle = Typeface.NORMAL;
        if (originalTypeface != null)
            typefaceStyle = originalTypeface.getStyle();

        // Without an asset name the default font is both applied and remembered, keeping the
        // inherited style.
        if (fontFaceAsset == null) {
            setTypeface(customTypeface = FontFactory.getDefaultTypeface(context, typefaceStyle));
        }

        // check if font on asset is available and apply
        if (fontFaceAsset != null && !isGreek) {
            try {
                String fontPath = String.format("fonts/%s.ttf", fontFaceAsset);
                Typeface tf = Typeface.createFromAsset(context.getAssets(), fontPath);
                // The asset font is remembered even when it is not applied, so later Latin text
                // can switch to it.
                customTypeface = tf;
                if (tf != null && !containsNonLatin)
                    setTypeface(customTypeface);
            } catch (Exception e) {
                Log.e("DTTextView", "failed to create typeface from asset", e);
            }
        }

        // A named font is looked up after the asset one and replaces the remembered typeface, with
        // null if the lookup finds nothing.
        if (systemFontFace != null && !isGreek) {
            Typeface tf = FontFactory.getTypefaceByName(context, systemFontFace);
            customTypeface = tf;
            if (tf != null && !containsNonLatin)
                setTypeface(customTypeface);
        }
    }

    public void setSizeTextToFit(boolean sizeToFit) {
        this.sizeToFit = sizeToFit;
        // Fitting runs here only once layout has given the view a width; before that,
        // onSizeChanged takes care of it.
        if (getWidth() > 0 && this.sizeToFit)
            autoFitText();
    }

    private ViewHelpers.SizeChangedListener sizeChangedListener = null;

    public void setSizeChangedListener(ViewHelpers.SizeChangedListener listener) {
        sizeChangedListener = listener;
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        baseTextSize = getTextSize();
        fitTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        baseTextSize = getTextSize();
        fitTextSize();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // A state save that throws an index error returns null instead of crashing.
        Parcelable state = null;
        try {
            state = super.onSaveInstanceState();
        } catch (IndexOutOfBoundsException exception) {
            exception.printStackTrace();
        }
        return state;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only width changes refit: the size is reset to the base in pixels, then the single-step
        // fallback and the stepwise shrink run in turn.
        if (w != oldw) {
            DTTextView.super.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
            fitTextSize();
            autoFitText();
        }

        // The listener hears every size change, including changes to height alone.
        if (sizeChangedListener != null)
            sizeChangedListener.onSizeChanged(this, w, h, oldw, oldh);
    }

    private void fitTextSize() {
        if (minTextSize > 0) {
            TextPaint textPaint = new TextPaint(getPaint());
            textPaint.setTextSize(baseTextSize);
            // With a 40 pixel base, text measuring 300 pixels and 250 available, the size drops to
            // minTextSize; when the text fits, the base is restored.
            int width = (int) textPaint.measureText(getText().toString());
            int available = getWidth() - getPaddingLeft() - getPaddingRight();

            float value = baseTextSize;
            if (width > available)
                value = minTextSize;

            // The parent setter is called only when the size changes, and it leaves baseTextSize
            // untouched.
            if (getTextSize() != value)
                DTTextView.super.setTextSize(TypedValue.COMPLEX_UNIT_PX, value);
        }
    }

    public boolean isTextOverflowing() {
        return !ViewUtils.doesViewTextFit(this);
    }

    protected void autoFitText() {
        if (sizeToFit && isTextOverflowing()) {
            // Shrinking starts from the base, not the current size, and measures with a copy of
            // the paint, so the view's own paint keeps its size until a fit is found.
            float textSize = baseTextSize;
            TextPaint textPaint = new TextPaint();
            textPaint.set(getPaint());
            // shrink one pixel at a time until the text fits; leave the size untouched if it never does
            while (--textSize > 0) {
                // Pre-decrement means a base of 20 tries 19 down to 1, never 20 itself nor 0.
                textPaint.setTextSize(textSize);
                if (ViewUtils.doesTextFit(this.getText().toString(), this, textPaint)) {
                    DTTextView.super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    return;
                }
            }
        }
    }
}
