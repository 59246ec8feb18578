/*
 * Dialog button listener that carries a fragment, a context and a toggle state chosen when the
 * dialog was built. It hands all three, plus the dialog and the pressed button, to
 * VpnFragment.confirmStartVpn.
 */
package app.ui.listeners;

import android.content.Context;
import android.content.DialogInterface;

import com.opera.max.ui.dashboard.VpnFragment;

public final class ConnectivityDialogClickListener implements DialogInterface.OnClickListener {
    public final VpnFragment owner;
    public final Context context;
    /**
     * Fixed at construction, so confirmStartVpn sees the toggle state from when the listener was
     * created, not the state at click time.
     */
    public final boolean enabled;


    public ConnectivityDialogClickListener(VpnFragment vpnFragment, Context context, boolean toggleState) {
        owner = vpnFragment;
        this.context = context;
        enabled = toggleState;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        VpnFragment.confirmStartVpn(owner, context, enabled, dialog, which);
    }
}
