/*
 * Preference base class that builds a fresh dialog from createDialog on each click and holds it
 * until it closes. Because it registers itself as the dismiss listener, onDismiss clears the
 * reference and the next click builds a new dialog, while a click during an open dialog does
 * nothing.
 */
package com.opera.max.ui.v2.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Preference that opens the dialog its subclass builds in createDialog when clicked; onDismiss is
 * called when that dialog closes, however it closes.
 */
public abstract class CustomDialogPreference extends Preference implements DialogInterface.OnDismissListener {

    private Dialog dialog;

    public CustomDialogPreference(Context context) {
        super(context);
    }

    public CustomDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    protected abstract Dialog createDialog();

    @Override
    protected void onClick() {
        // Stops a second click from stacking another dialog over the one already open.
        if (dialog != null && dialog.isShowing())
            return;
        dialog = createDialog();
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    public void dismissDialog() {
        // Does nothing when no dialog is held; dismissing one triggers onDismiss, which clears the
        // field.
        if (dialog != null)
            dialog.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.dialog = null;
    }
}
