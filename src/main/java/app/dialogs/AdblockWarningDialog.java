/*
 * Shows a one-button warning dialog under the "AdblockWarningDialog" tag when shouldShowAdblock
 * finds a specific package installed and its other conditions hold. The checkbox shows the inverse
 * of the showAdblockWarning setting. Through AdblockCheckedListener it writes that setting on
 * every toggle, not on OK. AdblockClickListener only dismisses.
 */
package app.dialogs;

import com.opera.max.global.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.ui.ActivityUtils;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.util.Clock;
import com.opera.max.web.AppManager;

public class AdblockWarningDialog extends BaseDialogFragment {
    public static void onAdblockCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        setBlockingEnabled(buttonView, isChecked);
    }

    public static void onAdblockClick(DialogInterface dialog, int which) {
        dismissDialog(dialog, which);
    }

    public static void dismissAdblockDialog(FragmentActivity activity) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AdblockWarningDialog");
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Returns false when the AppManager singleton is unavailable, when the package is unknown, or
     * when it is known but not installed.
     */
    private static boolean isAdblockPlusInstalled() {
        AppManager an = AppManager.getInstance();
        if (an == null) {
            return false;
        }
        AppManager.AppInfo abpInfo = an.findAppByPackage("org.adblockplus.android", 0);
        if (abpInfo == null || !abpInfo.isInstalled()) {
            return false;
        }
        return true;
    }

    private static boolean isProxyLocal() {
        // Reads the JVM-wide http.proxyHost property. An unset property yields false, and
        // "LOCALHOST" matches because the compare ignores case. The numeric address must match
        // exactly.
        String proxyHost = System.getProperty("http.proxyHost");
        return proxyHost != null && (proxyHost.equalsIgnoreCase("localhost") || proxyHost.equals("127.0.0.1"));
    }

    /**
     * All four must hold: the setting is on, the package is installed, the proxy host is not
     * loopback, and Clock.isConnected reports true. The first check that fails returns false.
     */
    private static boolean shouldShowAdblock(Context context) {
        if (!AppSettings.getInstance(context).showAdblockWarning.getValue()) {
            return false;
        }
        if (!isAdblockPlusInstalled()) {
            return false;
        }
        if (isProxyLocal()) {
            return false;
        }
        if (!Clock.isConnected(context)) {
            return false;
        }
        return true;
    }

    public static boolean showIfNeeded(FragmentActivity activity) {
        // The tag check keeps a second copy from being added while one is already registered. A
        // false result tells the caller nothing was shown.
        if (!shouldShowAdblock(activity) || activity.getSupportFragmentManager().findFragmentByTag("AdblockWarningDialog") != null) {
            return false;
        }
        new AdblockWarningDialog().show(activity.getSupportFragmentManager(), "AdblockWarningDialog");
        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), ActivityUtils.DEFAULT_THEME);
        dialog.setTitle(R.string.adblock_warning_title);
        dialog.setMessage(R.string.adblock_warning_message);
        FrameLayout flContainer = new FrameLayout(dialog.getContext());
        LayoutInflater.from(dialog.getContext()).inflate(R.layout.dialog_checkbox, flContainer);
        AppCompatCheckBox dontAskAgain = (AppCompatCheckBox) flContainer.findViewById(R.id.checkbox);
        dontAskAgain.setText(R.string.dont_show_again);
        // The box means "do not show again", so it starts checked when the setting is false. For
        // example, showAdblockWarning true leaves it unchecked.
        dontAskAgain.setChecked(!AppSettings.getInstance(dialog.getContext()).showAdblockWarning.getValue());
        dontAskAgain.setOnCheckedChangeListener(new AdblockCheckedListener());
        dialog.setView(flContainer);
        dialog.setPositiveButton(R.string.ok, new AdblockClickListener());
        return dialog.create();
    }

    private static void setBlockingEnabled(CompoundButton dontAskAgain, boolean isChecked) {
        // Stores the inverse: checking the box sets showAdblockWarning to false, so the next
        // shouldShowAdblock call returns false at its first check.
        AppSettings.getInstance(dontAskAgain.getContext()).showAdblockWarning.setValue(!isChecked);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
