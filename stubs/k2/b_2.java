package k2;

/**
 * Stand-in for the Google Mobile Ads SDK's RewardItem (no registry serves the SDK). The
 * stand-in shows no ad, so no reward is ever made.
 */
public final class b_2 {

    private b_2() {
    }
}
