package app.dialogs;

import android.view.View;

import com.opera.max.ui.v2.dialogs.DialogVpnApproval;
import com.opera.max.ui.v2.timeline.DataMode;

/**
 * Forwards the approve button to onApproveClick with the mode the dialog was opened for.
 */
public final class ApproveClickListener implements View.OnClickListener {
    public final DialogVpnApproval owner;
    public final DataMode mode;

    public ApproveClickListener(DialogVpnApproval owner, DataMode mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        DialogVpnApproval.onApproveClick(owner, mode, view);
    }
}
