package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.opera.max.global.R;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.UiTracker;
import com.opera.max.util.IntentUtils;

import app.dialogs.BaseDialogFragment;
import app.ui.ActivityUtils;

/**
 * Asks the user to rate the app in the store. Rating marks the app rated, and the dialog is not
 * offered again.
 */
public class RateUsDialog extends BaseDialogFragment {
    private static final String TAG = "RateUsDialog";
    /** The dialog is offered again at most once in three days. */
    private static final long REPEAT_INTERVAL = 3L * 24 * 3600 * 1000;

    private static boolean showing;

    public static boolean isShowing(Context context) {
        return showing;
    }

    public static void show(FragmentActivity activity) {
        if (!activity.getSupportFragmentManager().isStateSaved()
                && activity.getSupportFragmentManager().findFragmentByTag(TAG) == null) {
            UiTracker.getInstance().recordShown(UiTracker.TrackedCard.RATE_US_DIALOG);
            new RateUsDialog().show(activity.getSupportFragmentManager(), TAG);
        }
    }

    /** Shows the dialog unless the app was rated or the dialog was shown in the last three days. */
    public static void showIfNeeded(FragmentActivity activity) {
        UiTracker tracker = UiTracker.getInstance();
        if (AppSettings.getInstance(activity).rated.getValue()
                || tracker.hasBeenShown(UiTracker.TrackedCard.RATE_US_DIALOG)
                && System.currentTimeMillis() - tracker.getLastTime(UiTracker.TrackedCard.RATE_US_DIALOG) < REPEAT_INTERVAL) {
            return;
        }
        show(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        return new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME)
                .setTitle(R.string.rateUsTitle)
                .setMessage(R.string.rateUsMessage)
                .setPositiveButton(R.string.rateUsButton, (dialog, which) -> {
                    AppSettings.getInstance(context).rated.setValue(true);
                    IntentUtils.openStorePage(context, context.getPackageName());
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        showing = true;
    }

    @Override
    public void onStop() {
        showing = false;
        super.onStop();
    }
}
