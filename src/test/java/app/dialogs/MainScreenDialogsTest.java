/*
 * Drives three dialogs from a set-up MainActivity: UnlockAppMgmtDialog, AppMgmtUdsDialog and
 * AdblockWarningDialog. Each test opens its dialog through a static helper or show(), finds it by
 * fragment tag, and presses a control. It then checks which activity was started or which setting
 * changed, and that the dialog fragment is gone.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import com.opera.max.global.R;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.MainActivity;
import com.opera.max.ui.dashboard.PremiumActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The dialogs that the main screen opens, as it opens them. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenDialogsTest {
    private static MainActivity main() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets work posted during setup run, so the screen is settled before a dialog is shown
        // over it.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static DialogFragment find(MainActivity activity, String tag) {
        // show() commits asynchronously, so pending transactions are run first: a dialog just
        // shown can then be found, and one just dismissed is absent.
        activity.getSupportFragmentManager().executePendingTransactions();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void unlockDialogOpensOnceAndItsUpgradeButtonOpensPremium() {
        MainActivity activity = main();
        UnlockAppMgmtDialog.showUnlockDialog(activity);
        find(activity, "UnlockAppMgmtDialog");
        // A second call while the dialog is showing must not add a second fragment, as the count
        // of UnlockAppMgmtDialog instances below checks.
        UnlockAppMgmtDialog.showUnlockDialog(activity);
        DialogFragment dialog = find(activity, "UnlockAppMgmtDialog");
        assertNotNull(dialog);
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof UnlockAppMgmtDialog).count());
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button is expected to start PremiumActivity from this activity and then
        // close the dialog.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), next.getComponent().getClassName());
        assertNull(find(activity, "UnlockAppMgmtDialog"));
    }

    @Test
    public void udsDialogEnableOpensDataSaverSettings() {
        MainActivity activity = main();
        AppMgmtUdsDialog.showUdsDialog(activity);
        DialogFragment dialog = find(activity, "AppMgmtUdsDialog");
        assertNotNull(dialog);
        dialog.requireView().findViewById(R.id.button_enable).performClick();
        ShadowLooper.idleMainLooper();
        Intent next;
        boolean settings = false;
        // Every intent started through the application is drained, and the test passes if any one
        // of them carries the data usage settings action.
        while ((next = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
            settings |= Settings.ACTION_DATA_USAGE_SETTINGS.equals(next.getAction());
        }
        assertTrue(settings);
        assertNull(find(activity, "AppMgmtUdsDialog"));
    }

    @Test
    public void adblockWarningBoxTurnsTheWarningOff() {
        MainActivity activity = main();
        new AdblockWarningDialog().show(activity.getSupportFragmentManager(), "AdblockWarningDialog");
        DialogFragment dialog = find(activity, "AdblockWarningDialog");
        // The checkbox is found through getDialog(), the dialog's window, not through the
        // fragment's view.
        CheckBox box = dialog.getDialog().findViewById(R.id.checkbox);
        assertFalse(box.isChecked());
        // Only the box is clicked, no button, and the setting must already read false right after.
        box.performClick();
        assertFalse(AppSettings.getInstance(activity).showAdblockWarning.getValue());
        AdblockWarningDialog.dismissAdblockDialog(activity);
        assertNull(find(activity, "AdblockWarningDialog"));
    }
}
