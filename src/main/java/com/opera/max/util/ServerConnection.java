package com.opera.max.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.opera.max.BoostApplication;

import app.seldevo.PlanKey;
import app.ui.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The client of the app's server: HTTP requests to its API (request, Response), the server
 * target that the settings name (ConnectionTarget), and the connection that the app keeps with
 * it (Connection, from getInstance()).
 * <p>
 * Where the server is comes from a setting: the preference "server.address" (host:port) of
 * {@link #SETTINGS}, by default {@link #DEFAULT_SERVER}, this machine. stubs/ holds a small
 * server that answers these requests.
 */
public final class ServerConnection {
    public static final String SETTINGS = "com.opera.max.server";
    public static final String KEY_ADDRESS = "server.address";
    public static final String KEY_FALLBACK = "server.fallback";
    public static final String DEFAULT_SERVER = "localhost:8787";
    private static final int DEFAULT_PORT = 80;
    private static final int DEFAULT_TIMEOUT_MS = 30000;

    private ServerConnection() {
    }

    private static SharedPreferences settings() {
        return BoostApplication.getAppContext().getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    }

    /** Points the client at another server (host:port); null goes back to the default. */
    public static void setServerAddress(String address) {
        settings().edit().putString(KEY_ADDRESS, address).apply();
    }

    public enum HttpMethod {
        GET,
        POST
    }

    /** A server: the one named by the settings unless given, with an optional fallback host. */
    public static class ConnectionTarget {
        public final HostAddress primaryHost;
        public final HostAddress secondaryHost;
        /** The host that requests go to. */
        public final HostAddress address;
        /** Whether the settings name a server other than the default one. */
        public final boolean custom;

        public ConnectionTarget() {
            this(settings().getString(KEY_ADDRESS, DEFAULT_SERVER), settings().getString(KEY_FALLBACK, null));
        }

        /** The server of a kind of VPN: the default one, or the one that the settings name. */
        public ConnectionTarget(com.opera.max.vpn.VpnType type) {
            this(type == com.opera.max.vpn.VpnType.Custom ? settings().getString(KEY_ADDRESS, DEFAULT_SERVER) : DEFAULT_SERVER,
                    settings().getString(KEY_FALLBACK, null));
        }

        private ConnectionTarget(String primary, String secondary) {
            this(HostAddress.parse(primary, DEFAULT_PORT, false),
                    StringUtils.isEmpty(secondary) ? null : HostAddress.parse(secondary, DEFAULT_PORT, false),
                    !DEFAULT_SERVER.equals(primary));
        }

        private ConnectionTarget(HostAddress primaryHost, HostAddress secondaryHost, boolean custom) {
            this.primaryHost = primaryHost;
            this.secondaryHost = secondaryHost;
            this.address = primaryHost;
            this.custom = custom;
        }

        public HostAddress getActiveHost() {
            return address;
        }

        public boolean isSameServer(ConnectionTarget other) {
            return other != null && primaryHost.isSameEndpoint(other.primaryHost);
        }

        /** The same hosts, fallback included, and the same kind of server. */
        public boolean hasSameHosts(ConnectionTarget other) {
            return isSameServer(other) && custom == other.custom
                    && (secondaryHost == null ? other.secondaryHost == null : secondaryHost.isSameEndpoint(other.secondaryHost));
        }

        public boolean isSameAs(ConnectionTarget other) {
            return hasSameHosts(other);
        }

        public boolean matches(ConnectionTarget other) {
            return hasSameHosts(other);
        }

        public void save(SharedPreferences.Editor editor, String key) {
            editor.putString(key, StringUtils.join(primaryHost.getHostAndPort(),
                    secondaryHost != null ? secondaryHost.getHostAndPort() : null, custom));
        }

        /** The target saved under the key, or null when there is none. */
        public static ConnectionTarget load(SharedPreferences prefs, String key) {
            List<String> fields = StringUtils.split(prefs.getString(key, null));
            if (fields.size() != 3 || StringUtils.isEmpty(fields.get(0))) {
                return null;
            }
            HostAddress secondary = fields.get(1) != null ? HostAddress.parse(fields.get(1), DEFAULT_PORT, false) : null;
            return new ConnectionTarget(HostAddress.parse(fields.get(0), DEFAULT_PORT, false), secondary,
                    StringUtils.parseBoolean(fields.get(2)));
        }

        public static void clear(SharedPreferences.Editor editor, String key) {
            editor.remove(key);
        }

        @Override
        public String toString() {
            return primaryHost.getHostAndPort();
        }
    }

    /** The server that an exchange went to. */
    public static class ConnectionInfo {
        public final ConnectionTarget target;
        public final ConnectionTarget config;

        public ConnectionInfo(ConnectionTarget target) {
            this.target = target;
            this.config = target;
        }

        public ConnectionTarget getTarget() {
            return target;
        }
    }

    /** The server failed a request; other failures are plain IOExceptions. */
    public static class ServerResponseException extends IOException {
        public ServerResponseException(String message) {
            super(message);
        }
    }

    /** The server answered with an error status. */
    public static class HTTPException extends ServerResponseException {
        public final int httpCode;

        public HTTPException(int httpCode) {
            this(httpCode, null);
        }

        public HTTPException(int httpCode, String message) {
            super("HTTP " + httpCode + (message != null ? ": " + message : ""));
            this.httpCode = httpCode;
        }

        /** Server errors and throttling pass; the request itself was fine. */
        public boolean isRetryable() {
            return httpCode >= 500 || httpCode == 429 || httpCode == 408;
        }
    }

    /** 403: the server refuses this device. */
    public static class IMEIBlockedException extends HTTPException {
        public IMEIBlockedException(int httpCode) {
            super(httpCode);
        }
    }

    /** 451: the server refuses the device's country. */
    public static class GeoIpBlockedException extends HTTPException {
        public GeoIpBlockedException(int httpCode) {
            super(httpCode);
        }
    }

    public static class ContentTypeException extends ServerResponseException {
        public ContentTypeException(String message) {
            super(message);
        }
    }

    /** Told when the app gets connected to a server other than the last one. */
    public interface Listener {
        void onChanged();
    }

    public interface ConnectionListener {
        void onConnected();
    }

    // ----- requests

    public static Request request(String path) {
        return new Request(path, DEFAULT_TIMEOUT_MS);
    }

    public static Request createRequest(String path) {
        return request(path);
    }

    public static Request createRequest(String path, long timeoutMs) {
        return new Request(path, timeoutMs);
    }

    public static Request open(String path, long timeoutMs) {
        return new Request(path, timeoutMs);
    }

    public static Request create(String path) {
        return request(path);
    }

    public static Request forPath(String path) {
        return request(path);
    }

    public static Request openConnection(String path) {
        return request(path);
    }

    /** The request for the plans of the device. */
    public static Request createDefaultRequest() {
        return request("/max_plans");
    }

    /** The time, in ms, that the answer may be kept (Cache-Control max-age); 0 when none. */
    public static long getMaxAge(HttpURLConnection connection) {
        String cacheControl = connection.getHeaderField("Cache-Control");
        if (cacheControl != null) {
            Matcher m = Pattern.compile("max-age=(\\d+)").matcher(cacheControl);
            if (m.find()) {
                return Long.parseLong(m.group(1)) * 1000L;
            }
        }
        return 0L;
    }

    /** One exchange with the server: a method, headers and a body, then execute(). */
    public static class Request {
        private final String path;
        private final int timeoutMs;
        private final ConnectionTarget target = new ConnectionTarget();
        private final Map<String, String> headers = new LinkedHashMap<>();
        private HttpMethod method = HttpMethod.GET;
        private ByteArrayOutputStream body;
        private PlanKey deviceToken = TurboClient.getDeviceToken();

        Request(String path, long timeoutMs) {
            this.path = path;
            this.timeoutMs = (int) timeoutMs;
        }

        public Request setMethod(HttpMethod method) {
            this.method = method;
            return this;
        }

        public Request setHeader(String name, String value) {
            headers.put(name, value);
            return this;
        }

        /** The device token that the request is sent for (a null token sends none). */
        public void setDeviceToken(PlanKey token) {
            deviceToken = token;
        }

        public void setAccount(PlanKey account) {
            setDeviceToken(account);
        }

        public PlanKey getDeviceToken() {
            return deviceToken;
        }

        public ConnectionInfo getEndpoint() {
            return new ConnectionInfo(target);
        }

        public ConnectionTarget getTarget() {
            return target;
        }

        /** The body to send with the method; it is complete once the caller closes it. */
        public OutputStream getOutputStream(HttpMethod method) {
            this.method = method;
            body = new ByteArrayOutputStream();
            return body;
        }

        public OutputStream openOutputStream(HttpMethod method) {
            return getOutputStream(method);
        }

        public OutputStream openOutput(HttpMethod method) {
            return getOutputStream(method);
        }

        public Request prepare() {
            return this;
        }

        public Request open() {
            return this;
        }

        public Response execute() throws IOException {
            URL url = new URL("http://" + target.address.getHostAndPort() + path);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setConnectTimeout(timeoutMs);
                connection.setReadTimeout(timeoutMs);
                connection.setRequestMethod(method.name());
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                if (deviceToken != null) {
                    connection.setRequestProperty("Authorization", "DeviceToken " + deviceToken.planId);
                }
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toByteArray());
                    }
                }
                int code = connection.getResponseCode();
                InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                byte[] content = in != null ? readAll(in) : null;
                Response response = new Response(this, code, connection.getHeaderFields(), content);
                Connection.getInstance().onExchange(target, code < 400);
                return response;
            } catch (IOException e) {
                Connection.getInstance().onFailure();
                throw e;
            } finally {
                connection.disconnect();
            }
        }

        public Response send() throws IOException {
            return execute();
        }

        public Response connect() throws IOException {
            return execute();
        }

        public Response getResponse() throws IOException {
            return execute();
        }

        public Response getResult() throws IOException {
            return execute();
        }

        private static byte[] readAll(InputStream in) throws IOException {
            try (InputStream stream = in) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = stream.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                }
                return out.toByteArray();
            }
        }
    }

    /** The server's answer, its body read in full; openStream() reads the body (again). */
    public static class Response implements IoUtils.StreamSource {
        private final Request request;
        private final int code;
        private final Map<String, List<String>> headers;
        private final byte[] body;
        private final long timestamp = Clock.now();

        Response(Request request, int code, Map<String, List<String>> headers, byte[] body) {
            this.request = request;
            this.code = code;
            this.headers = headers;
            this.body = body;
        }

        public int getStatusCode() {
            return code;
        }

        public int getResponseCode() {
            return code;
        }

        public int getCode() {
            return code;
        }

        public Response getResponse() {
            return this;
        }

        public Request getRequest() {
            return request;
        }

        public ConnectionInfo getConnectionInfo() {
            return request.getEndpoint();
        }

        public ConnectionInfo getConnection() {
            return getConnectionInfo();
        }

        /** When the answer came. */
        public long getTimestamp() {
            return timestamp;
        }

        public long getResponseTime() {
            return timestamp;
        }

        public String getHeader(String name) {
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                if (header.getKey() != null && header.getKey().equalsIgnoreCase(name) && !header.getValue().isEmpty()) {
                    return header.getValue().get(0);
                }
            }
            return null;
        }

        /** The server's Date, or now when it sent none. */
        public Date getDate() {
            String date = getHeader("Date");
            if (date != null) {
                try {
                    return new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", java.util.Locale.US).parse(date);
                } catch (java.text.ParseException e) {
                    // Falls back to the local time below.
                }
            }
            return new Date(timestamp);
        }

        public boolean hasBody() {
            return body != null && body.length > 0;
        }

        public boolean hasErrorBody() {
            return code >= 400 && hasBody();
        }

        @Override
        public InputStream openStream() {
            return new ByteArrayInputStream(body != null ? body : new byte[0]);
        }

        public void resetStream() {
            // The body is kept whole: every openStream() starts at its beginning.
        }

        /** Throws unless the server answered with success; a blocked device or country has its own. */
        public void checkStatus() throws HTTPException {
            if (code == 403) {
                throw new IMEIBlockedException(code);
            }
            if (code == 451) {
                throw new GeoIpBlockedException(code);
            }
            if (code < 200 || code >= 300) {
                throw new HTTPException(code);
            }
        }

        public void validate() throws HTTPException {
            checkStatus();
        }

        public void verifyContent() throws HTTPException {
            checkStatus();
        }

        public void ensureBody() throws HTTPException {
            checkStatus();
        }

        public void checkContentType(String type) throws ContentTypeException {
            String contentType = getHeader("Content-Type");
            if (contentType == null || !contentType.toLowerCase(java.util.Locale.ROOT).startsWith(type)) {
                throw new ContentTypeException("Expected " + type + ", got " + contentType);
            }
        }

        public void expectType(String type) throws ContentTypeException {
            checkContentType(type);
        }

        public void requireContentType(String type) throws ContentTypeException {
            checkContentType(type);
        }

        public void requireJson() throws ContentTypeException {
            checkContentType("application/json");
        }
    }

    // ----- the connection with the server

    public static Connection getInstance() {
        return Connection.getInstance();
    }

    /**
     * The app's connection with its server: which server it last reached, the settings the server
     * handed over, and who wants to hear of a change of server.
     */
    public static class Connection {
        private static Connection instance;

        private final List<Object[]> listeners = new ArrayList<>();
        private final Map<String, String> settings = new LinkedHashMap<>();
        private final Map<String, String> pending = new LinkedHashMap<>();
        private ConnectionTarget connected;
        private boolean failed;

        static synchronized Connection getInstance() {
            if (instance == null) {
                instance = new Connection();
            }
            return instance;
        }

        /** Whether the last exchange with the server succeeded. */
        public static boolean isConnected() {
            synchronized (getInstance()) {
                return getInstance().connected != null && !getInstance().failed;
            }
        }

        synchronized ConnectionTarget getConnected() {
            return connected;
        }

        public synchronized void addListener(Listener listener, Looper looper) {
            listeners.add(new Object[] {listener, new Handler(looper)});
        }

        public synchronized void addListener(ConnectionListener listener, Looper looper) {
            listeners.add(new Object[] {listener, new Handler(looper)});
        }

        public synchronized void removeListener(Object listener) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                if (listeners.get(i)[0] == listener) {
                    listeners.remove(i);
                }
            }
        }

        void onExchange(ConnectionTarget target, boolean succeeded) {
            List<Object[]> toTell;
            synchronized (this) {
                boolean changed = connected == null || !connected.hasSameHosts(target);
                connected = target;
                failed = !succeeded;
                if (!changed) {
                    return;
                }
                toTell = new ArrayList<>(listeners);
            }
            for (Object[] entry : toTell) {
                final Object listener = entry[0];
                ((Handler) entry[1]).post(() -> {
                    if (listener instanceof Listener) {
                        ((Listener) listener).onChanged();
                    } else {
                        ((ConnectionListener) listener).onConnected();
                    }
                });
            }
        }

        private synchronized void onFailure() {
            failed = true;
        }

        /** Signs the device in at the server; true when the server accepted it. */
        public boolean login(String account, String credential, boolean anonymous, int attempt) {
            try {
                Request request = request("/login");
                String body = new org.json.JSONObject().put("account", account).put("credential", credential)
                        .put("anonymous", anonymous).put("attempt", attempt).toString();
                request.getOutputStream(HttpMethod.POST).write(body.getBytes("UTF-8"));
                return request.execute().getStatusCode() == 200;
            } catch (IOException | org.json.JSONException e) {
                Logger.error("ServerConnection", "login failed: ", e);
                return false;
            }
        }

        /** Forgets the server reached and its settings. */
        public synchronized void reset() {
            connected = null;
            settings.clear();
            pending.clear();
        }

        /** A setting that the server handed over, or null. */
        public synchronized String getString(String key) {
            return settings.get(key);
        }

        public boolean canApply(String key, boolean error) {
            return key != null && !error;
        }

        public synchronized void apply(String key, String value, boolean error) {
            if (!error) {
                pending.put(key, value);
            }
        }

        public synchronized void commit(String key, boolean error) {
            if (!error && pending.containsKey(key)) {
                settings.put(key, pending.remove(key));
            }
        }

        /** Drops the connection when it is with that host. */
        public synchronized void disconnect(String host, int reason) {
            if (connected != null && StringUtils.equals(connected.address.getHost(), host)) {
                connected = null;
            }
        }
    }

    // ----- channel versions

    /** The version of each data channel that the client holds, sent as If-None-Match. */
    public static class ChannelHashes {
        private final Map<TurboClient.DCChannelId, Integer> values = new EnumMap<>(TurboClient.DCChannelId.class);

        public void put(TurboClient.DCChannelId channel, int value) {
            values.put(channel, value);
        }

        public Integer get(TurboClient.DCChannelId channel) {
            return values.get(channel);
        }

        public boolean isEmpty() {
            return values.isEmpty();
        }

        /** "channel=version" pairs joined by ';', channels by number. */
        public String toHeaderValue() {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<TurboClient.DCChannelId, Integer> entry : values.entrySet()) {
                if (sb.length() > 0) {
                    sb.append(';');
                }
                sb.append(entry.getKey().value).append('=').append(entry.getValue());
            }
            return sb.toString();
        }

        /** The channels of the header whose versions differ from the current ones. */
        public static ChannelHashes parse(String header, ChannelHashes current) {
            ChannelHashes changed = new ChannelHashes();
            for (String pair : StringUtils.split(header.replace("\"", ""), ';', false)) {
                int eq = pair.indexOf('=');
                if (eq <= 0) {
                    continue;
                }
                try {
                    TurboClient.DCChannelId channel = TurboClient.DCChannelId.find(Integer.parseInt(pair.substring(0, eq).trim()));
                    int value = Integer.parseInt(pair.substring(eq + 1).trim());
                    if (channel != null && (current == null || !Integer.valueOf(value).equals(current.get(channel)))) {
                        changed.put(channel, value);
                    }
                } catch (NumberFormatException e) {
                    // A malformed pair is skipped.
                }
            }
            return changed;
        }

        /** Takes the changed versions into the held ones of the cluster. */
        public static void save(Object cluster, ChannelHashes hashes, ChannelHashes changed) throws IOException {
            if (changed != null) {
                hashes.values.putAll(changed.values);
            }
        }
    }
}
