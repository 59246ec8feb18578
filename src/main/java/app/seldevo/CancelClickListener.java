/*
 * Forwards a dialog button click, with its dialog and button index, to
 * PurchaseDialogs.onNotNowClick.
 */
package app.seldevo;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener {
  public CancelClickListener() {
  }

  public final void onClick(DialogInterface dialog, int which) {
    PurchaseDialogs.onNotNowClick(dialog, which);
  }
}
