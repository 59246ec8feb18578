/*
 * Carries the device info and the web app entry given at construction. Each click passes them
 * unchanged, with the clicked view, to the dialog's static handler, which does the opening.
 */
package app.dialogs;

import android.view.View;

import model.DeviceInfo;
import com.opera.max.ui.v2.dialogs.StealthAppRiskDialog;
import com.opera.max.webapps.WebAppManager;

/**
 * Opens the web app's details through onOpenWebAppClick with the values given at construction.
 */
public final class OpenWebAppListener implements View.OnClickListener {
    public final DeviceInfo settings;
    public final WebAppManager.WebAppEntry entry;

    public OpenWebAppListener(DeviceInfo settings, WebAppManager.WebAppEntry entry) {
        this.settings = settings;
        this.entry = entry;
    }

    @Override
    public final void onClick(View view) {
        StealthAppRiskDialog.onOpenWebAppClick(settings, entry, view);
    }
}
