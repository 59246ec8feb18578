/*
 * Click listener that forwards its DialogDisableThirdPartyVpn owner and the clicked view to the
 * static handleCloseClick.
 */
package app.dialogs;

import android.view.View;

import com.opera.max.ui.v2.dialogs.DialogDisableThirdPartyVpn;

public final class DisableThirdPartyVpnClickListener implements View.OnClickListener {
    /**
     * Set once in the constructor.
     */
    public final DialogDisableThirdPartyVpn owner;

    public DisableThirdPartyVpnClickListener(DialogDisableThirdPartyVpn owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        DialogDisableThirdPartyVpn.handleCloseClick(owner, view);
    }
}
