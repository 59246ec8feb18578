/*
 * Manages the Google account session for a VpnManager. restoreSession rebuilds a SessionInfo from
 * data kept in SecureStorage, accepting it only when it matches the running service and the cached
 * Google account. Otherwise it clears the data and signs out. Silent sign-in results reach the
 * manager through AccountSignInListener and handleSignInResult. A lazily created singleton holds
 * the AccountPhoto loader, whose URL is set whenever an account is accepted.
 */
package account.signin;

import app.ui.StringUtils;
import app.ui.UrlLauncher;
import app.seldevo.AccountPhoto;
import app.seldevo.PlanKey;
import app.seldevo.VpnManager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.vpn.VpnServiceHolder;
import com.opera.max.vpn.VpnType;
import com.opera.max.web.SecureStorage;

import com.google.android.gms.tasks.Task;

import java.util.List;

public class GoogleAccountHelper {
    /**
     * Created lazily by getInstance. The static helpers reach the photo loader through it.
     */
    private static GoogleAccountHelper instance;
    private final AccountPhoto imageLoader = new AccountPhoto(VpnManager.AccountType.Google);

    private GoogleAccountHelper() {
    }

    public static void handleSignInTask(VpnManager vpnManager, Task<GoogleSignInAccount> task) {
        handleSignInResult(vpnManager, task);
    }

    public static void addSignInListener(VpnManager vpnManager) {
        getSignInClient().silentSignIn().addOnCompleteListener(new AccountSignInListener(vpnManager));
    }

    private static Context getContext() {
        return BoostApplication.getAppContext();
    }

    /**
     * Requests email and an ID token on top of default sign-in. SignInResultHandler builds its
     * client from these same options.
     */
    static GoogleSignInOptions buildSignInOptions() {
        return new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestIdToken("YOUR_CLIENT_ID.apps.googleusercontent.com").build();
    }

    static GoogleSignInAccount getLastSignedInAccount() {
        return GoogleSignIn.getLastSignedInAccount(getContext());
    }

    static GoogleSignInClient getSignInClient() {
        // A new client is built from the application context on each call.
        return GoogleSignIn.getClient(getContext(), buildSignInOptions());
    }

    /**
     * Restores a saved session only when the stored data and the cached Google account agree.
     * Stored data is read only while googleAccountHasSData is enabled.
     */
    public static VpnManager.SessionInfo restoreSession() {
        VpnType vpnType;
        String subId;
        // The flag is checked before reading, so stored data is ignored while the flag is off.
        String value = SettingsFacade.getSettings().googleAccountHasSData.getValue() ? SecureStorage.getInstance().getValue("GaClient_data") : null;
        GoogleSignInAccount lastSignedInAccount = getLastSignedInAccount();
        VpnManager.UserInfo accountInfo = toAccountInfo(lastSignedInAccount);
        if (value != null && accountInfo != null) {
            // The parts are checked in order, and the chain stops at the first failed test. Part 0
            // must be a JSON VpnType equal to VpnServiceHolder.getService(). Part 1 must be a
            // non-blank subId equal to the account's. Part 2 holds the device id, checked next.
            List parts = StringUtils.split(value);
            if (parts.size() == 3 && (vpnType = (VpnType) StringUtils.fromJson((String) parts.get(0), VpnType.class)) != null && vpnType == VpnServiceHolder.getService() && !StringUtils.isEmpty(subId = StringUtils.nullIfBlank((String) parts.get(1))) && StringUtils.equals(subId, accountInfo.getSubId())) {
                String deviceId = StringUtils.nullIfBlank((String) parts.get(2));
                // The literal FAKE_DEVICE_ID is rejected just like a blank id.
                if (!StringUtils.isEmpty(deviceId) && !StringUtils.equals(deviceId, "FAKE_DEVICE_ID")) {
                    // On success the stored type and device id form the PlanKey. The account photo
                    // URL is set before returning.
                    getInstance().imageLoader.setPhotoUrl(accountInfo.getPictureUrl());
                    return new VpnManager.SessionInfo(new PlanKey(vpnType, deviceId), accountInfo);
                }
            }
        }
        // Any rejection clears the stored data, and the client signs out whenever an
        // account is still cached.
        if (value != null) {
            writeSessionData(null);
        }
        if (lastSignedInAccount != null) {
            getSignInClient().signOut();
        }
        return null;
    }

    public static GoogleAccountHelper getInstance() {
        if (instance == null) {
            instance = new GoogleAccountHelper();
        }
        return instance;
    }

    private static void handleSignInResult(VpnManager vpnManager, Task<GoogleSignInAccount> task) {
        // The result comes from the last cached account, not from the task. When that gives null,
        // the manager still receives onSessionUpdate with null.
        VpnManager.UserInfo accountInfo = toAccountInfo(getLastSignedInAccount());
        if (accountInfo != null) {
            getInstance().imageLoader.setPhotoUrl(accountInfo.getPictureUrl());
        }
        vpnManager.onSessionUpdate(VpnManager.AccountType.Google, accountInfo);
    }

    private static VpnManager.UserInfo toAccountInfo(GoogleSignInAccount googleSignInAccount) {
        Uri photoUri;
        String str = null;
        if (googleSignInAccount != null) {
            // The id, email and joined name must all be non-blank, or null is returned. The photo
            // URL is optional and becomes null when it is missing or blank.
            String accountId = StringUtils.nullIfBlank(googleSignInAccount.getId());
            String accountEmail = StringUtils.nullIfBlank(googleSignInAccount.getEmail());
            String displayName = StringUtils.nullIfBlank(VpnManager.UserInfo.joinNames(googleSignInAccount.getDisplayName(), googleSignInAccount.getGivenName(), googleSignInAccount.getFamilyName()));
            if (accountId != null && accountEmail != null && displayName != null) {
                if ((photoUri = googleSignInAccount.getPhotoUrl()) != null) {
                    str = photoUri.toString();
                }
                return new VpnManager.UserInfo(VpnManager.AccountType.Google, accountId, accountEmail, displayName, StringUtils.nullIfBlank(str));
            }
        }
        return null;
    }

    public static void saveSessionData(String str) {
        writeSessionData(str);
    }

    /**
     * A non-null value enables googleAccountHasSData before storing it, since reads check that flag first.
     * Clearing writes only while the flag is on.
     */
    private static void writeSessionData(String str) {
        if (str != null) {
            SettingsFacade.getSettings().googleAccountHasSData.setValue(true);
            SecureStorage.getInstance().putValue("GaClient_data", str);
        } else if (SettingsFacade.getSettings().googleAccountHasSData.getValue()) {
            SettingsFacade.getSettings().googleAccountHasSData.setValue(false);
            SecureStorage.getInstance().putValue("GaClient_data", null);
        }
    }

    public static void openAccountChooser(Context context, String str) {
        // The email is passed through Uri.encode so characters such as @ and + stay intact in the
        // query.
        UrlLauncher.launch(context, "https://accounts.google.com/AccountChooser?prompt=select_account&Email=" + Uri.encode(str), 0, true);
    }

    public static void signOut() {
        // Local data is cleared before the client sign-out starts.
        writeSessionData(null);
        getSignInClient().signOut();
    }

    public Drawable loadDrawable(String str) {
        // Delegates to the shared AccountPhoto loader, whose URL restoreSession and
        // handleSignInResult set.
        return this.imageLoader.getPhotoDrawable(str);
    }
}
