/*
 * Runnable that calls MainActivity.onPageSettled for the activity captured at construction.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.MainActivity;

public final class MainActivityRunnable implements Runnable {
   public final MainActivity activity;

   public MainActivityRunnable(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      MainActivity.onPageSettled(this.activity);
   }
}
