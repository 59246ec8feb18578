/*
 * Runnable that passes the context and int value captured at construction to
 * PremiumFragment.showHintFor.
 */
package app.ui.listeners;

import android.content.Context;

import com.opera.max.ui.dashboard.PremiumFragment;

public final class PremiumFragmentHintRunnable implements Runnable {
   public final Context context;
   public final int value;

   public PremiumFragmentHintRunnable(Context context, int value) {
      this.context = context;
      // The value is fixed when the runnable is built, so a delayed run uses it unchanged.
      this.value = value;
   }

   @Override
   public final void run() {
      PremiumFragment.showHintFor(this.context, this.value);
   }
}
