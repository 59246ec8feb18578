/*
 * Captures a VpnFragment, a context, a StateFlags value and a boolean, then on each dialog button
 * click passes them with the dialog and button index to VpnFragment.confirmService.
 */
package app.ui.listeners;

import android.content.Context;
import android.content.DialogInterface;

import com.opera.max.ui.dashboard.VpnFragment;
import com.opera.max.web.WebConnectionManager;

public final class ServiceConfirmListener implements DialogInterface.OnClickListener {
    public final VpnFragment owner;
    public final Context context;
    public final WebConnectionManager.StateFlags callback;
    /**
     * Fixed when the listener is built, so later changes to the source value do not reach this
     * click.
     */
    public final boolean flag;

    public ServiceConfirmListener(VpnFragment owner, Context context, WebConnectionManager.StateFlags onComplete, boolean option) {
        this.owner = owner;
        this.context = context;
        this.callback = onComplete;
        this.flag = option;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        VpnFragment.confirmService(owner, context, callback, flag, dialogInterface, which);
    }
}
