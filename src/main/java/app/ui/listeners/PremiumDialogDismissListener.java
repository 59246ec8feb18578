/*
 * Stateless dialog button listener that forwards the dialog and button index to
 * PremiumFragment.onDialogDismiss.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.opera.max.ui.dashboard.PremiumFragment;

public final class PremiumDialogDismissListener implements DialogInterface.OnClickListener {
   @Override
   public final void onClick(DialogInterface dialog, int which) {
      PremiumFragment.onDialogDismiss(dialog, which);
   }
}
