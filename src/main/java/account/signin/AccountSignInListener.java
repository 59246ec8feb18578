/*
 * Adapts a finished silent Google sign-in task to the VpnManager. onComplete hands the stored
 * manager and the task to GoogleAccountHelper.handleSignInTask, which reads the cached account and
 * reports it to the manager.
 */
package account.signin;

import app.seldevo.VpnManager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class AccountSignInListener implements OnCompleteListener<GoogleSignInAccount> {
    public final VpnManager manager;

    public AccountSignInListener(VpnManager vpnManager) {
        this.manager = vpnManager;
    }

    @Override
    public final void onComplete(Task<GoogleSignInAccount> adLoader) {
        GoogleAccountHelper.handleSignInTask(this.manager, adLoader);
    }
}
