package S1;

/**
 * Stand-in for the Google Mobile Ads SDK's OnPaidEventListener (no registry serves the SDK).
 */
public interface q_2 {
    void H(h_2 adValue);
}
