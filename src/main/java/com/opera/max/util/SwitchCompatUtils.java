/*
 * Tints a SwitchCompat's thumb and track from the theme's colorControlActivated, with a fixed
 * fallback when the theme lacks it.
 */
package com.opera.max.util;

import android.content.res.ColorStateList;
import android.util.TypedValue;

import androidx.appcompat.widget.SwitchCompat;

/**
 * Gives a switch the app's colors: the theme's activated color when on, grey when off.
 */
public final class SwitchCompatUtils {

    /**
     * ColorStateList takes the first state set that matches, so checked must come before the empty
     * set, which matches any state.
     */
    private static final int[][] STATES = { { android.R.attr.state_checked }, {} };

    private SwitchCompatUtils() {
    }

    public static void apply(SwitchCompat switchView) {
        TypedValue value = new TypedValue();
        int onColor = switchView.getContext().getTheme().resolveAttribute(
                androidx.appcompat.R.attr.colorControlActivated, value, true) ? value.data : 0xFF009688;
        switchView.setThumbTintList(new ColorStateList(STATES, new int[] { onColor, 0xFFF1F1F1 }));
        // The mask keeps the on color's RGB and caps its alpha at 0x4D; an opaque color gets 0xFF
        // & 0x4D = 0x4D.
        switchView.setTrackTintList(new ColorStateList(STATES, new int[] { onColor & 0x4DFFFFFF, 0x4D000000 }));
    }
}
