/*
 * Captures a VpnFragment, three booleans and a context when built. On each dialog button click it
 * hands them in that order, with the dialog and button index, to VpnFragment.confirmSettings.
 */
package app.ui.listeners;

import android.content.Context;
import android.content.DialogInterface;

import com.opera.max.ui.dashboard.VpnFragment;

public final class SettingsConfirmListener implements DialogInterface.OnClickListener {
    public final VpnFragment settingsDialog;
    /**
     * The three flags are values copied at construction; later changes to whatever they were read
     * from do not reach this listener.
     */
    public final boolean checkedFirst;
    public final boolean checkedSecond;
    public final boolean checkedThird;
    public final Context context;

    public SettingsConfirmListener(VpnFragment settingsDialog, boolean checkedFirst, boolean checkedSecond, boolean checkedThird, Context context) {
        this.settingsDialog = settingsDialog;
        this.checkedFirst = checkedFirst;
        this.checkedSecond = checkedSecond;
        this.checkedThird = checkedThird;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        VpnFragment.confirmSettings(settingsDialog, checkedFirst, checkedSecond, checkedThird, context, dialogInterface, which);
    }
}
