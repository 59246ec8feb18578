/*
 * Shows a warning only while sessionDuration is below 500 and a named class loads from the system
 * class loader. It tells an optional listener each time the dialog is dismissed.
 * showIfXposedDetected runs the checks and adds the fragment through
 * BaseDialogFragment.showDialog.
 */
package app.dialogs;

import com.opera.max.global.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.ui.ActivityUtils;

public class XposedWarningDialog extends BaseDialogFragment {
    private XposedWarningListener listener;

    public interface XposedWarningListener {
        void onDismissed();
    }

    private static boolean isXposedInstalled() {
        try {
            // With initialize set to false, this only checks that the class loads, without running
            // its static initializer. Any Throwable, not just ClassNotFoundException, counts as
            // absent.
            Class.forName("de.robv.android.xposed.XposedBridge", false, ClassLoader.getSystemClassLoader());
            return true;
        } catch (Throwable th) {
            return false;
        }
    }

    public static boolean showIfXposedDetected(FragmentActivity activity, long sessionDuration, XposedWarningListener l) {
        // For example, 499 passes the duration check but 500 does not. It also returns false when
        // the class is absent or the tag is already registered.
        if (sessionDuration >= 500 || !isXposedInstalled() || activity.getSupportFragmentManager().findFragmentByTag("XposedWarningDialog") != null) {
            return false;
        }
        XposedWarningDialog dialog = new XposedWarningDialog();
        dialog.setListener(l);
        // Returns true even if showDialog skips the add because the manager's state is saved.
        dialog.showDialog(activity.getSupportFragmentManager(), "XposedWarningDialog");
        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ActivityUtils.DEFAULT_THEME);
        builder.setTitle(R.string.xposed_warning_title);
        builder.setMessage(R.string.xposed_warning_message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                XposedWarningDialog.this.dismiss();
            }
        });
        return builder.create();
    }

    public void setListener(XposedWarningListener l) {
        this.listener = l;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (this.listener != null) {
            this.listener.onDismissed();
        }
    }
}
