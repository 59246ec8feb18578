/*
 * Runnable that calls MainActivity.onStatusTimeout for the activity captured at construction.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.MainActivity;

public final class MainActivityDelayedRunnable implements Runnable {
   public final MainActivity activity;

   public MainActivityDelayedRunnable(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      MainActivity.onStatusTimeout(this.activity);
   }
}
