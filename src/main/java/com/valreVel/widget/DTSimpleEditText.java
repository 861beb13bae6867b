/*
 * An EditText that reads two optional attributes from the DTTextView styleable: a colour shown
 * only while pressed, and the name of a font file in the assets fonts folder. The constructor
 * reads both and recycles the typed array, then applies the colour and picks a typeface, so both
 * are fixed once construction ends.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

import com.valreVel.alarmClock.ResourceIds;
import com.valreVel.font.FontFactory;

import java.util.Locale;

public class DTSimpleEditText extends EditText {
    public DTSimpleEditText(Context context) {
        this(context, null);
    }

    public DTSimpleEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public DTSimpleEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        String fontFaceAsset = null;
        Integer textColor = null;
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.DTTextView);
        try {
            fontFaceAsset = a.getString(ResourceIds.StyleableIds.DTTextView_assetTypeface);
            // The pressed colour is applied only when the attribute is present, so a null
            // textColor leaves the inherited colours as they are.
            if (a.hasValue(ResourceIds.StyleableIds.DTTextView_textColorPressed)) {
                textColor = a.getColor(ResourceIds.StyleableIds.DTTextView_textColorPressed, Color.WHITE);
            }
        } finally {
            a.recycle();
        }

        if (textColor != null) {
            ColorStateList defaultTextColor = getTextColors();
            // The pressed state comes first because a colour state list uses the first entry that
            // matches; the empty state set matches everything else and keeps the current default
            // colour.
            ColorStateList csl = new ColorStateList(new int[][] { new int[] { android.R.attr.state_pressed },
                    new int[] { } },
                    new int[] { textColor.intValue(), defaultTextColor.getDefaultColor() });
            setTextColor(csl);
        }

        Typeface originalTypeface = getTypeface();
        int style = Typeface.NORMAL;
        if (originalTypeface != null) {
            style = originalTypeface.getStyle();
        }

        // Without an asset name the FontFactory default is used, keeping the bold or italic style
        // of the inherited typeface.
        if (fontFaceAsset == null) {
            setTypeface(FontFactory.getDefaultTypeface(context, style));
        }

        // When the default language is "el" the asset font is never loaded, so the inherited
        // typeface stays.
        boolean isGreek = "el".equalsIgnoreCase(Locale.getDefault().getLanguage());

        // check if font on asset is available and apply
        if (fontFaceAsset != null && !isGreek) {
            try {
                // A name such as "Title" resolves to fonts/Title.ttf; a missing or unreadable file
                // is logged and the previous typeface is kept.
                String fontPath = String.format("fonts/%s.ttf", fontFaceAsset);
                Typeface tf = Typeface.createFromAsset(context.getAssets(), fontPath);
                if (tf != null) {
                    setTypeface(tf);
                }
            } catch (Exception e) {
                Log.e("DTSimpleEditText", "failed to create typeface from asset", e);
            }
        }
    }
}
