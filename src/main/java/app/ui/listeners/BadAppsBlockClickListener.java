/*
 * Forwards each click on a view to BadAppsToBlockDialog.onCancelClicked, passing the dialog fixed
 * at construction together with the clicked view.
 */
package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.BadAppsToBlockDialog;

public final class BadAppsBlockClickListener implements View.OnClickListener {
    public final BadAppsToBlockDialog badAppsDialog;

    public BadAppsBlockClickListener(BadAppsToBlockDialog badAppsDialog) {
        this.badAppsDialog = badAppsDialog;
    }

    @Override
    public void onClick(View view) {
        BadAppsToBlockDialog.onCancelClicked(badAppsDialog, view);
    }
}
