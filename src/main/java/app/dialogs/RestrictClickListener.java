/*
 * Fixes the dialog, the canRestrict and openSettings flags and the app info when the button is
 * bound. Each click passes exactly those values and the view to the dialog's static handler, which
 * decides what the button does.
 */
package app.dialogs;

import android.view.View;

import com.opera.max.ui.v2.dialogs.StealthAppRiskDialog;
import com.opera.max.web.AppManager;

/**
 * Forwards the action button to onActionClick with the values given at construction.
 */
public final class RestrictClickListener implements View.OnClickListener {
    public final StealthAppRiskDialog owner;
    public final boolean canRestrict;
    public final AppManager.AppInfo appInfo;
    public final boolean openSettings;

    public RestrictClickListener(StealthAppRiskDialog owner, boolean canRestrict, AppManager.AppInfo appInfo, boolean openSettings) {
        this.owner = owner;
        this.canRestrict = canRestrict;
        this.appInfo = appInfo;
        this.openSettings = openSettings;
    }

    @Override
    public final void onClick(View view) {
        // Arguments go in the constructor's order, with the clicked view appended last.
        StealthAppRiskDialog.onActionClick(owner, canRestrict, appInfo, openSettings, view);
    }
}
