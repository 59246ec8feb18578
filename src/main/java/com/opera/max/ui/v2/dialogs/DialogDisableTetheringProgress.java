/*
 * Shows a progress screen while tethering is being turned off, and closes it once tethering has
 * stopped, but not before three seconds after it opened. The tethering listener and the initial
 * check in onCreate both call scheduleFinish. It either finishes at once or arms finishTimer for
 * the remaining time, and finishScheduled keeps later state changes from arming the timer again.
 * onDestroy cancels the timer and removes the listener.
 */
package com.opera.max.ui.v2.dialogs;

import app.resources.ResourceIds;
import app.resources.ResourceIds4;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateUtils;

import app.ui.ActivityUtils;

import com.opera.max.util.LooperTask;
import com.opera.max.web.TetheringManager;

import app.ui.listeners.BaseActivity;

public class DialogDisableTetheringProgress extends BaseActivity {
    /**
     * Three seconds, measured from startTime on the elapsed-realtime clock.
     */
    private static final long MINIMUM_SHOW_TIME_MS = 3 * DateUtils.SECOND_IN_MILLIS;

    private TetheringManager tetheringManager;
    private boolean finishScheduled;
    private long startTime;
    /**
     * Runs on every tethering change, but only a change to not tethering leads to closing.
     */
    private final TetheringManager.TetherListener stateListener = new TetheringManager.TetherListener() {
        @Override
        public void onChanged() {
            if (!tetheringManager.isTethering()) {
                scheduleFinish();
            }
        }
    };
    private final LooperTask finishTimer = new LooperTask() {
        @Override
        protected void runTask() {
            finish();
        }
    };

    public static void launch(Context context) {
        // Nothing opens when tethering is already off.
        if (TetheringManager.getInstance(context).isTethering()) {
            Intent intent = new Intent(context, DialogDisableTetheringProgress.class);
            ActivityUtils.startActivitySafely(context, intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tetheringManager = TetheringManager.getInstance(this);
        // Recorded before any scheduling so scheduleFinish can work out the remaining time;
        // elapsedRealtime is not affected by wall-clock changes.
        startTime = SystemClock.elapsedRealtime();
        setContentView(ResourceIds4.layoutProgress);
        DialogViews.setMessageResId(this, ResourceIds.resId2131821691);
        // The listener is added before the isTethering check, so a stop that happens between the
        // two still reaches scheduleFinish through the listener.
        tetheringManager.addListener(stateListener);

        if (!tetheringManager.isTethering()) {
            scheduleFinish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops a pending finish from running after the activity is destroyed.
        finishTimer.cancel();
        tetheringManager.removeListener(stateListener);
    }

    private void scheduleFinish() {
        if (!finishScheduled) {
            // Example: opened at 10000 ms and tethering stopped at 11200 ms gives finishTime 13000
            // and a delay of 1800 ms, so the timer is set. A stop at 14000 ms gives a delay of
            // -1000, so finish runs at once without setting finishScheduled.
            long finishTime = startTime + MINIMUM_SHOW_TIME_MS;
            long delay = finishTime - SystemClock.elapsedRealtime();
            if (delay > 0)
            {
                finishTimer.schedule(delay);
                finishScheduled = true;
            }
            else {
                finish();
            }
        }
    }
}
