/*
 * Click listener that relays the view and its AppMgmtUdsDialog owner to onEnableClick, which calls
 * UDSUtils.enable and then dismisses.
 */
package app.dialogs;

import android.view.View;

public final class UdsEnableClickListener implements View.OnClickListener {
    public final AppMgmtUdsDialog owner;

    public UdsEnableClickListener(AppMgmtUdsDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        AppMgmtUdsDialog.onEnableClick(owner, view);
    }
}
