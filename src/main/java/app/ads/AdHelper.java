package app.ads;

/**
 * Ad consent rules that depend on the user's country.
 */
public final class AdHelper {

    /** The age below which a child can't consent to personalised ads: 13 in the US, 16 in Brazil, else 0. */
    public static long getChildConsentAge(String country) {
        if ("US".equals(country)) {
            return 13;
        }
        if ("BR".equals(country)) {
            return 16;
        }
        return 0;
    }
}
