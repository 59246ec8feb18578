/*
 * Keeps each StateListener with a Handler on the looper it chose. notifyListeners posts one call
 * per listener instead of calling it inline, so each listener runs on its own thread.
 */
package ipc;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Uid table listeners, each called on the looper of the thread that added it.
 */
public class StateListenerRegistry {
    private final Map<StateListener, Handler> listeners = new ConcurrentHashMap<>();

    public void addListener(StateListener listener, Looper looper) {
        // A null looper falls back to the main looper. Adding the same listener again replaces its
        // handler.
        listeners.put(listener, new Handler(looper != null ? looper : Looper.getMainLooper()));
    }

    public void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    public void notifyListeners() {
        for (Map.Entry<StateListener, Handler> entry : listeners.entrySet()) {
            StateListener listener = entry.getKey();
            entry.getValue().post(() -> {
                // This is checked again when the posted call runs, so a listener removed after the
                // post but before delivery is not called.
                if (listeners.containsKey(listener)) {
                    listener.onStateChanged();
                }
            });
        }
    }
}
