/*
 * Robolectric tests that start each dialog activity, press the button its notice shows, and check
 * that the screen finishes and that the expected side effect happened: another activity was
 * started, a preference was written, or a summary number was shown. The helpers `open`, `click`
 * and `clickAlert` carry most steps. `click` and `clickAlert` drain the main looper after every
 * press, so work posted by the click has run before anything is asserted. All tests use the one
 * `Application` from `RuntimeEnvironment`, and `AppSettings` is read through that same context.
 */
package com.opera.max.ui.v2.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.SparseArray;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.TimeSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.resources.ResourceIds;
import app.resources.ResourceIds3;
import res.Ids;

/** Each notice opens as its caller starts it; its button does what it says and closes it. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * Used to build default intents and as the context whose started activities and preferences
     * are checked.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A null intent falls back to an explicit intent for `type`. `setup()` takes the activity
     * through its visible lifecycle, so the layout and any dialog fragment exist before the test
     * looks for them.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent != null ? intent : new Intent(app, type)).setup().get();
    }

    /**
     * Idling the main looper runs whatever the click posted, such as `finish()`, before the caller
     * checks `isFinishing`.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void clickAlert(FragmentActivity activity, String tag, int which) {
        // The fragment is found by its tag. A wrong tag yields null and fails with a
        // `NullPointerException`, not an assertion.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
        // Every caller expects this button to close the screen, so this helper only fits notices
        // that finish when pressed.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void singleButtonNoticesClose() {
        // Here the first button is the only action, and pressing it closes the notice.
        Activity vpn = open(DialogDisableThirdPartyVpn.class, null);
        click(vpn, Ids.dialog_button_first);
        assertTrue(vpn.isFinishing());

        // No data usage screen on this device: one button, which only closes.
        Activity bgData = open(DialogEnableBgData.class, null);
        click(bgData, Ids.dialog_button_first);
        assertTrue(bgData.isFinishing());

        // Each of these three notices shows its own `DialogFragment` under its own tag, and its
        // positive button closes the screen.
        clickAlert(open(DialogDeviceBlockedActivity.class, null), "DeviceBlockedDialogFragment", DialogInterface.BUTTON_POSITIVE);
        clickAlert(open(DialogRestartPhone.class, null), "RestartPhoneDialogFragment", DialogInterface.BUTTON_POSITIVE);
        clickAlert(open(VpnProhibitedActivity.class, null), "VpnProhibitedDialogFragment", DialogInterface.BUTTON_POSITIVE);
    }

    /** Turning the device keeps the blocked notice up: the screen is made again with its dialog. */
    @Test
    public void deviceBlockedNoticeStaysWhenTheScreenTurns() {
        // `setup()` followed by `recreate()` destroys the activity and builds a new one, as a
        // configuration change does.
        ActivityController<DialogDeviceBlockedActivity> controller =
                Robolectric.buildActivity(DialogDeviceBlockedActivity.class, new Intent(app, DialogDeviceBlockedActivity.class)).setup();
        DialogDeviceBlockedActivity before = controller.get();
        controller.recreate();
        // Recreation does not count as closing, so the old instance is not marked as finishing.
        assertFalse(before.isFinishing());
        // `controller.get()` now returns the rebuilt instance, which must still hold the dialog
        // under the same tag.
        clickAlert(controller.get(), "DeviceBlockedDialogFragment", DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void preinstallDiscoveryOpensTheMainScreen() {
        DialogPreinstallDiscovery activity = open(DialogPreinstallDiscovery.class, null);
        clickAlert(activity, "PreinstallDiscoveryDialogFragment", DialogInterface.BUTTON_POSITIVE);
        // The activity's shadow records the intent the positive button started. Null here would
        // fail with a `NullPointerException`.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.opera.max.ui.dashboard.MainActivity", started.getComponent().getClassName());
    }

    @Test
    public void disableTetheringStopsItWhenItCan() {
        // Nothing is tethered, so the app can stop it itself: the main button says so, stops
        // it and closes without sending the user to the settings.
        DialogDisableTethering activity = open(DialogDisableTethering.class, null);
        TextView button = activity.findViewById(Ids.dialog_button_third);
        // The label is compared with the app's string resource, so the test follows the resource
        // text rather than a literal.
        assertEquals(app.getString(ResourceIds.resId2131821684), button.getText().toString());
        click(activity, Ids.dialog_button_third);
        assertTrue(activity.isFinishing());
        // No activity is recorded as started from the application, which shows the settings screen
        // was not opened.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Tethering is already off: the progress screen closes after its minimum time.
        DialogDisableTetheringProgress progress = open(DialogDisableTetheringProgress.class, null);
        assertFalse(progress.isFinishing());
        // Advances the looper clock by three seconds and runs the delayed messages due in that
        // time, so the minimum display time must be at most three seconds.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(progress.isFinishing());
    }

    @Test
    public void muteBoxesWriteTheirPrefs() {
        AppSettings settings = AppSettings.getInstance(app);

        DialogBgDataRestricted bg = open(DialogBgDataRestricted.class, null);
        ((CheckBox) bg.findViewById(Ids.dialog_checkbox)).setChecked(true);
        // The preference is asserted straight after `setChecked`, so the checkbox listener must
        // write it synchronously, before any button is pressed.
        assertTrue(settings.muteBgDataDialog.getValue());
        click(bg, Ids.dialog_button_first);
        assertTrue(bg.isFinishing());

        DialogThirdPartyVpnActivated vpn = open(DialogThirdPartyVpnActivated.class, null);
        ((CheckBox) vpn.findViewById(Ids.dialog_checkbox)).setChecked(true);
        assertTrue(settings.muteThirdPartyVpnDialog.getValue());
        click(vpn, Ids.dialog_button_first);
        assertTrue(vpn.isFinishing());

        // Checking the box mutes; confirming the notice un-mutes it and sends the user to the
        // tether settings.
        DialogTetheringActivated tether = open(DialogTetheringActivated.class,
                new Intent(app, DialogTetheringActivated.class).putExtra("show.go.to.settings", true));
        ((CheckBox) tether.findViewById(Ids.dialog_checkbox)).setChecked(true);
        // The extra makes the third button available. Without it that button could not be clicked
        // here.
        assertTrue(settings.muteTetheringDialog.getValue());
        click(tether, Ids.dialog_button_third);
        assertFalse(settings.muteTetheringDialog.getValue());
        assertTrue(tether.isFinishing());
    }

    @Test
    public void vpnApprovalRemembersTheChoiceAndShowsTheWarning() {
        DialogVpnApproval activity = open(DialogVpnApproval.class, null);
        ((CheckBox) activity.findViewById(ResourceIds3.auto_approve_check_box)).setChecked(true);
        // Checking the box is enough to store the choice; the close button is pressed only
        // afterwards.
        assertTrue(AppSettings.getInstance(app).dontShowVpnApprovalOnReboot.getValue());
        assertEquals(android.view.View.VISIBLE, activity.findViewById(ResourceIds3.reboot_warning).getVisibility());
        click(activity, ResourceIds3.close_button);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stealthRiskSumsTheStatsItWasStartedWith() {
        // Five keys are stored; the summary must show their sum, 3 + 1 + 10 + 100 + 1000 = 1114.
        SparseArray<Long> stats = new SparseArray<>();
        stats.put(2, 3L);
        stats.put(8, 1L);
        stats.put(3, 10L);
        stats.put(9, 100L);
        stats.put(5, 1000L);
        // Starts the activity from the application context. The test then takes that recorded
        // intent and builds the activity from it, so the stats reach it through the intent.
        StealthAppRiskDialog.startWithStats(app, -3, false, DataMode.Mobile, TimeSpan.today(), stats);
        Intent intent = shadowOf(app).getNextStartedActivity();
        StealthAppRiskDialog activity = open(StealthAppRiskDialog.class, intent);
        String summary = ((TextView) activity.findViewById(ResourceIds3.summary_text)).getText().toString();
        // Either form is accepted, because number formatting may or may not group digits. The
        // summary is the failure message.
        assertTrue(summary, summary.contains("1,114") || summary.contains("1114"));
        click(activity, ResourceIds3.back_button);
        assertTrue(activity.isFinishing());
    }
}
