package lifecycle;

/**
 * Steps of a screen's life that it passes on to the managers it drives.
 */
public final class UiLifecycle {
    private UiLifecycle() {
    }

    public enum Event {
        CREATE,
        RESUME,
        DESTROY
    }
}
