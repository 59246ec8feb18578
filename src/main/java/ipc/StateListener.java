package ipc;

/**
 * Told when the uid to package table changes.
 */
public interface StateListener {
    void onStateChanged();
}
