package app.token;

/**
 * Passes the finished task on to handleResult for its deleter.
 */
public final class TokenResultListener implements com.google.android.gms.tasks.OnCompleteListener<Void> {
    public final TokenDeleter deleter;

    public TokenResultListener(TokenDeleter deleter) {
        this.deleter = deleter;
    }

    @Override
    public final void onComplete(com.google.android.gms.tasks.Task<Void> token) {
        TokenDeleter.handleResult(deleter, token);
    }
}
