/*
 * Switches between two text appearances read from layout attributes, one while enabled and one
 * while disabled. The matching one is applied at construction and again whenever the enabled state
 * actually changes.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.opera.max.global.R;

public class StyledTextView extends TextView {
	private static final int[] STYLE_ATTRS = {R.attr.textAppearanceEnabled, R.attr.textAppearanceDisabled};

	/**
	 * -1 means no appearance was given, and applyStyle then leaves the text untouched. The
	 * one-argument constructor reads no attributes, so both values stay -1 there.
	 */
	private int enabledStyleRes = -1;
	private int disabledStyleRes = -1;

	public StyledTextView(Context context) {
		super(context);
	}

	public StyledTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readStyleAttributes(context, attrs);
	}

	public StyledTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readStyleAttributes(context, attrs);
	}

	private void readStyleAttributes(Context context, AttributeSet attrs) {
		TypedArray ta = getContext().obtainStyledAttributes(attrs, STYLE_ATTRS);
		try {
			enabledStyleRes = ta.getResourceId(0, enabledStyleRes);
			disabledStyleRes = ta.getResourceId(1, disabledStyleRes);
		} finally {
			ta.recycle();
		}

		applyStyle(isEnabled());
	}

	private void applyStyle(boolean enabled) {
		int res = enabled ? enabledStyleRes : disabledStyleRes;
		if (res != -1) {
			setTextAppearance(getContext(), res);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The old state is read before super.setEnabled, so the style is reapplied only on a real
		// change.
		boolean currEnabled = isEnabled();
		super.setEnabled(enabled);

		if (enabled != currEnabled) {
			applyStyle(enabled);
		}
	}
}
