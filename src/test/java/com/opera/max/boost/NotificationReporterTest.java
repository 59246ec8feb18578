/*
 * Checks what the notification action activity does for two actions. The open helper builds
 * NotificationReceiver with an explicit intent carrying the action and runs it through setup. The
 * tests then read the activity it started or the setting it changed.
 */
package com.opera.max.boost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.web.BoostNotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationReporterTest {
    /**
     * The receiver is an Activity here, so it is built with buildActivity and taken through
     * create, start and resume.
     */
    private static NotificationReporter.NotificationReceiver open(String action) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, NotificationReporter.NotificationReceiver.class).setAction(action);
        return Robolectric.buildActivity(NotificationReporter.NotificationReceiver.class, intent).setup().get();
    }

    @Test
    public void aClickOnTheAllSavingsNotificationOpensTheUsagePage() {
        Application app = RuntimeEnvironment.getApplication();
        // The action string is used as it stands.
        NotificationReporter.NotificationReceiver receiver = open("com.opera.max.req_notification_click13");
        // The receiver finishes at once, having only passed the click on.
        assertTrue(receiver.isFinishing());
        Intent started = shadowOf(app).getNextStartedActivity();
        // Intent has no value equality, so both intents are compared as URI strings; the expected
        // one comes from getIntentForCode with code 0.
        assertEquals(BoostNotificationManager.getIntentForCode(app, 0).toUri(0), started.toUri(0));
    }

    @Test
    public void turningUdsOffSwitchesMobileSavingsOff() {
        // Mobile savings are switched on first, so that switching them off can be seen.
        SettingsFacade.getSettings().setSetting(AppSettings.SettingKey.MOBILE_SAVINGS, true);
        open("com.opera.max.uds_turn_off");
        assertFalse(SettingsFacade.getSettings().getSetting(AppSettings.SettingKey.MOBILE_SAVINGS));
    }
}
