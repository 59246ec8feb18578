package com.opera.max.ui.v2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;

import com.opera.max.global.R;
import com.opera.max.ui.v2.debug.NativeVPNDebugActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The screens of ui.v2 open as their callers start them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void screensOpen() {
        for (Class<? extends Activity> type : java.util.Arrays.asList(AutopilotPickerActivity.class,
                FbOverlayActivity.class, FeedbackAppListActivity.class, FeedbackExperienceActivity.class)) {
            Activity activity = Robolectric.buildActivity(type).setup().get();
            assertFalse(type.getName(), activity.isFinishing());
        }
    }

    @Test
    public void nativeVpnDebugEnablesEveryFlag() {
        NativeVPNDebugActivity activity = Robolectric.buildActivity(NativeVPNDebugActivity.class).setup().get();
        activity.findViewById(R.id.debug_native_vpn_enable_all).performClick();
        assertTrue(((CheckBox) activity.findViewById(R.id.debug_native_vpn_http)).isChecked());
        // The flags are saved: a new screen loads them checked.
        NativeVPNDebugActivity again = Robolectric.buildActivity(NativeVPNDebugActivity.class).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.debug_native_vpn_socket)).isChecked());
    }
}
