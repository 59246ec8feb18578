package app.resources;

import java.util.ArrayList;
import java.util.List;

/**
 * The names of the dialogs and screens that are showing, in the order they were entered.
 */
public final class ScreenTracker {
    private static final List<String> screens = new ArrayList<>();

    private ScreenTracker() {
    }

    public static synchronized void enter(String name) {
        screens.add(name);
    }

    public static synchronized void leave(String name) {
        screens.remove(name);
    }
}
