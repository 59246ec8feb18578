/*
 * Forwards a finished silent sign-in task to SignInResultHandler together with the host it was
 * built for. That path can still fall back to opening the interactive sign-in activity.
 */
package account.signin;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class ActivitySignInListener implements OnCompleteListener<GoogleSignInAccount> {
    public final SignInResultHandler.SignInHost resultHandler;

    public ActivitySignInListener(SignInResultHandler.SignInHost signInHost) {
        this.resultHandler = signInHost;
    }

    @Override
    public final void onComplete(Task<GoogleSignInAccount> task) {
        SignInResultHandler.handleResultTask(this.resultHandler, task);
    }
}
