/*
 * Opens each of seven activities from the grace, intro and lockscreen packages through
 * Robolectric's full setup with no intent extras, and fails if any of them is already finishing
 * itself.
 */
package com.opera.max.ui.grace;

import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.opera.max.ui.grace.intro.IntroductionActivity;
import com.opera.max.ui.grace.intro.IntroductionActivityUltraLauncher;
import com.opera.max.ui.grace.intro.MigrateFromDeluxePlusIntroductionActivity;
import com.opera.max.ui.grace.intro.PrivacyIntroductionActivity;
import com.opera.max.ui.lockscreen.EnableNotificationsOverlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings, intro and lock screen screens open as their callers start them. */
@RunWith(RobolectricTestRunner.class)
public class GraceScreensTest {
    @Test
    public void screensOpen() {
        for (Class<? extends Activity> type : java.util.Arrays.asList(ChargeScreenSettingsActivity.class,
                UltraAppsFolderActivity.class, IntroductionActivity.class, IntroductionActivityUltraLauncher.class,
                MigrateFromDeluxePlusIntroductionActivity.class, PrivacyIntroductionActivity.class,
                EnableNotificationsOverlayActivity.class)) {
            // setup() runs create, start, post-create, resume and visible in order, so a screen
            // that bails out in any of those steps shows up as finishing.
            Activity activity = Robolectric.buildActivity(type).setup().get();
            // The class name is the failure message, so it names the screen that closed.
            assertFalse(type.getName(), activity.isFinishing());
        }
    }
}
