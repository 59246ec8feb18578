/*
 * Keeps each ScrollListener with a Handler bound to its chosen looper. A notification posts one
 * call to each listener's handler rather than running it on the notifying thread.
 */
package ipc;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * App set listeners, each called on the looper of the thread that added it.
 */
public class UidListenerRegistry {
    private final Map<ScrollListener, Handler> listeners = new ConcurrentHashMap<>();

    public void addListener(ScrollListener listener, Looper looper) {
        // With no looper given, calls go to the main thread. Registering a listener twice keeps
        // one entry with the newer handler.
        listeners.put(listener, new Handler(looper != null ? looper : Looper.getMainLooper()));
    }

    public void removeListener(ScrollListener listener) {
        listeners.remove(listener);
    }

    public void notifyListeners() {
        for (Map.Entry<ScrollListener, Handler> entry : listeners.entrySet()) {
            ScrollListener listener = entry.getKey();
            entry.getValue().post(() -> {
                // This is re-checked on delivery, so removing a listener stops any call that is
                // already posted but not yet run.
                if (listeners.containsKey(listener)) {
                    listener.onScroll();
                }
            });
        }
    }
}
