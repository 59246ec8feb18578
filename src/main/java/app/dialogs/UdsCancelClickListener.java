/*
 * Click listener that relays the clicked view and its AppMgmtUdsDialog owner to onCancelClick,
 * which ends in dismiss().
 */
package app.dialogs;

import android.view.View;

public final class UdsCancelClickListener implements View.OnClickListener {
    public final AppMgmtUdsDialog owner;

    public UdsCancelClickListener(AppMgmtUdsDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        AppMgmtUdsDialog.onCancelClick(owner, view);
    }
}
