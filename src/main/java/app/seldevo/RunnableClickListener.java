/*
 * On a view click, runs the stored action through VpnSkuSelectionDialog.runOnClick, which just
 * calls action.run(), so a null action throws there.
 */
package app.seldevo;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
  public final Runnable action;

  public RunnableClickListener(Runnable action) {
    this.action = action;
  }

  public final void onClick(View v) {
    VpnSkuSelectionDialog.runOnClick(action, v);
  }
}
