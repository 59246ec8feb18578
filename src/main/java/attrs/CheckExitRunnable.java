package attrs;

import com.opera.max.webview.JsBridge;

/**
 * Tells the bridge's listener that the page asked whether it may exit.
 */
public final class CheckExitRunnable implements Runnable {
    private final JsBridge.BridgeListener listener;

    public CheckExitRunnable(JsBridge.BridgeListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onCheckExit();
    }
}
