/*
 * On a dialog click, passes the stored action, the dialog and the button index to
 * PurchaseDialogs.onRunIfPresentClick, with no null check on the action here.
 */
package app.seldevo;

import android.content.DialogInterface;

public final class RunnableDialogClickListener implements DialogInterface.OnClickListener {
  public final Runnable action;

  public RunnableDialogClickListener(Runnable action) { this.action = action; }

  public final void onClick(DialogInterface dialog, int which) {
    PurchaseDialogs.onRunIfPresentClick(action, dialog, which);
  }
}
