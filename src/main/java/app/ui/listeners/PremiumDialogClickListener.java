/*
 * Stateless dialog button listener that forwards the dialog and button index to
 * PremiumFragment.onDialogOk.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.opera.max.ui.dashboard.PremiumFragment;

public final class PremiumDialogClickListener implements DialogInterface.OnClickListener {
   @Override
   public final void onClick(DialogInterface dialog, int which) {
      PremiumFragment.onDialogOk(dialog, which);
   }
}
