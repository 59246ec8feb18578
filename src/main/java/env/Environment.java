package env;

import com.opera.max.BoostApplication;

/**
 * The state of the app's process.
 */
public final class Environment {

    private Environment() {
    }

    /** The app has not been set up (yet), so its screens and services can't run. */
    public static boolean isUnavailable() {
        return !BoostApplication.isInitialized();
    }
}
