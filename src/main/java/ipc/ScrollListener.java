package ipc;

/**
 * Told when the set of apps that the VPN routes changes.
 */
public interface ScrollListener {
    void onScroll();
}
