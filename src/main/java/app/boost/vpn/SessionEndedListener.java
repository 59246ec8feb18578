/*
 * Forwards the delayed handler's session-ended event to TurboSessionManager.notifySessionEnded.
 */
package app.boost.vpn;

import com.opera.max.vpn.DelayedHandler;

public final class SessionEndedListener implements DelayedHandler.Listener {
    @Override
    public final void onSessionEnded() {
        TurboSessionManager.notifySessionEnded();
    }
}
