/*
 * Runnable that calls MainActivity.refreshStatus for the activity captured at construction.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.MainActivity;

public final class MainActivityRefreshRunnable implements Runnable {
   public final MainActivity activity;

   public MainActivityRefreshRunnable(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      MainActivity.refreshStatus(this.activity);
   }
}
