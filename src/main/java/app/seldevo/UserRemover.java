/*
 * Deletes the current user on the server with a POST made off the main thread, then clears the
 * local VPN session on success and shows a toast with the outcome. removeUser first asks whether
 * the VPN type for a new connection target allows removal, and shows a refusal toast instead when
 * it does not.
 */
package app.seldevo;

import android.os.AsyncTask;
import android.widget.Toast;

import com.opera.max.BoostApplication;
import com.opera.max.util.IoUtils;
import com.opera.max.util.ServerConnection;
import com.opera.max.vpn.VpnType;
import app.ui.ActivityUtils;

public abstract class UserRemover {
    public static void removeUser() {
        if (!VpnType.of(new ServerConnection.ConnectionTarget()).allowsUserRemoval()) {
            Toast.makeText(ActivityUtils.createThemedContext(BoostApplication.getAppContext()), "Not allowed to remove user on Global cluster", Toast.LENGTH_SHORT).show();
            return;
        }
        new RemoveUserTask().execute();
    }

    private static class RemoveUserTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... none) {
            try {
                ServerConnection.Response response = ServerConnection.request("/delete_opus_user")
                        .setMethod(ServerConnection.HttpMethod.POST)
                        .execute();
                int code = response.getStatusCode();
                // Any status other than 200 becomes an HTTPException, carrying the body text when
                // the response has one, and is caught below.
                if (code != 200) {
                    if (response.hasErrorBody()) {
                        String text = IoUtils.readText(response);
                        throw new ServerConnection.HTTPException(code, text);
                    }
                    throw new ServerConnection.HTTPException(code);
                }
                return Boolean.TRUE;
            } catch (Throwable e) {
                ResponseUtils.onRetry(e.toString());
            }
            return Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A null result counts as failure; the session is cleared only on success, on the main
            // thread where AsyncTask runs this.
            boolean success = result != null ? result : Boolean.FALSE;
            if (success) {
                VpnManager.getInstance().clearSession();
            }
            Toast.makeText(ActivityUtils.createThemedContext(BoostApplication.getAppContext()), "Removing user " + (success ? "succeeded" : "failed"), Toast.LENGTH_SHORT).show();
        }
    }
}
