/*
 * Dialog button listener that passes its fragment and context, then the dialog and button index,
 * to PremiumFragment.dismissContext.
 */
package app.ui.listeners;

import android.content.Context;
import android.content.DialogInterface;

import com.opera.max.ui.dashboard.PremiumFragment;

public final class PremiumContextDialogListener implements DialogInterface.OnClickListener {
   public final PremiumFragment fragment;
   public final Context context;

   public PremiumContextDialogListener(PremiumFragment fragment, Context context) {
      this.fragment = fragment;
      this.context = context;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // Takes the same arguments as PremiumContextDialogClickListener; only the target differs,
      // dismissContext instead of confirmContext.
      PremiumFragment.dismissContext(this.fragment, this.context, dialog, which);
   }
}
