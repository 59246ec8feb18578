/*
 * On each configuration change, has the manager re-read the deletion-enabled flag and push any
 * change to its deleters.
 */
package app.token;

import com.opera.max.util.ClientConfiguration;

public final class DeleterRefreshCallback implements ClientConfiguration.ConfigListener {
    public final TokenDeleterManager deleter;

    public DeleterRefreshCallback(TokenDeleterManager deleter) {
        this.deleter = deleter;
    }

    @Override
    public final void onConfigChanged() {
        TokenDeleterManager.refreshFromCallback(deleter);
    }
}
