/*
 * Builds and shows themed alert dialogs with an OK action and a cancel button that only dismisses,
 * optionally tracked by a DialogHolder. The holder keeps at most one live dialog. Attaching a new
 * one dismisses the previous one, and each dialog's DialogDismissListener routes back through
 * onDialogDismissed to clear the holder when that dialog goes away.
 */
package app.dialogs;

import com.opera.max.global.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import app.ui.ActivityUtils;

public abstract class AlertDialogs {
    public static void dismissOnClick(DialogInterface dialog, int which) {
        dismissDialogInterface(dialog, which);
    }

    public static void onDialogDismissed(DialogHolder holder, AlertDialog dialog, DialogInterface d) {
        handleDismiss(holder, dialog, d);
    }

    private static void handleDismiss(DialogHolder holder, AlertDialog dialog, DialogInterface d) {
        holder.releaseDialog(dialog);
    }

    private static void dismissDialogInterface(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public static void showAlert(Context ctx, Drawable icon, int titleResId, String message, int okResId, DialogInterface.OnClickListener okListener, DialogHolder holder) {
        showAlertDialog(ctx, icon, ctx.getString(titleResId), message, okResId, okListener, holder);
    }

    public static void showAlertDialog(Context ctx, Drawable icon, String title, String message, int okResId, DialogInterface.OnClickListener okListener, DialogHolder holder) {
        AlertDialog dialog = new AlertDialog.Builder(ctx, ActivityUtils.DEFAULT_THEME).setIcon(icon).setTitle(title).setMessage(message).setPositiveButton(okResId, okListener).setNegativeButton(R.string.cancel, new DismissClickListener()).show();
        // Without a holder the dialog is still shown, but nothing tracks it or dismisses it later.
        if (dialog != null && holder != null) {
            dialog.setOnDismissListener(new DialogDismissListener(holder, dialog));
            holder.attachDialog(dialog);
        }
    }

    public static class DialogHolder {
        private AlertDialog dialog;

        /**
         * The identity check stops a late dismissal of an older dialog from clearing a newer one.
         * For example, the holder has A, and attaching B dismisses A and stores B; A's release
         * then finds B stored and leaves it, whichever order these run in.
         */
        private void releaseDialog(AlertDialog dialog) {
            if (this.dialog == dialog) {
                this.dialog = null;
            }
        }

        private void attachDialog(AlertDialog dialog) {
            if (this.dialog != dialog) {
                dismiss();
                this.dialog = dialog;
            }
        }

        public void dismiss() {
            Dialog current = this.dialog;
            if (current != null) {
                current.dismiss();
                this.dialog = null;
            }
        }
    }
}
