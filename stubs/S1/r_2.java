package S1;

/**
 * Stand-in for the Google Mobile Ads SDK's OnUserEarnedRewardListener (no registry serves the
 * SDK).
 */
public interface r_2 {
    void a(k2.b_2 rewardItem);
}
