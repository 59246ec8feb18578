/*
 * Stateless dialog listener: any button press forwards the dialog and the button id to the static
 * VpnFragment.dismissPrompt.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.opera.max.ui.dashboard.VpnFragment;

public final class ConnectivityDialogOkListener implements DialogInterface.OnClickListener {
    public ConnectivityDialogOkListener() {
    }


    @Override
    public final void onClick(DialogInterface dialog, int which) {
        VpnFragment.dismissPrompt(dialog, which);
    }
}
