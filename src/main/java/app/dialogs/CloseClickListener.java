package app.dialogs;

import android.view.View;

import com.opera.max.ui.v2.dialogs.DialogVpnApproval;

/**
 * Forwards the close button to onCancelClick on the dialog it was built for.
 */
public final class CloseClickListener implements View.OnClickListener {
    public final DialogVpnApproval owner;

    public CloseClickListener(DialogVpnApproval owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        DialogVpnApproval.onCancelClick(owner, view);
    }
}
