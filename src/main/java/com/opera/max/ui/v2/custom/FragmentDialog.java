/*
 * Wraps a single AlertDialog that shows one message for a Fragment. The constructor builds the
 * dialog when the fragment has a context. setMessage updates the text and shows the dialog the
 * first time it is called. A user cancel goes through DialogCancelListener to onCancel, which
 * resets the state and calls onDismissed. dismiss() detaches the fragment first and never calls
 * onDismissed. After either path the dialog is not rebuilt, so setMessage keeps returning false.
 */
package com.opera.max.ui.v2.custom;

import app.resources.ResourceIds3;
import app.resources.ResourceIds4;
import app.ui.ActivityUtils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public abstract class FragmentDialog {
    private AlertDialog dialog;
    private TextView messageView;
    private Fragment fragment;
    private boolean shown;

    /**
     * Without a context, dialog stays null and every setMessage call returns false.
     */
    protected FragmentDialog(Fragment fragment) {
        this.fragment = fragment;

        Context context = fragment.getContext();
        if (context != null) {
            createDialog(context);
        }
    }

    private void createDialog(Context context) {
        View view = LayoutInflater.from(context).inflate(ResourceIds4.messageDialog, null, false);
        messageView = (TextView) view.findViewById(ResourceIds3.dialogMessage);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME);
        builder.setView(view);

        builder.setOnCancelListener(new DialogCancelListener(this));

        dialog = builder.create();
        // Only cancellation, not a touch outside, triggers the cancel path.
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(17);
        }
    }

    private void onCancel(DialogInterface dialogInterface) {
        // Once dismiss() has cleared the fragment, a late cancel is ignored and onDismissed is not
        // called.
        if (this.fragment != null) {
            reset();
            onDismissed();
        }
    }

    protected Context getContext() {
        return fragment != null ? fragment.getContext() : null;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public static void handleCancel(FragmentDialog fragmentDialog, DialogInterface dialogInterface) {
        fragmentDialog.onCancel(dialogInterface);
    }

    public void dismiss() {
        // The fragment is cleared before the dialog is dismissed so that onCancel treats any later
        // cancel as already handled.
        fragment = null;
        if (dialog != null) {
            dialog.dismiss();
        }
        reset();
    }

    protected abstract void onDismissed();

    /**
     * Drops the dialog and view references and the shown flag. Subclasses that override this
     * should call super.
     */
    protected void reset() {
        dialog = null;
        messageView = null;
        shown = false;
    }

    /**
     * Returns whether the message was applied. dialog.show() runs only on the first successful
     * call, and later calls just swap the text.
     */
    protected boolean setMessage(int resId) {
        if (dialog == null || messageView == null)
            return false;

        messageView.setText(resId);
        if (!shown) {
            shown = true;
            dialog.show();
        }

        return true;
    }
}
