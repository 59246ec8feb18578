/*
 * A toggle button whose content alignment follows its checked state. Each setChecked call lets the
 * parent store the state first, then updateGravity puts the content at the right edge when checked
 * and at the left edge when not, vertically centred in both cases.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ToggleButton;

public class BoostToggleButton extends ToggleButton {

    public BoostToggleButton(Context context) {
        super(context);
    }

    public BoostToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BoostToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void updateGravity() {
        if (isChecked())
            setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        else
            setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        updateGravity();
    }
}
