package account.signin;

import tasks.AdLoader;
import tasks.CompletionListener;

/**
 * Completion listener that routes a finished task to SignInResultHandler.handleResultTask for the
 * held host.
 */
public final class ActivitySignInListener implements CompletionListener {
    public final SignInResultHandler.SignInHost resultHandler;

    public ActivitySignInListener(SignInResultHandler.SignInHost signInHost) {
        this.resultHandler = signInHost;
    }

    @Override // tasks.CompletionListener
    public final void onComplete(AdLoader task) {
        SignInResultHandler.handleResultTask(this.resultHandler, task);
    }
}
