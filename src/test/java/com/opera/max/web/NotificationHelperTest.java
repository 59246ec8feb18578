/*
 * Takes the pending intent behind the tethering notification's "don't show again" action, starts
 * the activity it wraps, and checks that the mute setting goes from false to true.
 */
package com.opera.max.web;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.opera.max.ui.dashboard.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The notifications' "don't show again" action mutes its dialog for good. */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    @Test
    public void dontShowAgainMutesTetheringDialog() {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings settings = AppSettings.getInstance(app);
        // Checking false first shows the dialog was not already muted, so the later true comes
        // from the action.
        assertFalse(settings.muteTetheringDialog.getValue());
        // The PendingIntent's shadow exposes the Intent it was built from, which Robolectric can
        // then use to launch NotificationReceiver as an activity.
        Intent intent = shadowOf(NotificationHelper.NotificationReceiver.dontShowTetheringIntent(app)).getSavedIntent();
        Robolectric.buildActivity(NotificationHelper.NotificationReceiver.class, intent).setup();
        assertTrue(settings.muteTetheringDialog.getValue());
    }
}
