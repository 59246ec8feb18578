package q3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google's User Messaging Platform entry point (UserMessagingPlatform), which no
 * registry serves. It has no consent server behind it: the consent information it hands out
 * knows nothing, and a consent form never loads; the load-failure listener says so.
 */
public final class f_2 {

    /** Stand-in for the form-loaded listener. */
    public interface b_2 {
        void a(q3.b_2 consentForm);
    }

    /** Stand-in for the form-load-failed listener. */
    public interface a_2 {
        void b(e_2 error);
    }

    private static c_2 consentInformation;

    private f_2() {
    }

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** The consent information of the app. */
    public static synchronized c_2 a(Context context) {
        if (consentInformation == null) {
            consentInformation = new c_2();
        }
        return consentInformation;
    }

    /** Loads the consent form: fails, later on the main thread, as no form can be had. */
    public static void b(Context context, b_2 onLoaded, a_2 onFailed) {
        post(() -> onFailed.b(new e_2(e_2.UNAVAILABLE, "Consent forms are not available in this build")));
    }
}
