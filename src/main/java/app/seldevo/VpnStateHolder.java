/*
 * Keeps the current VPN state under the object's lock and mirrors its plan key into TurboClient's
 * device token. set replaces state and token; update only replaces an existing state with the same
 * key whose fields differ and leaves the token alone; clear drops both.
 */
package app.seldevo;

import com.opera.max.util.TurboClient;
import com.opera.max.vpn.VpnType;

/**
 * Holds at most one state. State is immutable, so a returned reference stays consistent outside
 * the lock. The state's key is the device token that TurboClient's requests carry.
 */
public class VpnStateHolder {
    private State current;

    public static class State {
        public final PlanKey planKey;
        public final int level;
        public final boolean connected;
        public final boolean paused;
        public final boolean ready;
        private State(PlanKey planKey, int level, boolean connected, boolean paused, boolean ready) {
            this.planKey = planKey;
            this.level = level;
            this.connected = connected;
            this.paused = paused;
            this.ready = ready;
        }
    }

    public static boolean isReady(State state) {
        // Ready needs connected, not paused and ready together; a null state is never ready.
        return state != null && state.connected && !state.paused && state.ready;
    }

    VpnStateHolder() {
    }

    public synchronized State getState() {
        return current;
    }

    public synchronized State getStateFor(VpnType type) {
        return current != null && current.planKey.type == type ? current : null;
    }

    public synchronized State findState(VpnType type, String key) {
        // A null key never matches, even when the stored plan id is null.
        return current != null && key != null
                && PlanKey.isSameKey(current.planKey, new PlanKey(type, key))
                ? current : null;
    }

    synchronized void clear() {
        current = null;
        TurboClient.setDeviceToken(null);
    }

    synchronized void set(PlanKey planKey, int level, boolean connected, boolean paused, boolean ready) {
        current = new State(planKey, level, connected, paused, ready);
        TurboClient.setDeviceToken(planKey);
    }

    synchronized void update(PlanKey planKey, int level, boolean connected, boolean paused, boolean ready) {
        // update never creates a state: with nothing stored or a different key it does nothing,
        // and an identical state is not reallocated.
        if (current != null && PlanKey.isSameKey(current.planKey, planKey)
                && (current.level != level || current.connected != connected
                || current.paused != paused || current.ready != ready)) {
            current = new State(planKey, level, connected, paused, ready);
        }
    }
}
