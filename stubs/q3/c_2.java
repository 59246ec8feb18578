package q3;

import android.app.Activity;

/**
 * Stand-in for the User Messaging Platform's ConsentInformation. Without a consent server the
 * status stays unknown (0), ads may not be requested on its word and no form is available; an
 * update request fails, later on the main thread, through the failure listener.
 */
public final class c_2 {

    /** Stand-in for the update-succeeded listener. */
    public interface b_2 {
        void a();
    }

    /** Stand-in for the update-failed listener. */
    public interface a_2 {
        void a(e_2 error);
    }

    c_2() {
    }

    /** Requests a consent information update. */
    public void a(Activity activity, d_2 params, b_2 onSuccess, a_2 onFailure) {
        f_2.post(() -> onFailure.a(new e_2(e_2.UNAVAILABLE, "Consent information is not available in this build")));
    }

    /** The consent status: 0 unknown, 1 not required, 2 required, 3 obtained. */
    public int b() {
        return 0;
    }

    /** Whether ads may be requested. */
    public boolean c() {
        return false;
    }

    /** Whether a consent form is available. */
    public boolean d() {
        return false;
    }

    /** Forgets the consent information; there is none to forget. */
    public void e() {
    }
}
