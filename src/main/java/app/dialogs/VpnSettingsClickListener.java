package app.dialogs;

import android.view.View;

import com.opera.max.ui.v2.dialogs.DialogThirdPartyVpnActivated;

/**
 * Forwards the dialog's button to onCancelButtonClick on the dialog it was built for.
 */
public final class VpnSettingsClickListener implements View.OnClickListener {
    public final DialogThirdPartyVpnActivated owner;

    public VpnSettingsClickListener(DialogThirdPartyVpnActivated owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        DialogThirdPartyVpnActivated.onCancelButtonClick(owner, view);
    }
}
