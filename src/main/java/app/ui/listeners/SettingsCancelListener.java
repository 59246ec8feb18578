/*
 * On each dialog button click, calls VpnFragment.dismissAction with the fragment and context
 * captured at construction, plus the clicked dialog and button index.
 */
package app.ui.listeners;

import android.content.Context;
import android.content.DialogInterface;

import com.opera.max.ui.dashboard.VpnFragment;

public final class SettingsCancelListener implements DialogInterface.OnClickListener {
    public final VpnFragment owner;
    public final Context context;

    public SettingsCancelListener(VpnFragment owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        VpnFragment.dismissAction(owner, context, dialogInterface, which);
    }
}
