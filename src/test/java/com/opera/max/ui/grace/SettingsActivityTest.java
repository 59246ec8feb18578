/*
 * Drives SettingsActivity's notification row under Robolectric in three states: permission granted
 * with notifications on, permission granted but notifications blocked in the system, and no
 * permission. Each test seeds SettingsFacade's notification state as Disabled and opens the
 * screen. It then finds the row by its title text with findRow, climbs to the clickable ancestor,
 * taps it and idles the main looper. The asserts cover the row's ToggleButton, its status text,
 * the state SettingsFacade stores and the started system-settings intent.
 */
package com.opera.max.ui.grace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.util.PromoStringKey;
import com.opera.max.util.ResourceMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import res.Ids;

/** The settings screen lists its rows; a toggle row's tap writes its setting. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The Robolectric application, used to grant permissions, read strings and inspect started
     * activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Depth-first search in child order from the given view: the first TextView whose text equals
     * title wins, and null means nothing matched.
     */
    private static View findRow(View view, String title) {
        // contentEquals compares against any CharSequence, so styled text in the view still
        // matches the plain string.
        if (view instanceof TextView && title.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findRow(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void notificationRowPinsTheNotificationAndBack() {
        // The notification permission must be granted for a tap to change the setting; the last
        // test shows the tap being refused without it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SettingsFacade.setNotificationState(AppSettings.NotificationState.Disabled);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The row is found by its visible title, resolved through ResourceMapper from the promo
        // key, rather than by an id.
        String title = app.getString(ResourceMapper.getStringId(PromoStringKey.TS_DATA_CONTROL_NOTIFICATION_MBODY));
        View titleView = findRow(activity.getWindow().getDecorView(), title);
        assertNotNull(title, titleView);
        // The title sits inside the row's layout, so the loop climbs to the first ancestor with a
        // click listener and takes it as the row; it assumes such an ancestor exists.
        View row = (View) titleView.getParent();
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        // Toggle and status are looked up inside that row only, so a view with the same id in
        // another row is not picked.
        ToggleButton toggle = row.findViewById(Ids.toggle);
        TextView status = row.findViewById(Ids.status);
        assertFalse(toggle.isChecked());

        // The first tap pins the notification and shows the on text; the second tap returns to
        // Disabled, the state seeded above.
        row.performClick();
        // Draining the main looper runs any work the click posted before the toggle and settings
        // are read.
        ShadowLooper.idleMainLooper();
        assertTrue(toggle.isChecked());
        assertTrue(SettingsFacade.getNotificationState().isPinnedToTop());
        assertEquals(app.getString(res.Strings.stateOn), status.getText().toString());

        row.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(toggle.isChecked());
        // Turning the row off restores exactly Disabled, not just some other unpinned state.
        assertEquals(AppSettings.NotificationState.Disabled, SettingsFacade.getNotificationState());
    }

    @Test
    public void notificationRowOpensTheSystemSettingsWhileNotificationsAreOff() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false); // the user turned them off
        SettingsFacade.setNotificationState(AppSettings.NotificationState.Disabled);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String title = app.getString(ResourceMapper.getStringId(PromoStringKey.TS_DATA_CONTROL_NOTIFICATION_MBODY));
        // Same lookup as in the first test, shortened: here findRow's result is not null-checked.
        View row = (View) findRow(activity.getWindow().getDecorView(), title).getParent();
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        ShadowLooper.idleMainLooper();
        // The setting stays off, and the tap sends the user to the app's notification settings.
        assertFalse(((ToggleButton) row.findViewById(Ids.toggle)).isChecked());
        assertFalse(SettingsFacade.getNotificationState().isPinnedToTop());
        // The tap starts the app-notification settings screen, read from the application's queue
        // of started activities.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void notificationRowWaitsForThePermission() {
        // No permission is granted in this test, unlike in the two above.
        SettingsFacade.setNotificationState(AppSettings.NotificationState.Disabled);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String title = app.getString(ResourceMapper.getStringId(PromoStringKey.TS_DATA_CONTROL_NOTIFICATION_MBODY));
        View row = (View) findRow(activity.getWindow().getDecorView(), title).getParent();
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        ShadowLooper.idleMainLooper();
        // Without the notification permission the tap is refused and the setting stays off.
        assertFalse(((ToggleButton) row.findViewById(Ids.toggle)).isChecked());
        assertFalse(SettingsFacade.getNotificationState().isPinnedToTop());
    }
}
