package account.signin;

import app.seldevo.VpnManager;

import tasks.AdLoader;
import tasks.CompletionListener;

/**
 * Completion listener that routes a finished task to GoogleAccountHelper.handleSignInTask with the
 * held manager.
 */
public final class AccountSignInListener implements CompletionListener {
    public final VpnManager manager;

    public AccountSignInListener(VpnManager vpnManager) {
        this.manager = vpnManager;
    }

    @Override // tasks.CompletionListener
    public final void onComplete(AdLoader adLoader) {
        GoogleAccountHelper.handleSignInTask(this.manager, adLoader);
    }
}
