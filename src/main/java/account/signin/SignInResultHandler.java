/*
 * Drives Google sign-in for a SignInHost and turns the outcome into either an ID token or a
 * SignInError. startSignIn tries a silent sign-in when an account is cached and feeds its task
 * through ActivitySignInListener and handleResultTask. The host's activity result comes back
 * through handleSignInIntent. Both paths meet in processSignInResult. Each path that calls back
 * into the host signs the Google client out first.
 */
package account.signin;

import app.ui.StringUtils;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public abstract class SignInResultHandler {

    /**
     * Callbacks the host implements. A false return from startSignInActivity means the screen
     * could not be opened, and it is reported as Unspecified.
     */
    public interface SignInHost {
        void onIdTokenReceived(String str);

        void onSignInFailed(SignInError signInError);

        boolean startSignInActivity();
    }

    public enum SignInError {
        Canceled,
        Unspecified
    }

    public static void handleResultTask(SignInHost signInHost, Task<GoogleSignInAccount> task) {
        handleTask(signInHost, task);
    }

    private static void reportFailure(SignInHost signInHost, SignInError signInError, String str) {
        // Sign-out runs before the host callback, so the host is notified with the client already
        // signed out.
        logDebug(str);
        signOutClient();
        signInHost.onSignInFailed(signInError);
    }

    public static Intent getSignInIntent(Activity activity) {
        return GoogleSignIn.getClient(activity, GoogleAccountHelper.buildSignInOptions()).getSignInIntent();
    }

    /**
     * canStartActivity is true only on the silent path. For an intent result it is false, so a
     * status-4 failure there is reported rather than reopening the activity.
     */
    private static void processSignInResult(SignInHost signInHost, Task<GoogleSignInAccount> task, boolean canStartActivity) {
        try {
            if (task.isSuccessful()) {
                GoogleSignInAccount googleSignInAccount = task.getResult();
                if (googleSignInAccount == null) {
                    reportFailure(signInHost, SignInError.Unspecified, "Account is null");
                } else {
                    String idToken = googleSignInAccount.getIdToken();
                    // A successful account with a null or empty ID token is reported as
                    // Unspecified.
                    if (StringUtils.isEmpty(idToken)) {
                        reportFailure(signInHost, SignInError.Unspecified, "ID token is empty");
                    } else {
                        sendIdToken(signInHost, idToken);
                    }
                }
            } else {
                Exception exception = task.getException();
                if (exception != null) {
                    // Status 4 asks for the interactive sign in activity
                    if (canStartActivity && hasStatusCode(exception, 4)) {
                        if (!signInHost.startSignInActivity()) {
                            reportFailure(signInHost, SignInError.Unspecified, "Failed to show sign in activity");
                        }
                    } else if (hasStatusCode(exception, 12501)) {
                        reportFailure(signInHost, SignInError.Canceled, null);
                    } else {
                        reportFailure(signInHost, SignInError.Unspecified, exception.toString());
                    }
                } else {
                    // A failed task without an exception is described by whether it was canceled.
                    reportFailure(signInHost, SignInError.Unspecified, task.isCanceled() ? "Sign in canceled" : "Unknown sign in fail");
                }
            }
        } catch (Exception e) {
            // Exceptions thrown while reading the task, such as from getResult, still end in a
            // failure report.
            reportFailure(signInHost, SignInError.Unspecified, e.toString());
        }
    }

    public static void handleSignInIntent(SignInHost signInHost, Intent intent) {
        processSignInResult(signInHost, GoogleSignIn.getSignedInAccountFromIntent(intent), false);
    }

    private static boolean hasStatusCode(Exception exc, int statusCode) {
        return (exc instanceof ApiException) && ((ApiException) exc).getStatusCode() == statusCode;
    }

    private static void handleTask(SignInHost signInHost, Task<GoogleSignInAccount> task) {
        processSignInResult(signInHost, task, true);
    }

    private static void logDebug(String str) {
    }

    /**
     * With a cached account, a silent sign in runs first and may still fall back to the
     * activity. Otherwise the activity opens directly.
     */
    public static void startSignIn(SignInHost signInHost) {
        if (GoogleAccountHelper.getLastSignedInAccount() != null) {
            GoogleAccountHelper.getSignInClient().silentSignIn().addOnCompleteListener(new ActivitySignInListener(signInHost));
        } else if (!signInHost.startSignInActivity()) {
            reportFailure(signInHost, SignInError.Unspecified, "Failed to show sign in activity");
        }
    }

    private static void signOutClient() {
        GoogleAccountHelper.getSignInClient().signOut();
    }

    private static void sendIdToken(SignInHost signInHost, String str) {
        // The client is signed out before the token is handed over, so the host gets the token
        // with no live client session.
        signOutClient();
        signInHost.onIdTokenReceived(str);
    }
}
