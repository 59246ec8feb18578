package attrs;

import com.opera.max.webview.JsBridge;

/**
 * Hands a blob that the page asked to save to the bridge.
 */
public final class SaveBlobRunnable implements Runnable {
    private final JsBridge bridge;
    private final String url;

    public SaveBlobRunnable(JsBridge bridge, String url) {
        this.bridge = bridge;
        this.url = url;
    }

    @Override
    public void run() {
        JsBridge.onCheckExit(bridge, url);
    }
}
