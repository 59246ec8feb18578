package S1;

/**
 * Stand-in for the Google Mobile Ads SDK's listener of a native ad that the user muted (no
 * registry serves the SDK).
 */
public interface o_2 {
    void m();
}
