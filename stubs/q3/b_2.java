package q3;

import android.app.Activity;

/**
 * Stand-in for the User Messaging Platform's ConsentForm. The stand-in never loads one, so
 * nothing implements it.
 */
public interface b_2 {

    /** Stand-in for the form-dismissed listener; the error is null after a normal dismissal. */
    interface a_2 {
        void a(e_2 error);
    }

    /** Shows the form. */
    void a(Activity activity, a_2 onDismissed);
}
