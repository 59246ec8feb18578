/*
 * Sends a migration request to the server on a background thread and turns the HTTP reply into a
 * MigrateStatus. MigrateTask.doInBackground wraps the request in a MigrateRunnable and hands it to
 * ResponseUtils.callWithRetries. Each attempt goes through migrate, assignResult and
 * requestMigrate, and writes its outcome into a ResultHolder shared with runMigration. On the main
 * thread, onPostExecute passes a non-null MigrateResult to VpnManager. A 200 reply gives success
 * with user info taken from the caller or parsed from the body. Any other code is mapped by
 * toMigrateStatus, which also logs a message built by buildErrorMessage.
 */
package app.seldevo;

import android.os.AsyncTask;
import android.util.JsonReader;

import com.opera.max.util.IoUtils;

import com.opera.max.util.IoUtils;
import com.opera.max.util.JSONUtils;
import com.opera.max.util.ServerConnection;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AccountMigrator {
    /**
     * Every error path in this class reports through ResponseUtils.onRetry instead of a logger of
     * its own.
     */
    private static void logError(String message) {
        ResponseUtils.onRetry(message);
    }

    public interface MigrateCallback {
        void onResult(MigrateStatus status);
    }

    public enum MigrateStatus {
        Success,
        MethodNotPost,
        InvalidInput,
        InvalidIdToken,
        InvalidDeviceToken,
        GAHasDifferentSA,
        SABelongsToDifferentUser,
        SAAssignError,
        UnspecifiedError;

        public boolean isSuccess() {
            return this == Success;
        }
    }

    /**
     * Runs one migration request per execution. The account, ID token and optional user info are
     * fixed at construction and read only by assignResult.
     */
    static class MigrateTask extends AsyncTask<Void, Void, MigrateResult> {
        final PlanKey account;
        private final String token;
        private final VpnManager.UserInfo tokenInfo;
        /**
         * Holds the constructor's callback. This class never invokes the list itself; the result
         * goes to VpnManager in onMigrateResult.
         */
        final List<MigrateCallback> callbacks = new ArrayList<>();

        MigrateTask(PlanKey account, String token, VpnManager.UserInfo tokenInfo, MigrateCallback callback) {
            this.account = account;
            this.token = token;
            this.tokenInfo = tokenInfo;
            callbacks.add(callback);
        }

        @Override
        protected MigrateResult doInBackground(Void... voids) {
            return runMigration(voids);
        }

        @Override
        protected void onPostExecute(MigrateResult result) {
            onMigrateResult(result);
        }

        static class ResultHolder {
            MigrateResult result;
        }

        /**
         * Static bridge so that MigrateRunnable, which is a separate class, can reach the private
         * assignResult.
         */
        public static void migrate(final AccountMigrator.MigrateTask task, final MigrateTask.ResultHolder holder) throws IOException, JSONException {
            task.assignResult(holder);
        }

        protected MigrateResult runMigration(Void... voids) {
            ResultHolder holder = new ResultHolder();
            try {
                // Each retry attempt overwrites holder.result. Exceptions that escape the retry
                // loop are logged here and not rethrown, so the AsyncTask always completes.
                ResponseUtils.callWithRetries(new MigrateRunnable(this, holder));
            } catch (Exception e) {
                logError(e.toString());
            }
            // If every attempt threw before assigning, the holder is still null and the caller
            // sees UnspecifiedError.
            return holder.result == null ? MigrateResult.failure(MigrateStatus.UnspecifiedError) : holder.result;
        }

        /**
         * Guards against a null result so that VpnManager always receives a status.
         */
        protected void onMigrateResult(MigrateResult result) {
            if (result == null) {
                result = MigrateResult.failure(MigrateStatus.UnspecifiedError);
            }
            VpnManager.getInstance().onRegisterPurchaseResult(this, result);
        }

        private static MigrateResult requestMigrate(PlanKey account, String token, VpnManager.UserInfo userInfo) throws IOException, JSONException {
            ServerConnection.Request request = ServerConnection.createRequest("/migrate_account", 20000);
            request.setAccount(account);
            // The JSON body must be fully written and the writer closed before send(). The finally
            // block closes it even if buildRequestBody throws.
            OutputStreamWriter writer = new OutputStreamWriter(request.getOutputStream(ServerConnection.HttpMethod.POST));
            try {
                writer.write(buildRequestBody(token));
            } finally {
                IoUtils.close(writer);
            }
            ServerConnection.Response response = request.send();
            int code = response.getCode();
            if (code == 200) {
                // When the caller's user info already has a profile URL, the response body is not
                // read at all.
                if (userInfo != null && userInfo.hasProfileUrl()) {
                    return MigrateResult.success(userInfo);
                }
                response.resetStream();
                // Otherwise the body is parsed. A token_info object in it is used only when the
                // caller passed no user info, and a profile URL field found there is merged in.
                userInfo = parseTokenInfo(IoUtils.readText(response), userInfo);
                // A 200 reply with no user info from either source throws, so the IOException
                // propagates to the retry loop in runMigration.
                if (userInfo == null) {
                    throw new IOException("Missing token_info in migrate response");
                }
                return MigrateResult.success(userInfo);
            }
            return MigrateResult.failure(toMigrateStatus(code, response));
        }

        /**
         * The message always starts with "HTTP <code>". A server-supplied message wins over the
         * fixed text for every code, and codes other than 400, 401, 405 and 409 get no message
         * part. Example: 409 with error code 7 and no message gives "HTTP 409, error_code=7,
         * message=SA already assigned to different user".
         */
        private static String buildErrorMessage(int code, ResponseUtils.ErrorInfo errorInfo) {
            StringBuilder builder = new StringBuilder();
            builder.append("HTTP ");
            builder.append(code);
            if (errorInfo != null) {
                builder.append(", error_code=");
                builder.append(errorInfo.code);
            }
            if (errorInfo != null && errorInfo.message != null) {
                builder.append(", error_message=");
                builder.append(errorInfo.message);
            } else if (code == 400) {
                builder.append(", message=");
                builder.append("Invalid SA ID token");
            } else if (code == 401) {
                builder.append(", message=");
                builder.append("Authentication fail - problem with authentication using device_token");
            } else if (code == 405) {
                builder.append(", message=");
                builder.append("Request method different than POST");
            } else if (code == 409) {
                if (errorInfo == null) {
                    builder.append(", message=");
                    builder.append("SA already assigned to different user or current user has already different SA assigned");
                } else {
                    switch (errorInfo.code) {
                        case 6:
                            builder.append(", message=");
                            builder.append("GA user has already different SA assigned");
                            break;
                        case 7:
                            builder.append(", message=");
                            builder.append("SA already assigned to different user");
                            break;
                        default:
                            builder.append(", message=");
                            builder.append("SA already assigned to different user or current user has already different SA assigned");
                            break;
                    }
                }
            }
            return builder.toString();
        }

        /**
         * Reads the optional error body. If reading or parsing it fails, errorInfo stays null, and
         * only the HTTP code decides the status.
         */
        private static MigrateStatus toMigrateStatus(int code, ServerConnection.Response response) {
            ResponseUtils.ErrorInfo errorInfo = null;
            try {
                if (response.hasBody()) {
                    errorInfo = ResponseUtils.ErrorInfo.parse(IoUtils.readText(response));
                }
            } catch (Exception e) {
                // Error details are optional
            }
            logError(buildErrorMessage(code, errorInfo));
            if (code == 400) {
                // A 400 becomes InvalidInput only when the body carried error code 2. A 400 with
                // no body, or with any other code, becomes InvalidIdToken.
                return errorInfo != null && errorInfo.code == 2 ? MigrateStatus.InvalidInput:MigrateStatus.InvalidIdToken;
            } else if (code == 401) {
                return MigrateStatus.InvalidDeviceToken;
            } else if (code == 405) {
                return MigrateStatus.MethodNotPost;
            } else if (code == 409) {
                // Example: a 409 with error code 6 becomes GAHasDifferentSA. A 409 with no
                // parsable body falls through to SAAssignError.
                if (errorInfo != null) {
                    switch (errorInfo.code) {
                        case 6:
                            return MigrateStatus.GAHasDifferentSA;
                        case 7:
                            return MigrateStatus.SABelongsToDifferentUser;
                        default:
                            return MigrateStatus.SAAssignError;
                    }
                }
                return MigrateStatus.SAAssignError;
            } else {
                return MigrateStatus.UnspecifiedError;
            }
        }

        private void assignResult(ResultHolder holder) throws IOException, JSONException {
            holder.result = requestMigrate(this.account, this.token, this.tokenInfo);
        }

        /**
         * Reads one top-level JSON object and skips unknown fields. The reader is closed in
         * finally even when the JSON is malformed.
         */
        private static VpnManager.UserInfo parseTokenInfo(String responseBody, VpnManager.UserInfo userInfo) throws IOException {
            StringReader stringReader = new StringReader(responseBody);
            JsonReader reader = new JsonReader(stringReader);
            String registerToken = null;
            try {
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    // token_info is parsed only while userInfo is still null. So the caller's
                    // info, or else the first token_info, wins.
                    if (userInfo == null && "token_info".equals(name)) {
                        userInfo = VpnManager.UserInfo.parseUserInfo(reader);
                    } else if ("user_profile_url".equals(name) || "profile_url".equals(name)) {
                        registerToken = JSONUtils.readString(reader);
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } finally {
                IoUtils.close(reader);
            }
            // A profile URL with no user info is dropped, and the null userInfo goes back to
            // requestMigrate.
            if (userInfo == null || registerToken == null) {
                return userInfo;
            }
            return userInfo.withProfileUrl(registerToken);
        }

        /**
         * Produces {"sa_id_token": token}. JSONObject.put with a null value removes the key, so a
         * null token yields {}.
         */
        private static String buildRequestBody(String token) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("sa_id_token", token);
            return json.toString();
        }
    }

    /**
     * Only success results carry user info. Failure results always have a null tokenInfo.
     */
    static class MigrateResult {
        final VpnManager.UserInfo tokenInfo;
        final MigrateStatus status;

        static MigrateResult failure(MigrateStatus status) {
            return new MigrateResult(status, null);
        }

        static MigrateResult success(VpnManager.UserInfo tokenInfo) {
            return new MigrateResult(MigrateStatus.Success, tokenInfo);
        }

        private MigrateResult(MigrateStatus status, VpnManager.UserInfo tokenInfo) {
            this.status = status;
            this.tokenInfo = tokenInfo;
        }
    }
}
