/*
 * Dialog button listener that passes its fragment and context, then the dialog and button index,
 * to PremiumFragment.confirmContext.
 */
package app.ui.listeners;

import android.content.Context;
import android.content.DialogInterface;

import com.opera.max.ui.dashboard.PremiumFragment;

public final class PremiumContextDialogClickListener implements DialogInterface.OnClickListener {
   public final PremiumFragment fragment;
   public final Context context;

   /**
    * Both values are fixed at construction and reused on every click.
    */
   public PremiumContextDialogClickListener(PremiumFragment fragment, Context context) {
      this.fragment = fragment;
      this.context = context;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      PremiumFragment.confirmContext(this.fragment, this.context, dialog, which);
   }
}
