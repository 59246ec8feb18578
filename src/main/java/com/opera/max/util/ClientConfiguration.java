/*
 * Fetches a JSON map of settings from the server, mirrors it into a private SharedPreferences file
 * and notifies registered listeners once new values are stored. start() subscribes to connection
 * changes and calls checkServerConfig, which requests an update whenever the saved server target
 * differs from a freshly built default target. startUpdate launches a FetchTask unless one is
 * already running, and cancelUpdate stops it. The task posts the device's OS version and language,
 * sending the saved etag so an unchanged configuration can be answered with 304. Its onPostExecute
 * runs on the main thread, where it adopts the new target, reports the outcome to the inherited
 * update logic and clears fetchTask.
 */
package com.opera.max.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.util.JsonReader;

import com.opera.max.BoostApplication;
import com.opera.max.web.LocaleUtils;

import com.opera.max.util.IoUtils;
import app.ui.StringUtils;

import analytics.Analytics;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps server configuration values the client may need into
 * {@link SharedPreferences}.
 * <p>
 * Values are retrieved from the server using a JSON encoded payload. Any values
 * received will be stored in SharedPreferences.
 * <p>
 * The {@link TaskQueue} object permits ConfigListener notification of
 * configuration change; the callback occurs after the SharedPreferences have
 * been persisted.
 */
public final class ClientConfiguration extends UpdateScheduler {
	/**
	 * Written under "writer.version" with each full response, so hasWriterVersion becomes true
	 * after the first successful full fetch.
	 */
	private static final int CONFIG_WRITER_VERSION = 1;

	/**
	 * Created lazily by the synchronized getInstance, so every caller shares one prefs file and
	 * one listener registry.
	 */
	private static ClientConfiguration instance;

	private final TimerRegistry callbacks = new TimerRegistry();
	private final ServerConnection.ConnectionListener connectionListener = new ConfigConnectionListener(this);
	private final SharedPreferences prefs;

	/**
	 * Target of the server that last answered, loaded from prefs at construction;
	 * checkServerConfig compares it with the default target.
	 */
	private ServerConnection.ConnectionTarget serverConfig;

	/**
	 * Non-null only while a fetch is pending: startUpdate creates a task only when this is null,
	 * and onPostExecute or cancelUpdate resets it.
	 */
	private FetchTask fetchTask;

	private ClientConfiguration(Context context) {
		super("client_configuration");
		prefs = context.getSharedPreferences("com.opera.max.client_configuration", 0);
		serverConfig = ServerConnection.ConnectionTarget.load(prefs, "server.config");
	}

	public static synchronized ClientConfiguration getInstance() {
		if (instance == null)
			instance = new ClientConfiguration(BoostApplication.getAppContext());
		return instance;
	}

	public static void validateConfig(ClientConfiguration config) {
		config.checkServerConfig();
	}

	public void addListener(ClientConfiguration.ConfigListener listener) {
		callbacks.add(new ClientConfiguration.ConfigNotifier(listener));
	}

	public String getAbGroup(String defValue) {
		return getString("ab.group", defValue);
	}

	public Map getAllEntries() {
		return prefs.getAll();
	}

	/**
	 * A value stored under the key with another type makes the typed getter throw, for example an
	 * int read as a boolean, and the default is returned instead.
	 */
	public boolean getBoolean(String key, boolean defValue) {
		try {
			return prefs.getBoolean(key, defValue);
		} catch (Exception e) {
			Logger.error("client_configuration", "getBoolean error: ", e);
			return defValue;
		}
	}

	public String getEtag(String defValue) {
		return getString("etag", defValue);
	}

	public int getInt(String key, int defValue) {
		try {
			return prefs.getInt(key, defValue);
		} catch (Exception e) {
			Logger.error("client_configuration", "getInt error: ", e);
			return defValue;
		}
	}

	public Set getKeys() {
		return prefs.getAll().keySet();
	}

	public String getString(String key, String defValue) {
		try {
			return prefs.getString(key, defValue);
		} catch (Exception e) {
			Logger.error("client_configuration", "getString error: ", e);
			return defValue;
		}
	}

	/**
	 * -1 is the default, and only CONFIG_WRITER_VERSION (1) is ever written, so any stored value
	 * counts.
	 */
	public boolean hasWriterVersion() {
		return getInt("writer.version", -1) != -1;
	}

	public void removeListener(ClientConfiguration.ConfigListener listener) {
		callbacks.remove(listener);
	}

	@Override
	protected void cancelUpdate() {
		if (fetchTask != null) {
			// A cancelled AsyncTask does not run onPostExecute, so fetchTask must be cleared here
			// or startUpdate would never start another task.
			fetchTask.cancel(true);
			fetchTask = null;
		}
	}

	@Override
	public boolean start() {
		// Listener registration and the target check happen only when super.start returns true,
		// which keeps them paired with the removal in stop.
		if (super.start()) {
			ServerConnection.getInstance().addListener(connectionListener, Looper.getMainLooper());
			checkServerConfig();
			return true;
		}

		return false;
	}

	@Override
	protected void startUpdate() {
		if (fetchTask == null) {
			fetchTask = new FetchTask();
			fetchTask.execute();
		}
	}

	@Override
	public boolean stop() {
		if (super.stop()) {
			ServerConnection.getInstance().removeListener(connectionListener);
			return true;
		}
		return false;
	}

	private void checkServerConfig() {
		// A newly built target is the default; when the saved target names another server, an
		// update is requested to fetch from the default one.
		ServerConnection.ConnectionTarget defaultTarget = new ServerConnection.ConnectionTarget();
		if (!defaultTarget.isSameServer(serverConfig))
			requestUpdate();
	}

	private static class ConfigNotifier extends ListenerTask {

		ConfigNotifier(ClientConfiguration.ConfigListener listener) {
			super(listener);
		}

		@Override
		protected void runTask() {
			((ClientConfiguration.ConfigListener) getListener()).onConfigChanged();
		}
	}

	private final class FetchTask extends AsyncTask<Void, Void, Void> {

		/**
		 * The fields are volatile because doInBackground writes them on a worker thread and
		 * onPostExecute reads them on the main thread.
		 */
		private volatile Exception error;
		private volatile ServerConnection.ConnectionTarget pendingConfig;
		private volatile ServerConnection.ConnectionInfo fallbackConfig;
		private volatile long responseTime;
		private volatile boolean updated;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				ServerConnection.Request req = ServerConnection.createRequest("/max_client_config");
				String etag = prefs.getString("etag", "");
				// With an etag the server may answer 304, and applyResponse then keeps the stored
				// values and updates only the target.
				if (!StringUtils.isEmpty(etag))
					req.setHeader("If-None-Match", etag);

				OutputStream os = req.getOutputStream(ServerConnection.HttpMethod.POST);
				OutputStreamWriter ostreamWriter = new OutputStreamWriter(os);
				try {
					ostreamWriter.write(buildRequestBody());
				} finally {
					IoUtils.closeQuietly(ostreamWriter);
				}

				ServerConnection.Response resp = req.execute();
				applyResponse(resp);
				responseTime = resp.getResponseTime();
			} catch (Exception e) {
				Logger.error("client_configuration", e);
				// The last connection result is kept so onPostExecute can request a retry when
				// that attempt reached a non-default server.
				fallbackConfig = TurboClient.getInstance().getLastConnectionResult();
				error = e;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (error == null) {
				// pendingConfig still holds the snapshot from onPreExecute when applyResponse
				// stored nothing new.
				serverConfig = pendingConfig;
				checkServerConfig();
			} else {
				if (fallbackConfig != null && !new ServerConnection.ConnectionTarget().isSameServer(fallbackConfig.target))
					requestUpdate();
			}

			// Listeners are notified only when the update is accepted, the fetch succeeded and a
			// full body was stored; a 304 leaves updated false.
			if (ClientConfiguration.this.onUpdateFinished(error, responseTime) && error == null) {
				if (updated)
					callbacks.dispatch();
			}

			Analytics.onConfigFetchFinished();

			fetchTask = null;
		}

		@Override
		protected void onPreExecute() {
			// Snapshot taken on the main thread so the background step can compare the responding
			// server against it.
			pendingConfig = serverConfig;
		}

		private void applyResponse(ServerConnection.Response resp) throws IOException {
			if (resp.getStatusCode() != HttpURLConnection.HTTP_NOT_MODIFIED) {
				final String expectedContentType = "application/json";

				resp.checkStatus();
				resp.checkContentType(expectedContentType);

				JsonReader reader = new JsonReader(new StringReader(IoUtils.readText(resp)));

				try {
					SharedPreferences.Editor editor = prefs.edit();
					// Clearing removes every key, including etag and server.config; both are
					// written again below, so the single commit replaces the whole set.
					editor.clear();
					reader.beginObject();
					while (reader.hasNext()) {
						String key = reader.nextName();
						switch (reader.peek()) {
							case BOOLEAN:
								editor.putBoolean(key, reader.nextBoolean());
								break;
							case NUMBER:
								// Numbers are parsed as int, so a value such as 3.5 or 3000000000
								// throws before the commit and the old settings remain.
								editor.putInt(key, Integer.parseInt(reader.nextString()));
								break;
							case STRING:
								editor.putString(key, reader.nextString());
								break;
							default:
								// Arrays, nested objects and null values reject the whole
								// response, and nothing is committed.
								throw new IOException("Invalid value for " + key);
						}
					}
					reader.endObject();

					editor.putString("etag", resp.getHeader("Etag"));
					editor.putInt("writer.version", CONFIG_WRITER_VERSION);
					ServerConnection.ConnectionTarget target = resp.getConnectionInfo().getTarget();
					target.save(editor, "server.config");

					// Throwing sends the task down the error path, so serverConfig stays on its
					// previous target.
					if (!editor.commit())
						throw new IOException("Failed to commit() to SharedPreferences");

					pendingConfig = target;
					updated = true;
				} finally {
					IoUtils.closeQuietly(reader);
				}
			} else {
				// Not modified: only persist the server target if it differs from the current one
				ServerConnection.ConnectionTarget target = resp.getConnectionInfo().getTarget();
				if (!target.isSameAs(pendingConfig)) {
					SharedPreferences.Editor editor = prefs.edit();
					target.save(editor, "server.config");

					if (!editor.commit())
						throw new IOException("Failed to commit() to SharedPreferences");

					pendingConfig = target;
				}
			}
		}

		private String buildRequestBody() throws JSONException {
			JSONObject jObj = new JSONObject();
			jObj.put("os_version", Build.VERSION.RELEASE);
			jObj.put("language", LocaleUtils.getLanguageCode());
			jObj.put("version", 1);

			return jObj.toString();
		}
	}

	public interface ConfigListener {
		void onConfigChanged();
	}
}
