package S1;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Mobile Ads SDK's native-ad loader (no registry serves the SDK). No ad
 * network is behind it: each load ends, on the main thread, in the ad listener's failure with
 * "no fill", so no native ad is ever made.
 */
public final class e_2 {

    private static final List<String> requested = new ArrayList<>();

    private final String adUnitId;
    private final c_2 listener;

    /** A loader of one ad unit: onLoaded would get the native ad, listener the load's events. */
    public e_2(String adUnitId, com.google.android.gms.ads.nativead.a_2.c_2 onLoaded, c_2 listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    /** Loads one ad for the request. */
    public void a(f_2 request) {
        synchronized (requested) {
            requested.add(adUnitId);
        }
        m_2.postNoFill(listener::M);
    }

    /** For tests only: the ad units that loads were asked for since the last call, oldest first. */
    public static List<String> takeRequestsForTest() {
        synchronized (requested) {
            List<String> taken = new ArrayList<>(requested);
            requested.clear();
            return taken;
        }
    }
}
