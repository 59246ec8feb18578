/*
 * Tracks whether a VPN session is running, which means a session callback is set, and wakes
 * one-shot listeners when that flips. registerListener adds a listener only when the current state
 * differs from the awaited one, and every flip notifies and removes all listeners. setVpnService
 * drives the flips, and protectSocket asks the running session whether a socket is allowed.
 */
package app.boost.vpn;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VpnStateTracker {
    private static VpnStateTracker instance;
    private TurboSessionManager.SessionCallback vpnService;
    private final List listeners = new ArrayList();

    public interface RunStateListener {
        void onRunningChanged(boolean z);
    }

    public static synchronized VpnStateTracker getInstance() {
        VpnStateTracker vpnStateTracker;
        synchronized (VpnStateTracker.class) {
            if (instance == null) {
                instance = new VpnStateTracker();
            }
            vpnStateTracker = instance;
        }
        return vpnStateTracker;
    }

    private void notifyListeners(boolean z) {
        if (this.listeners.isEmpty()) {
            return;
        }
        // Copying and clearing first lets a listener re-register from its callback for the next
        // change. Listeners register only while awaiting the opposite state, and each flip empties
        // the list, so every listener here awaits the value being sent.
        ArrayList arrayList = new ArrayList(this.listeners);
        this.listeners.clear();
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            ((RunStateListener) it.next()).onRunningChanged(z);
        }
    }

    public synchronized boolean isRunning() {
        return this.vpnService != null;
    }

    public synchronized boolean registerListener(RunStateListener runStateListener, boolean z) {
        if (isRunning() == z) {
            return false;
        }
        this.listeners.add(runStateListener);
        return true;
    }

    public synchronized boolean protectSocket(Socket socket) {
        return this.vpnService != null && this.vpnService.isSocketAllowed(socket);
    }

    public synchronized void removeListener(RunStateListener runStateListener) {
        this.listeners.remove(runStateListener);
    }

    public synchronized void setVpnService(TurboSessionManager.SessionCallback sessionCallback, boolean z) {
        if (z) {
            boolean isRunning = isRunning();
            this.vpnService = sessionCallback;
            if (!isRunning) {
                notifyListeners(true);
            }
        } else if (this.vpnService == sessionCallback) {
            this.vpnService = null;
            notifyListeners(false);
        }
    }
}
