package app.ui.listeners;

import android.content.DialogInterface;

import com.opera.max.ui.dashboard.CardsFragment2;

/**
 * Stateless; hands the dialog and button index to CardsFragment2.closeDialog.
 */
public final class DialogClickDelegate implements DialogInterface.OnClickListener {
   @Override
   public final void onClick(DialogInterface dialog, int which) {
      CardsFragment2.closeDialog(dialog, which);
   }
}
