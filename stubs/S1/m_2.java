package S1;

/**
 * Stand-in for the Google Mobile Ads SDK's LoadAdError (no registry serves the SDK).
 */
public class m_2 extends a_2 {

    /** The code of a load that found no ad. */
    public static final int NO_FILL = 3;

    public m_2(int code, String domain, String message) {
        super(code, domain, message);
    }

    /** Posts the failure of a load on the main thread, as the SDK reports loads later. */
    public static void postNoFill(java.util.function.Consumer<m_2> onFailed) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> onFailed.accept(
                new m_2(NO_FILL, "com.google.android.gms.ads", "No ad network is linked into this build")));
    }
}
