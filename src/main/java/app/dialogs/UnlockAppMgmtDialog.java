/*
 * Shows an upgrade prompt and reports the user's choice to the hosting activity when that activity
 * implements UnlockHost. onAttach captures the host. The Upgrade and Cancel buttons reach
 * onPositiveClicked and onNegativeClicked through UnlockPositiveListener and
 * UnlockNegativeListener, and onCancel covers cancellation. Each notify method clears host after
 * calling it, so one attach produces at most one callback.
 */
package app.dialogs;

import com.opera.max.global.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import app.ui.ActivityUtils;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.PromoStringKey;
import com.opera.max.util.ResourceMapper;

public class UnlockAppMgmtDialog extends DialogFragment {
    /**
     * Null when the activity does not implement UnlockHost, or after a notification; notifications
     * then do nothing.
     */
    private UnlockHost host;

    public static void onNegativeUnlock(UnlockAppMgmtDialog owner, DialogInterface dialog, int button) {
        owner.onNegativeClicked(dialog, button);
    }

    public static void onPositiveUnlock(UnlockAppMgmtDialog owner, DialogInterface dialog, int button) {
        owner.onPositiveClicked(dialog, button);
    }

    public static void dismissIfShown(AppCompatActivity activity) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("UnlockAppMgmtDialog");
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public static void showUnlockDialog(AppCompatActivity activity) {
        // The tag lookup avoids adding a second copy; the commit itself is left to
        // ActivityUtils.commitFragmentIfAllowed.
        if (activity.getSupportFragmentManager().findFragmentByTag("UnlockAppMgmtDialog") == null) {
            ActivityUtils.commitFragmentIfAllowed(activity.getSupportFragmentManager(), new UnlockAppMgmtDialog(), "UnlockAppMgmtDialog");
        }
    }

    private void notifyHostConfirmed() {
        // Reading into a local and clearing after the call means a second notification from
        // another path finds null and is skipped.
        UnlockHost host = this.host;
        if (host != null) {
            host.onUnlockAccepted();
            this.host = null;
        }
    }

    private void notifyHostCancelled() {
        UnlockHost host = this.host;
        if (host != null) {
            host.onUnlockDeclined();
            this.host = null;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext(), ActivityUtils.DEFAULT_THEME);
        dialog.setIcon(DrawableHelper.getTintedDrawable(getContext(), R.drawable.ic_premium, R.dimen.icon_size, R.color.icon_color));
        dialog.setTitle(ResourceMapper.getSettingsStringId(PromoStringKey.DREAM_UPGRADE_TO_PREMIUM_HEADER));
        dialog.setMessage(ResourceMapper.getSettingsStringId(PromoStringKey.DREAM_UPGRADE_TO_PREMIUM_OR_PAID_VPN_PLAN_TO_UNLOCK_THIS_FUNCTION));
        dialog.setPositiveButton(ResourceMapper.getSettingsStringId(PromoStringKey.SS_UPGRADE_OPT), new UnlockPositiveListener(this));
        dialog.setNegativeButton(R.string.cancel, new UnlockNegativeListener(this));
        Dialog alertDialog = dialog.create();
        // With outside touches ignored, cancellation reaches onCancel only by other means, such as
        // the back key.
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    private void onPositiveClicked(DialogInterface dialog, int button) {
        // dismiss() does not route through onCancel, so this click yields at most the one accepted
        // notification.
        dismiss();
        notifyHostConfirmed();
    }

    private void onNegativeClicked(DialogInterface dialog, int button) {
        dismiss();
        notifyHostCancelled();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        notifyHostCancelled();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof UnlockHost) {
            this.host = (UnlockHost) activity;
        }
    }

    public interface UnlockHost {
        void onUnlockAccepted();

        void onUnlockDeclined();
    }
}
