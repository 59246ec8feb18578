/*
 * Forwards a dialog button click, with its dialog and button index, to
 * PurchaseDialogs.onCancelAction.
 */
package app.seldevo;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
  public DismissClickListener() {
  }

  public final void onClick(DialogInterface dialog, int which) {
    PurchaseDialogs.onCancelAction(dialog, which);
  }
}
