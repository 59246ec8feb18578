package app.token;

/**
 * Passes the value given to a() on to handleResult for its deleter.
 */
public final class TokenResultListener implements X2.d_2 {
    public final TokenDeleter deleter;

    public TokenResultListener(TokenDeleter deleter) {
        this.deleter = deleter;
    }

    @Override
    public final void a(X2.h_2 token) {
        TokenDeleter.handleResult(deleter, token);
    }
}
