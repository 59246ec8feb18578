/*
 * Repeatedly asks VpnManager for a fetch on the main looper, spacing requests further apart while
 * the device stays connected. start begins a run for a connection mode and ticks at once; each
 * tick schedules the next, so a run lasts until reset or cancelTimer stops it. A lastTime of zero
 * means no run is active.
 */
package app.seldevo;

import android.os.Looper;
import android.os.SystemClock;

import com.opera.max.BoostApplication;
import com.opera.max.util.LooperTask;
import com.opera.max.web.ConnectivityMonitor;

class BackoffTimer {
    private int connectionType;
    private long lastTime;
    private long backoffCount;
    private final LooperTask handler = new LooperTask(Looper.getMainLooper()) {
        @Override
        protected void runTask() {
            BackoffTimer.this.onTick();
        }
    };

    static long now() {
        return SystemClock.elapsedRealtime();
    }

    private void cancelTimer() {
        this.handler.cancel();
    }

    private void onTick() {
        if (ConnectivityMonitor.getInstance(BoostApplication.getAppContext()).isConnected()) {
            VpnManager.getInstance().scheduleFetch(false);
            this.backoffCount++;
        } else {
            this.backoffCount = 0;
        }

        // Disconnected ticks retry every 30000 ms; each connected tick in a row adds 30000 ms,
        // e.g. the third waits 120000 ms, up to the 900000 ms cap.
        long delay = (this.backoffCount + 1) * 30000L;
        if (delay > 900000L) {
            delay = 900000L;
        }
        this.handler.schedule(delay);
    }

    void checkTimeout(long now, int mode) {
        // Only a started run whose start lies before now is touched: the same mode resets
        // everything, another mode cancels the tick but keeps lastTime.
        if (this.lastTime != 0L && now > this.lastTime) {
            if (this.connectionType == mode) {
                reset();
            } else {
                cancelTimer();
            }
        }
    }

    void start(int mode) {
        if (this.lastTime != 0L) {
            if (this.connectionType == mode)
                return;
            reset();
        }
        this.lastTime = now();
        this.connectionType = mode;
        onTick();
    }

    void reset() {
        this.lastTime = 0L;
        this.connectionType = 0;
        this.backoffCount = 0L;
        cancelTimer();
    }
}
