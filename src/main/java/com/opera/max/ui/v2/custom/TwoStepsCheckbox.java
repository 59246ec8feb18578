/*
 * A checkbox whose toggle can be intercepted: with a listener set, a click leaves the checked
 * state unchanged and only reports the state it would move to, so the state changes only if
 * something later calls setChecked.
 */
package com.opera.max.ui.v2.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class TwoStepsCheckbox extends CheckBox {

	public TwoStepsCheckbox(Context context) {
		super(context);
	}

	public TwoStepsCheckbox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TwoStepsCheckbox(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public TwoStepsCheckbox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	private ToggleListener aboutToToggleListener;

	public interface ToggleListener {
		public void onAboutToToggle(CompoundButton checkbox, boolean newState);
	}

	public void setOnAboutToToggleListener(ToggleListener listener) {
		aboutToToggleListener = listener;
	}

	@Override
	public void toggle() {
		if (aboutToToggleListener == null) {
			super.toggle();
		} else {
			// The proposed state is the opposite of the current one; an unchecked box reports
			// newState true.
			aboutToToggleListener.onAboutToToggle(this, !isChecked());
		}
	}
}
