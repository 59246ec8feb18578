/*
 * On each dialog button click, calls VpnFragment.confirmOption with the fragment, context and
 * boolean captured at construction, plus the clicked dialog and button index.
 */
package app.ui.listeners;

import android.content.Context;
import android.content.DialogInterface;

import com.opera.max.ui.dashboard.VpnFragment;

public final class SettingsOptionListener implements DialogInterface.OnClickListener {
    public final VpnFragment owner;
    public final Context context;
    public final boolean flag;

    public SettingsOptionListener(VpnFragment owner, Context context, boolean option) {
        this.owner = owner;
        this.context = context;
        this.flag = option;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        VpnFragment.confirmOption(owner, context, flag, dialogInterface, which);
    }
}
