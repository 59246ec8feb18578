/*
 * Forwards a dialog button click, with its dialog and button index, to
 * PurchaseDialogs.onAcceptClick.
 */
package app.seldevo;

import android.content.DialogInterface;

public final class OkClickListener implements DialogInterface.OnClickListener {
  public OkClickListener() {
  }

  public final void onClick(DialogInterface dialog, int which) {
    PurchaseDialogs.onAcceptClick(dialog, which);
  }
}
