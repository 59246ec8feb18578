package app.token;

/**
 * Supplies the manager's token fetch to TokenDeleter as its TokenSource.
 */
public final class TokenSourceImpl implements TokenDeleter.TokenSource {
    @Override
    public final X2.h_2 fetchToken() {
        return TokenDeleterManager.getToken();
    }
}
