/*
 * Posts an ID token to /migrate_plans, with the device token set, from a background AsyncTask and
 * maps the reply to a MigrateError. doInBackground passes the task and a fresh ResultHolder to
 * ResponseUtils.callWithRetries through MigrateAction. That action's call reaches postMigration
 * via runMigration and applyResult, which store the result in the holder. onPostExecute forwards
 * the stored result, or UnspecifiedError if none was stored, to VpnManager.onGaRegistered. Non-200
 * replies and escaped exceptions are reported through ResponseUtils.onRetry.
 */
package app.seldevo;

import android.os.AsyncTask;

import com.opera.max.util.IoUtils;

import com.opera.max.util.HttpUtils;
import com.opera.max.util.ServerConnection;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PlanMigration {

    /**
     * Success is the only value isSuccess accepts. Here the others come from toErrorCode, and
     * UnspecifiedError is also used when no result was stored.
     */
    public enum MigrateError {
        Success,
        MethodNotPost,
        InvalidInput,
        InvalidIdToken,
        InvalidDeviceToken,
        GaUserNotFound,
        GaUserAlreadyAssigned,
        NoActivePlans,
        UnspecifiedError;

        public boolean isSuccess() {
            return this == Success;
        }
    }

    /**
     * Wraps a MigrateError; the code here builds it only through success() and failure().
     */
    static class MigrateResult {
        final MigrateError error;

        private MigrateResult(MigrateError error) {
            this.error = error;
        }

        static MigrateResult success() {
            return new MigrateResult(MigrateError.Success);
        }

        static MigrateResult failure(MigrateError error) {
            return new MigrateResult(error);
        }
    }

    public interface MigrateCallback {
        void onResult(MigrateError error);
    }

    /**
     * Failure text is reported through ResponseUtils.onRetry.
     */
    private static void logError(String error) {
        ResponseUtils.onRetry(error);
    }

    /**
     * Single-run AsyncTask: token becomes the request's device token, and idToken goes into the
     * JSON body.
     */
    static class MigrateTask extends AsyncTask<Void, Void, MigrateResult> {
        final PlanKey token;
        private final String idToken;
        final List<MigrateCallback> callbacks = new ArrayList<>();

        MigrateTask(PlanKey token, String idToken, MigrateCallback callback) {
            this.token = token;
            this.idToken = idToken;
            callbacks.add(callback);
        }

        @Override
        protected MigrateResult doInBackground(Void... params) {
            // A new holder per run; MigrateAction writes into it, so the outcome can be read after
            // callWithRetries returns or throws.
            final ResultHolder holder = new ResultHolder();
            try {
                ResponseUtils.callWithRetries(new MigrateAction(this, holder));
            } catch (Exception e) {
                // Exceptions that escape the retries are only logged, and the empty holder then
                // yields UnspecifiedError.
                logError(e.toString());
            }
            return holder.result != null ? holder.result : MigrateResult.failure(MigrateError.UnspecifiedError);
        }

        @Override
        protected void onPostExecute(MigrateResult result) {
            // Fallback so onGaRegistered never receives null.
            if (result == null)
                result = MigrateResult.failure(MigrateError.UnspecifiedError);
            // Runs on the main thread, as AsyncTask does for onPostExecute, and passes the task
            // itself together with the result.
            VpnManager.getInstance().onGaRegistered(this, result);
        }

        /**
         * Mutable slot shared between doInBackground and MigrateAction; only applyResult writes
         * it.
         */
        static class ResultHolder {
            MigrateResult result;
        }

        /**
         * Static bridge that lets MigrateAction reach the private applyResult.
         */
        public static void runMigration(MigrateTask task, ResultHolder holder) throws IOException, JSONException {
            task.applyResult(holder);
        }

        private void applyResult(ResultHolder holder) throws IOException, JSONException {
            holder.result = postMigration(token, idToken);
        }

        /**
         * The second parameter receives the task's idToken and is sent as id_token. The writer is
         * closed before execute, and any status other than 200 is mapped by toErrorCode.
         */
        private static MigrateResult postMigration(PlanKey token, String requestDeviceToken)
                throws IOException, JSONException
        {
            ServerConnection.Request spdy = ServerConnection.createRequest("/migrate_plans", 20000L);
            spdy.setDeviceToken(token);
            // Without an explicit charset, OutputStreamWriter uses the platform default.
            Writer stream = new OutputStreamWriter(spdy.openOutputStream(ServerConnection.HttpMethod.POST));
            try {
                stream.write(buildRequestBody(requestDeviceToken));
            } finally {
                IoUtils.close(stream);
            }
            ServerConnection.Response response = spdy.execute();
            int responseCode = response.getResponseCode();
            if (responseCode == 200)
                return MigrateResult.success();
            return MigrateResult.failure(toErrorCode(responseCode, response));
        }

        /**
         * A body that can't be read or parsed is ignored, leaving the status alone to decide. For
         * example, 400 with error code 9 gives NoActivePlans, while 400 with an unlisted code or
         * no parsed body gives UnspecifiedError. 401 and 405 map regardless of body, and any other
         * status gives UnspecifiedError.
         */
        private static MigrateError toErrorCode(int responseCode, ServerConnection.Response response) {
            ResponseUtils.ErrorInfo errorInfo = null;
            try {
                if (response.hasBody()) {
                    errorInfo = ResponseUtils.ErrorInfo.parse(HttpUtils.readBody(response));
                }
            } catch (Exception e) {
                // Report responseCode only
            }
            // Every non-200 reply is logged here, whatever error it maps to.
            logError(buildErrorMessage(responseCode, errorInfo));
            switch (responseCode) {
                case 400:
                    if (errorInfo != null) {
                        switch (errorInfo.code) {
                            case 2:
                                return MigrateError.InvalidInput;
                            case 5:
                                return MigrateError.InvalidIdToken;
                            case 6:
                                return MigrateError.GaUserNotFound;
                            case 8:
                                return MigrateError.GaUserAlreadyAssigned;
                            case 9:
                                return MigrateError.NoActivePlans;
                            case 7:
                                return MigrateError.InvalidDeviceToken;
                        }
                    }
                    return MigrateError.UnspecifiedError;
                case 401:
                    return MigrateError.InvalidDeviceToken;
                case 405:
                    return MigrateError.MethodNotPost;
            }
            return MigrateError.UnspecifiedError;
        }

        /**
         * Builds text such as "HTTP 400, error_code=9, message=" followed by a built-in
         * description when the server sent no message, or "..., error_message=" plus the server
         * text when it did. A status other than 400, 401 or 405 without a server message ends with
         * an empty "message=".
         */
        private static String buildErrorMessage(int responseCode, ResponseUtils.ErrorInfo errorInfo) {
            StringBuilder message = new StringBuilder("HTTP ");
            message.append(responseCode);
            if (errorInfo != null)
                message.append(", error_code=").append(errorInfo.code);

            if (errorInfo == null || errorInfo.message == null) {
                message.append(", message=");
                switch (responseCode) {
                    case 400:
                        if (errorInfo != null) {
                            switch (errorInfo.code) {
                                case 2:
                                    message.append("Invalid input");
                                    break;
                                case 5:
                                    message.append("Invalid Google ID token");
                                    break;
                                case 6:
                                    message.append("No user for provided Google account");
                                    break;
                                case 8:
                                    message.append("Google account has Samsung Account ID assigned");
                                    break;
                                case 9:
                                    message.append("No active plans to migrate for a valid Google Account");
                                    break;
                                case 7:
                                    message.append("Device token not assigned to Samsung account");
                                    break;
                                default:
                                    message.append("Wrong/missing input args, including invalid ID token, unable to find old account based on ID token, etc.");
                            }
                        } else {
                            message.append("Wrong/missing input args, including invalid ID token, unable to find old account based on ID token, etc.");
                        }
                        break;
                    case 401:
                        message.append("Authentication fail - problem with authentication using device_token");
                        break;
                    case 405:
                        message.append("Request method different than POST");
                        break;
                }
            } else {
                message.append(", error_message=").append(errorInfo.message);
            }
            return message.toString();
        }

        /**
         * Produces a one-field JSON object whose id_token value is the string passed in, the
         * task's idToken.
         */
        private static String buildRequestBody(String requestDeviceToken) throws JSONException {
            JSONObject root = new JSONObject();
            root.put("id_token", requestDeviceToken);
            return root.toString();
        }
    }
}
