package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.opera.max.global.R;
import com.opera.max.web.UsageAccessHelper;

import app.dialogs.BaseDialogFragment;
import app.ui.ActivityUtils;

import java.lang.ref.WeakReference;

/**
 * Asks for usage access, which managing apps needs. The last screen that showed the dialog is told,
 * if it is a Listener, whenever the access changes afterwards (the user grants it in the system
 * settings, or takes it back).
 */
public class AppDialogs extends BaseDialogFragment {
    private static final String TAG = "AppDialogs";

    private static WeakReference<Listener> listener;
    private static final UsageAccessHelper.UsageAccessListener accessListener = () -> {
        Listener l = listener != null ? listener.get() : null;
        if (l != null) {
            l.onUsageAccessChanged();
        }
    };

    public enum Type {
        APP_MANAGEMENT
    }

    public interface Listener {
        void onUsageAccessChanged();
    }

    /** Shows the dialog for a type when usage access must still be requested; true when shown. */
    public static boolean showIfNeeded(FragmentActivity activity, Type type) {
        if (type == null || !UsageAccessHelper.getInstance().needsRequest()
                || activity.getSupportFragmentManager().isStateSaved()
                || activity.getSupportFragmentManager().findFragmentByTag(TAG) != null) {
            return false;
        }
        if (activity instanceof Listener) {
            if (listener == null) {
                UsageAccessHelper.getInstance().addListener(accessListener);
            }
            listener = new WeakReference<>((Listener) activity);
        }
        new AppDialogs().show(activity.getSupportFragmentManager(), TAG);
        return true;
    }

    public static void dismiss(FragmentActivity activity) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(TAG);
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext(), ActivityUtils.DEFAULT_THEME)
                .setTitle(R.string.usage_access_title)
                .setMessage(R.string.usage_access_message)
                .setPositiveButton(R.string.allow, (dialog, which) -> UsageAccessHelper.getInstance().requestAccess(true))
                .setNegativeButton(R.string.not_now, null)
                .create();
    }
}
