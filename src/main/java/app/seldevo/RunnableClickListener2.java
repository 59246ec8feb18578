/*
 * Wraps a Runnable so a dialog button can pass it to SeldeVoDialogs.onRunIfPresentClick. The
 * listener never runs the action itself and leaves that choice to the callee.
 */
package app.seldevo;

import android.content.DialogInterface;

/**
 * Forwards the click and the action to SeldeVoDialogs.onRunIfPresentClick.
 */
public final class RunnableClickListener2 implements DialogInterface.OnClickListener {
    public final Runnable action;

    public RunnableClickListener2(Runnable action) {
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SeldeVoDialogs.onRunIfPresentClick(action, dialog, which);
    }
}
