/*
 * Opens an account-management URL, either directly or, in prefetch mode, by first fetching the
 * real target from that URL. In prefetch mode, the current VPN plan key authenticates a background
 * request, and the JSON "url" field of the reply is launched. The answer is kept in one static
 * CachedUrl until the server's max-age passes. One static PrefetchTask prevents duplicate requests
 * for the same plan and URL. A toast is shown during the fetch and cancelled a second after the
 * result arrives, or at once if the task was superseded.
 */
package app.seldevo;

import android.content.Context;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.widget.Toast;

import com.opera.max.global.R;
import app.ui.ActivityUtils;
import com.opera.max.util.IoUtils;
import app.ui.StringUtils;
import app.ui.UrlLauncher;

import com.opera.max.BoostApplication;
import com.opera.max.util.Clock;
import com.opera.max.util.IoUtils;
import com.opera.max.util.JSONUtils;
import com.opera.max.util.MainThread;
import com.opera.max.util.ServerConnection;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public abstract class ManageUrlOpener {
    private static CachedUrl cachedUrl;
    private static PrefetchTask prefetchTask;

    private static Context getAppContext() {
        return BoostApplication.getAppContext();
    }

    /**
     * An empty URL does nothing. In any mode other than prefetch, the URL is launched as given.
     */
    public static void openManageUrl(Context context, String url, PaymentsManager.PurchaseMode purchaseMode) {
        if (!StringUtils.isEmpty(url)) {
            if (purchaseMode.isPrefetch()) {
                VpnStateHolder.State vpnState = VpnManager.getInstance().getVpnStatusStore().getState();
                // Without VPN state there is no plan key to authenticate with, so only the error
                // toast is shown.
                if (vpnState == null) {
                    showErrorToast(getAppContext());
                    return;
                }
                CachedUrl cached = cachedUrl;
                if (cached != null) {
                    String cachedManageUrl = cached.getCachedUrl(vpnState.planKey, url);
                    if (cachedManageUrl != null) {
                        launchUrl(getAppContext(), cachedManageUrl);
                        return;
                    }
                    // A cached entry for another plan or URL, or one that has expired, is dropped
                    // before a new fetch.
                    cachedUrl = null;
                }
                // A tap that matches the running task's plan and URL is ignored. A different plan
                // or URL replaces prefetchTask, and the older task's result is then discarded in
                // deliverResult.
                if (prefetchTask == null || !PlanKey.isSameKey(vpnState.planKey, prefetchTask.account) || !StringUtils.equals(url, prefetchTask.url)) {
                    prefetchTask = new PrefetchTask(vpnState.planKey, url);
                    prefetchTask.execute();
                    return;
                }
                return;
            }
            launchUrl(getAppContext(), url);
        }
    }

    private static void showErrorToast(Context context) {
        Toast.makeText(ActivityUtils.createThemedContext(context), context.getString(R.string.auth_error), Toast.LENGTH_SHORT).show();
    }

    private static void launchUrl(Context context, String url) {
        // The final flag passed to UrlLauncher is false only for the store subscriptions page and
        // true for every other URL.
        UrlLauncher.launch(context, url, 0, !url.startsWith("https://play.google.com/store/account/subscriptions"));
    }

    private static class CachedUrl {
        private final PlanKey account;

        private final String manageUrl;
        private final long expiresAt;
        private final String url;

        CachedUrl(PlanKey account, String url, String manageUrl, long expiresAt) {
            this.account = account;
            this.url = url;
            this.manageUrl = manageUrl;
            this.expiresAt = expiresAt;
        }

        /**
         * A hit needs the same plan, the same request URL and an expiry strictly after now.
         * Entries with expiresAt 0 never hit.
         */
        String getCachedUrl(PlanKey account, String url) {
            if (PlanKey.isSameKey(this.account, account) && StringUtils.equals(this.url, url)) {
                long now = Clock.now();
                if (this.expiresAt > now) {
                    return this.manageUrl;
                }
            }
            return null;
        }
    }

    private static class PrefetchTask extends AsyncTask<Void, Void, CachedUrl> {
        private final PlanKey account;

        private final String url;
        private final Toast toast;

        PrefetchTask(PlanKey account, String url) {
            this.account = account;
            this.url = url;
            Context appContext = getAppContext();
            this.toast = Toast.makeText(ActivityUtils.createThemedContext(appContext), appContext.getString(R.string.v7_fetching_activation_account), Toast.LENGTH_LONG);
            this.toast.show();
        }

        @Override
        protected CachedUrl doInBackground(Void... voids) {
            return fetchPrefetchUrl(voids);
        }

        @Override
        protected void onPostExecute(CachedUrl result) {
            deliverResult(result);
        }

        protected CachedUrl fetchPrefetchUrl(Void... voids) {
            InputStream stream = null;
            HttpURLConnection connection = null;
            try {
                String url = this.url;
                if (url.toLowerCase(Locale.US).startsWith("http://")) {
                    throw new Exception("Prefetch URL is HTTP");
                }
                URL requestURL;
                if (!url.toLowerCase(Locale.US).startsWith("https://")) {
                    requestURL = new URL("https://" + this.url);
                } else {
                    requestURL = new URL(this.url);
                }
                connection = (HttpURLConnection) requestURL.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // The plan id is sent as a DeviceToken authorization, with 10000 ms connect and
                // read timeouts.
                connection.setRequestProperty("Authorization", "DeviceToken " + this.account.planId);
                if (connection.getResponseCode() == 200) {
                    stream = connection.getInputStream();
                    JsonReader reader = null;
                    try {
                        reader = new JsonReader(new InputStreamReader(stream));
                        String manageUrl = null;
                        reader.beginObject();
                        while (reader.hasNext()) {
                            if ("url".equals(reader.nextName())) {
                                manageUrl = JSONUtils.readString(reader);
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                        IoUtils.close(reader);
                        // A reply whose JSON lacks a url field is checked by
                        // JSONUtils.requireField before any CachedUrl is built.
                        JSONUtils.requireField(manageUrl, "ManageUrl", "url");
                        long age = ServerConnection.getMaxAge(connection);
                        // The expiry is now plus max-age when max-age is positive, otherwise 0.
                        // For example, max-age 60000 at time T gives T + 60000, in whatever units
                        // getMaxAge and Clock share.
                        CachedUrl cachedUrl = new CachedUrl(this.account, this.url, manageUrl, age > 0 ? Clock.now() + age : 0);
                        IoUtils.close(stream);
                        connection.disconnect();
                        return cachedUrl;
                    } finally {
                        IoUtils.close(reader);
                    }
                }
                // A reply other than 200 logs its error body through onRetry and returns null. Any
                // exception is also logged and returns null.
                stream = connection.getErrorStream();
                if (stream != null) {
                    InputStreamReader reader = null;
                    try {
                        reader = new InputStreamReader(stream);
                        ResponseUtils.onRetry("Error calling prefetch URL : server_error=" + IoUtils.readAll(reader));
                    } finally {
                        IoUtils.close(reader);
                    }
                }
                IoUtils.close(stream);
                connection.disconnect();
                return null;
            } catch (Throwable t) {
                ResponseUtils.onRetry(t.toString());
            } finally {
                IoUtils.close(stream);
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        protected void deliverResult(CachedUrl result) {
            // Only the current task acts on its result. A superseded task just cancels its own
            // toast.
            if (this == prefetchTask) {
                prefetchTask = null;
                MainThread.getInstance().getHandler().postDelayed(new ToastCanceller(this.toast), 1000);
                if (result != null) {
                    // A result with expiresAt 0 is launched but never cached, so the next tap
                    // fetches again.
                    if (result.expiresAt > 0) {
                        cachedUrl = result;
                    }
                    launchUrl(getAppContext(), result.manageUrl);
                } else {
                    showErrorToast(getAppContext());
                }
            } else {
                this.toast.cancel();
            }
        }
    }
}
