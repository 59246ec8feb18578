package resources;

public final class Keys {
    private Keys() {
    }

    // The referrer built into the app: none, so the saved and install referrers are used.
    public static final String REFERRER = null;
}
