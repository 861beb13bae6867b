/*
 * Adds no behaviour to EditText; its only constructor takes an AttributeSet, as used when
 * inflating from layout XML.
 */
package com.valreVel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The edit field of a dialog's custom view (android.R.id.edit); the dialog checks its text with an
 * AlertDialog.InputValidator.
 */
public class ValidatedEditText extends EditText {

	public ValidatedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
