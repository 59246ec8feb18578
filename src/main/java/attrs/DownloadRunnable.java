package attrs;

import com.opera.max.webview.JsBridge;

/**
 * Hands a download that the page asked for to the bridge.
 */
public final class DownloadRunnable implements Runnable {
    private final JsBridge bridge;
    private final String url;
    private final int type;

    public DownloadRunnable(JsBridge bridge, String url, int type) {
        this.bridge = bridge;
        this.url = url;
        this.type = type;
    }

    @Override
    public void run() {
        JsBridge.onDownload(bridge, url, type);
    }
}
