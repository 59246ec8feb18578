package com.opera.max.ui.grace;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/**
 * Switch whose changes can be refused. With a toggle listener set, every change of the checked
 * state (a tap, toggle() or setChecked) first asks the listener, which sees the state before the
 * change; a false answer leaves the state as it is. setCheckedDirect sets the state without asking.
 */
public class ToggleButton extends SwitchCompat {

    public interface ToggleCheckListener {
        boolean onToggle(ToggleButton button);
    }

    private ToggleCheckListener toggleListener;

    public ToggleButton(Context context) {
        super(context);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setToggleListener(ToggleCheckListener listener) {
        toggleListener = listener;
    }

    @Override
    public void setChecked(boolean checked) {
        if (checked != isChecked() && toggleListener != null && !toggleListener.onToggle(this)) {
            return;
        }
        super.setChecked(checked);
    }

    public void setCheckedDirect(boolean checked) {
        super.setChecked(checked);
    }
}
