/*
 * Extends the framework SwitchPreference so each bound row lets its title wrap over several lines.
 * When the row's toggle is an AppCompat SwitchCompat, it is set to the preference's checked state
 * and on/off texts, and a change handler is attached. A toggle of any other type is left as
 * super.onBindView bound it.
 */
package com.opera.max.ui.v2.custom;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.SwitchPreference;
import androidx.appcompat.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

public class SwitchPreferenceCompat extends SwitchPreference {

    public SwitchPreferenceCompat(Context context) {
        super(context);
    }

    public SwitchPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SwitchPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Created once per preference and attached again on every bind, so recycled rows all get the
     * same handler.
     */
    private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CheckedChangeHandler(this);

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        View titleView = view.findViewById(android.R.id.title);
        if (titleView != null && titleView instanceof TextView) {
            ((TextView)titleView).setSingleLine(false);
        }

        // A missing toggle, or one that is not a SwitchCompat, fails this check and is left
        // untouched here.
        View toggleView = view.findViewById(android.R.id.toggle);
        if (toggleView != null && toggleView instanceof SwitchCompat) {
            SwitchCompat switchCompat = (SwitchCompat)toggleView;
            // Clear the listener before changing the switch state so that it isn't triggered
            switchCompat.setOnCheckedChangeListener(null);
            switchCompat.setChecked(isChecked());
            // The on and off labels come from the preference's own switch texts.
            switchCompat.setTextOn(getSwitchTextOn());
            switchCompat.setTextOff(getSwitchTextOff());
            // Attached last, so only changes made after binding reach the handler.
            switchCompat.setOnCheckedChangeListener(checkedChangeListener);
        }
    }
}
