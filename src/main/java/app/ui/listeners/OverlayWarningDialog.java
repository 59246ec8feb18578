/*
 * Shows an alert dialog with a title, a message and an OK button under the fragment tag
 * OverlayWarningDialog, and tells an optional listener once it is dismissed.
 * showOverlayWarningOnce checks the tag first and reports whether it showed a new dialog, while
 * showOverlayWarning always adds one. OK only dismisses, which reaches onDismiss and from there
 * the listener.
 */
package app.ui.listeners;

import com.opera.max.global.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.dialogs.BaseDialogFragment;
import app.ui.ActivityUtils;

public class OverlayWarningDialog extends BaseDialogFragment {
    /**
     * Null when no listener was set; it lives only in this instance, so a fragment recreated from
     * saved state starts without one.
     */
    private OverlayDismissListener onDismissListener;

    public static void showOverlayWarning(FragmentActivity activity, OverlayDismissListener listener) {
        OverlayWarningDialog dialog = new OverlayWarningDialog();
        dialog.setListener(listener);
        dialog.show(activity.getSupportFragmentManager(), "OverlayWarningDialog");
    }

    public static boolean showOverlayWarningOnce(FragmentActivity activity, OverlayDismissListener listener) {
        if (activity.getSupportFragmentManager().findFragmentByTag("OverlayWarningDialog") != null) {
            // False means a dialog with the tag already exists and nothing new was shown.
            return false;
        }
        showOverlayWarning(activity, listener);
        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ActivityUtils.DEFAULT_THEME);
        builder.setTitle(R.string.overlayWarningTitle);
        builder.setMessage(R.string.overlayWarningMessage);
        builder.setPositiveButton(R.string.dialogOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    public void setListener(OverlayDismissListener listener) {
        this.onDismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        if (this.onDismissListener != null) {
            this.onDismissListener.onDismissed();
        }
    }

    public interface OverlayDismissListener {
        void onDismissed();
    }
}
