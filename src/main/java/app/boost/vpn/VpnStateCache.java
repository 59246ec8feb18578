/*
 * Collects per-package rule and socket traffic figures into a pending VpnState until a consumer
 * takes them. When a merge changes an empty pending state, the registered ChangeListener is
 * scheduled on its looper. takePendingState hands over the accumulated state, cancels that
 * callback and starts a new empty state. Setting a listener while state is waiting schedules it at
 * once.
 */
package app.boost.vpn;

import ipc.VpnStatus;

import android.os.Handler;
import android.os.Looper;

import java.util.Collection;

public class VpnStateCache {
    private static VpnStateCache instance;
    private StateNotifier notifier;
    /**
     * Never null; replaced with a fresh empty state on each take.
     */
    private VpnStatus.VpnState pendingState = new VpnStatus.VpnState();

    private VpnStateCache() {
    }

    public static synchronized VpnStateCache getInstance() {
        VpnStateCache vpnStateCache;
        synchronized (VpnStateCache.class) {
            if (instance == null) {
                instance = new VpnStateCache();
            }
            vpnStateCache = instance;
        }
        return vpnStateCache;
    }

    /**
     * z gates the notification; z2 picks an immediate post over one delayed by 5000 ms.
     */
    private void notifyNotifier(boolean z, boolean z2) {
        if (z && this.notifier != null) {
            if (z2) {
                this.notifier.schedule();
            } else {
                this.notifier.scheduleDelayed();
            }
        }
    }

    /**
     * An empty input returns early. For example, with an empty pending state, a merge that changes
     * a rule posts one callback; a second update before that callback runs merges into the same
     * state and posts nothing more, so the callback sees both updates.
     */
    public synchronized void updateState(VpnStatus.VpnState vpnState) {
        if (vpnState.isEmpty()) {
            return;
        }
        boolean z = false;
        // Only a state that was empty before needs a new notification
        boolean c = this.pendingState.isEmpty();
        boolean z2 = false;
        for (VpnStatus.VpnRuleEntry vpnRuleEntry : (Collection<VpnStatus.VpnRuleEntry>) vpnState.rules.values()) {
            z2 |= this.pendingState.mergeRule(vpnRuleEntry.getPackageName(), vpnRuleEntry.getRxBytes(), vpnRuleEntry.getTxBytes());
        }
        for (VpnStatus.VpnSocketEntry vpnSocketEntry : (Collection<VpnStatus.VpnSocketEntry>) vpnState.sockets.values()) {
            z |= this.pendingState.mergeSocket(vpnSocketEntry.getPackageName(), vpnSocketEntry.getRxBytes(), vpnSocketEntry.getTxBytes(), vpnSocketEntry.getDuration());
        }
        boolean z3 = z2 | z;
        if (z3) {
            notifyNotifier(c, true);
        }
    }

    /**
     * Cancelling matters because the caller already holds the state; a callback left queued would
     * take an empty state.
     */
    public synchronized VpnStatus.VpnState takePendingState() {
        VpnStatus.VpnState vpnState;
        if (this.notifier != null) {
            this.notifier.cancel();
        }
        vpnState = this.pendingState;
        this.pendingState = new VpnStatus.VpnState();
        return vpnState;
    }

    public void setListener(ChangeListener changeListener) {
        setListenerOn(changeListener, Looper.myLooper());
    }

    /**
     * The new listener replaces any previous one, and that listener's queued callback is
     * cancelled.
     */
    public synchronized void setListenerOn(ChangeListener changeListener, Looper looper) {
        if (this.notifier != null) {
            this.notifier.cancel();
            this.notifier = null;
        }
        if (changeListener != null) {
            this.notifier = new StateNotifier(looper, changeListener);
            if (!this.pendingState.isEmpty()) {
                this.notifier.schedule();
            }
        }
    }

    public interface ChangeListener {
        void onVpnStateChanged();
    }

    /**
     * One Runnable instance is posted, so cancel removes both a pending post and a delayed post.
     */
    private static class StateNotifier {
        private final ChangeListener listener;
        private final Handler handler;
        private final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                StateNotifier.this.listener.onVpnStateChanged();
            }
        };

        public StateNotifier(Looper looper, ChangeListener changeListener) {
            this.handler = new Handler(looper);
            this.listener = changeListener;
        }

        public void cancel() {
            this.handler.removeCallbacks(this.runnable);
        }

        public void scheduleDelayed() {
            this.handler.postDelayed(this.runnable, 5000L);
        }

        public void schedule() {
            this.handler.post(this.runnable);
        }
    }
}
