package app.boost.vpn;

import com.opera.max.vpn.VpnSessionListener;

/**
 * Forwards the session end with no arguments and holds no state.
 */
public final class SessionEndedListener implements VpnSessionListener.EndedListener {
    @Override
    public final void onSessionEnded() {
        TurboSessionManager.notifySessionEnded();
    }
}
