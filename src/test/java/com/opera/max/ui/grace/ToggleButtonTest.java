package com.opera.max.ui.grace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.appcompat.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The switches of the settings, cards and lists ask their listener before every change; the
 * listener sees the state before the change and may refuse it.
 */
@RunWith(RobolectricTestRunner.class)
public class ToggleButtonTest {
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            androidx.appcompat.R.style.Theme_AppCompat);

    @Test
    public void listenerDecidesEveryChangeButTheDirectOne() {
        ToggleButton button = new ToggleButton(context);
        boolean[] allow = {false};
        int[] asked = {0};
        boolean[] seen = new boolean[1];
        button.setToggleListener(b -> {
            asked[0]++;
            seen[0] = b.isChecked();
            return allow[0];
        });

        button.toggle();
        assertFalse(button.isChecked());
        assertEquals(1, asked[0]);
        assertFalse(seen[0]);

        allow[0] = true;
        button.setChecked(true);
        assertTrue(button.isChecked());
        assertEquals(2, asked[0]);

        // No change, no question; and the direct setter never asks.
        button.setChecked(true);
        button.setCheckedDirect(false);
        assertFalse(button.isChecked());
        assertEquals(2, asked[0]);
    }
}
