package l2;

/**
 * Stand-in for the Google Mobile Ads SDK's RewardedInterstitialAdLoadCallback (no registry
 * serves the SDK): a(error) when the load failed, b(ad) when it brought an ad.
 */
public abstract class b_2 {

    public void a(S1.m_2 loadAdError) {
    }

    public void b(Object ad) {
    }
}
