/*
 * Routes each view click to BadAppsToBlockDialog.onConfirmClicked, passing the dialog held since
 * construction and the clicked view.
 */
package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.BadAppsToBlockDialog;

public final class BadAppsClickListener implements View.OnClickListener {
    public final BadAppsToBlockDialog dialog;

    public BadAppsClickListener(BadAppsToBlockDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        BadAppsToBlockDialog.onConfirmClicked(dialog, view);
    }
}
