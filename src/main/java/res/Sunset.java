package res;

/**
 * The service has ended once the announced sunset date (SunsetDate) has come.
 */
public final class Sunset {
    private Sunset() {
    }

    public static boolean isActive() {
        long millis = SunsetDate.millis();
        return millis > 0 && System.currentTimeMillis() >= millis;
    }
}
