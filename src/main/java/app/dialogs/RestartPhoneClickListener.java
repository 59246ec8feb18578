/*
 * Dialog button listener that passes the dialog and button code to
 * DialogRestartPhone.RestartPhoneDialog.onDismissClick; it keeps no state of its own.
 */
package app.dialogs;

import android.content.DialogInterface;

import com.opera.max.ui.v2.dialogs.DialogRestartPhone;

public final class RestartPhoneClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DialogRestartPhone.RestartPhoneDialog.onDismissClick(dialog, which);
    }
}
