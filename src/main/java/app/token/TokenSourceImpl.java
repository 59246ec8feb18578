/*
 * Supplies deletion tasks via TokenDeleterManager.getToken, which deletes the installation ID.
 */
package app.token;

public final class TokenSourceImpl implements TokenDeleter.TokenSource {
    @Override
    public final com.google.android.gms.tasks.Task<Void> fetchToken() {
        return TokenDeleterManager.getToken();
    }
}
