/*
 * Drives two plan dialogs: a loading dialog shown while a subscription fetch runs, and a
 * non-cancelable prompt offering retry or cancel. show tries to start a fetch behind the loading
 * dialog and falls back to the prompt when no fetch starts, while showQuiet only brings up the
 * prompt. The fetch callback, the closing of the loading dialog and the retry button all lead back
 * into showDialog, which closes everything once the server reports plans. The static methods pass
 * button and dismiss events from outside listener objects into the private handlers.
 */
package com.opera.max.ui.dashboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import res.Colors;
import res.IconRes;
import res.Ids;
import res.Layouts;
import res.Strings;

import app.ui.ActivityUtils;

import app.seldevo.PlanUtils;
import app.seldevo.VpnManager;

class DialogManager {
    /**
     * Loading dialog, non-null only while a fetch is outstanding; while it is set, showDialog
     * returns at once.
     */
    private AlertDialog alertDialog;
    private final Context context;
    /**
     * Retry/cancel prompt, cleared when it is closed by code or reported dismissed.
     */
    private AlertDialog secondaryDialog;
    /**
     * Callback of the running fetch; a callback that no longer matches this field ignores its
     * result.
     */
    private VpnManager.FetchCallback listener;
    DialogManager(Context c) {
        this.context = c;
    }

    public static void cancelClicked(DialogManager manager, DialogInterface dialog, int whichButton) {
        manager.onCancel(dialog, whichButton);
    }

    public static void secondaryDismissed(DialogManager manager, AlertDialog dialog, DialogInterface ii) {
        manager.onSecondaryDismissed(dialog, ii);
    }

    public static void primaryDismissed(DialogManager manager, AlertDialog dialog, DialogInterface ii) {
        manager.onPrimaryDismissed(dialog, ii);
    }

    public static void retryClicked(DialogManager manager, DialogInterface dialog, int whichButton) {
        manager.onRetry(dialog, whichButton);
    }

    /**
     * The field is cleared before dismiss, so onSecondaryDismissed, which compares against the
     * field, finds no match and does nothing for a close made by code.
     */
    private void dismissSecondary() {
        if (secondaryDialog != null) {
            final AlertDialog dialog = secondaryDialog;
            secondaryDialog = null;
            dialog.dismiss();
        }
    }

    /**
     * Same ordering as dismissSecondary: clearing first keeps onPrimaryDismissed from reopening
     * the prompt when code closes the loading dialog.
     */
    private void dismissPrimary() {
        if (alertDialog != null) {
            final AlertDialog dialog = alertDialog;
            alertDialog = null;
            dialog.dismiss();
        }
    }

    /**
     * Only a loading dialog that is still current reaches the body, meaning it closed without
     * dismissPrimary; the fetch callback is dropped and showQuiet reopens the prompt, or closes
     * all if plans have arrived.
     */
    private void onPrimaryDismissed(AlertDialog dialog, DialogInterface ii) {
        if (alertDialog == dialog) {
            alertDialog = null;
            unregisterListener();
            showQuiet();
        }
    }

    private void onRetry(DialogInterface dialog, int whichButton) {
        showDialog(true);
    }

    private void onCancel(DialogInterface dialog, int whichButton) {
        dismissSecondary();
    }

    private void onSecondaryDismissed(AlertDialog dialog, DialogInterface ii) {
        if (secondaryDialog == dialog)
            secondaryDialog = null;
    }

    private void unregisterListener() {
        if (listener != null) {
            VpnManager.getInstance().removeFetchCallback(listener);
            listener = null;
        }
    }

    /**
     * true starts a fetch behind a loading dialog; false only shows the prompt. Nothing happens
     * while the loading dialog is up. Plans from the server close everything instead.
     */
    private void showDialog(boolean flag) {
        if (alertDialog != null)
            return;

        if (VpnManager.getInstance().hasServerPlans()) {
            dismissAll();
        } else {
            if (flag) {
                final VpnManager.FetchCallback listenerLoop = new VpnManager.FetchCallback() {
                    public void onSubscriptionChanged(boolean isSuccess) {
                        // Ignores results from a callback that was unregistered or replaced, so a
                        // late fetch cannot close a newer dialog.
                        if (listener == this) {
                            dismissPrimary();
                            unregisterListener();
                            if (isSuccess)
                                Toast.makeText(ActivityUtils.createThemedContext(context), Strings.subscription_updated, Toast.LENGTH_SHORT).show();

                            // Closes everything if plans are now known; otherwise reopens the
                            // prompt without starting another fetch.
                            showQuiet();
                        }
                    }
                };

                // The loading dialog appears only when this call returns true; otherwise control
                // falls through to the prompt below.
                if (VpnManager.getInstance().fetchSubscription(listenerLoop, 1500L)) {
                    // The prompt is closed first so that the check below sees the loading dialog
                    // and does not reopen the prompt.
                    dismissSecondary();
                    View loadingView = LayoutInflater.from(context).inflate(Layouts.dialog_loading, null, false);
                    ((TextView)loadingView.findViewById(Ids.loading_text)).setText(Strings.loading_message);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME);
                    builder.setView(loadingView);
                    AlertDialog dialog = builder.create();
                    dialog.setOnDismissListener(new DialogDismissListener2(this, dialog));
                    Window window = dialog.getWindow();
                    if (window != null)
                        window.setGravity(Gravity.CENTER);

                    alertDialog = dialog;
                    listener = listenerLoop;
                    dialog.show();
                }
            }

            // Reached when flag is false or no fetch started; skips when either dialog is already
            // up, so repeated calls never stack prompts.
            if (alertDialog == null && secondaryDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME);
                builder.setIcon(PlanUtils.getPremiumPlusIcon(context, IconRes.plan_dialog_icon, Colors.exposed_color));
                builder.setTitle(Strings.plan_dialog_title);
                builder.setMessage(Strings.plan_dialog_message);
                builder.setCancelable(false);
                builder.setPositiveButton(Strings.retry, new RetryClickListener(this));
                builder.setNegativeButton(Strings.cancel, new CancelClickListener(this));
                AlertDialog dialog = builder.create();
                dialog.setOnDismissListener(new PromptDismissListener(this, dialog));
                secondaryDialog = dialog;
                dialog.show();
            }
        }
    }

    boolean isShowing() {
        return alertDialog != null || secondaryDialog != null;
    }

    /**
     * Unregistering after both closes also covers a fetch still running behind a loading dialog
     * closed here.
     */
    void dismissAll() {
        dismissPrimary();
        dismissSecondary();
        unregisterListener();
    }

    void show() {
        showDialog(true);
    }

    void showQuiet() {
        showDialog(false);
    }
}
