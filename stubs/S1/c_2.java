package S1;

/**
 * Stand-in for the Google Mobile Ads SDK's AdListener (no registry serves the SDK): the events of
 * one ad load, each a no-op until a listener overrides it.
 */
public abstract class c_2 {

    /** The ad opened something over the app. */
    public void a0() {
    }

    /** What the ad opened was closed. */
    public void J() {
    }

    /** The ad was clicked. */
    public void u() {
    }

    /** The load brought no ad. */
    public void M(m_2 loadAdError) {
    }

    /** The load brought an ad. */
    public void Z() {
    }

    /** The ad was swiped as a click. */
    public void e0() {
    }

    /** The ad was seen. */
    public void Q() {
    }
}
