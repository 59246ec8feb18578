package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's server (the one that ServerConnection and TurboClient talk to), for runs
 * and tests on this machine: a small HTTP/1.1 server on the loopback address.
 * <p>
 * It serves the documents put under a path (client configuration, DNS and country lists: JSON
 * text) with an ETag, answering 304 to a request that already has it. /max_plans is served by
 * channel: its document holds a value for each channel ("2", "3"), the account of a registered
 * device adds its subscriptions on channel "1"; the request names the version it holds of each
 * channel, the answer names the channels whose version differs and holds their values. It
 * registers devices for an id token (a JWT, whose claims become the token_info and whose "sub" is
 * the account) and hands out their tokens; moves accounts; signs in; removes users; takes data
 * channel messages; answers /ping (403 once it blocks the device), and /clientupdate/ with 299 for
 * a retired version. Point the app at it with ServerConnection.setServerAddress("localhost:" + port).
 */
public final class MaxServer implements Runnable {
    private final ServerSocket socket;
    private final Map<String, String> documents = new ConcurrentHashMap<>();
    /** Device token: the account (the id token's "sub") it was registered for. */
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    /** Account: its subscriptions, a JSON array. */
    private final Map<String, String> subscriptions = new ConcurrentHashMap<>();
    private final Set<String> retiredVersions = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> channelMessages = new ConcurrentHashMap<>();
    private volatile boolean running = true;
    private volatile boolean deviceBlocked;
    private final AtomicInteger pings = new AtomicInteger();

    /** Listens on a free port of the loopback address. */
    public MaxServer() throws IOException {
        socket = new ServerSocket(0, 16, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this, "MaxServer");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** The JSON document that a POST or GET of the path answers with. */
    public void putDocument(String path, String json) {
        documents.put(path, json);
    }

    public boolean isRegistered(String deviceToken) {
        return devices.containsKey(deviceToken);
    }

    /** The subscriptions of the account (an id token's "sub"): a JSON array, as channel "1" hands them out. */
    public void putSubscriptions(String account, String json) {
        subscriptions.put(account, json);
    }

    /** From now on the server refuses the device: /ping answers 403. */
    public void blockDevice() {
        deviceBlocked = true;
    }

    /** How many times /ping was asked. */
    public int getPingCount() {
        return pings.get();
    }

    /** A version (versionName) that /clientupdate/ tells to update. */
    public void retireVersion(String versionName) {
        retiredVersions.add(versionName);
    }

    /** The last message that came on the data channel. */
    public byte[] getChannelMessage(int channel) {
        return channelMessages.get(Integer.toString(channel));
    }

    public void stop() throws IOException {
        running = false;
        socket.close();
    }

    @Override
    public void run() {
        while (running) {
            try (Socket client = socket.accept()) {
                handle(client);
            } catch (IOException e) {
                // A closed server socket ends the loop; a broken client is dropped.
            }
        }
    }

    private void handle(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        String requestLine = readLine(in);
        if (requestLine == null) {
            return;
        }
        String[] parts = requestLine.split(" ");
        String method = parts[0];
        String target = parts.length > 1 ? parts[1] : "/";
        Map<String, String> headers = new LinkedHashMap<>();
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        byte[] body = new byte[headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0];
        for (int read = 0; read < body.length; ) {
            int count = in.read(body, read, body.length - read);
            if (count < 0) {
                break;
            }
            read += count;
        }
        int query = target.indexOf('?');
        String path = query >= 0 ? target.substring(0, query) : target;
        String token = headers.getOrDefault("authorization", "").replaceFirst("^DeviceToken ", "");
        try {
            answer(client.getOutputStream(), method, path, query >= 0 ? target.substring(query + 1) : "", headers, body, token);
        } catch (JSONException e) {
            respond(client.getOutputStream(), 400, "{\"error_code\":2,\"error_message\":\"invalid input\"}", null);
        }
    }

    private void answer(OutputStream out, String method, String path, String query, Map<String, String> headers,
            byte[] body, String token) throws IOException, JSONException {
        JSONObject claims = null;
        if (path.equals("/register_device")) {
            Matcher idToken = Pattern.compile("(?:^|&)sa_id_token=([^&]*)").matcher(query);
            claims = claims(idToken.find() ? URLDecoder.decode(idToken.group(1), "UTF-8") : null);
        } else if (path.equals("/migrate_account")) {
            claims = claims(new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("sa_id_token"));
        }
        boolean known = devices.containsKey(token);
        if (path.equals("/ping")) {
            pings.incrementAndGet();
            respond(out, deviceBlocked ? 403 : 200, null, null);
        } else if (path.startsWith("/clientupdate/")) {
            respond(out, retiredVersions.contains(path.substring("/clientupdate/".length())) ? 299 : 200, null, null);
        } else if ((path.equals("/register_device") || path.equals("/migrate_account") && known) && claims == null) {
            respond(out, 400, "{\"error_code\":1,\"error_message\":\"invalid id token\"}", null);
        } else if (path.equals("/register_device")) {
            String deviceToken = UUID.randomUUID().toString();
            devices.put(deviceToken, claims.getString("sub"));
            respond(out, 200, new JSONObject().put("device_token", deviceToken).put("token_info", claims).toString(), null);
        } else if (path.equals("/delete_opus_user") || path.equals("/register_subscription")
                || path.equals("/migrate_plans") || path.equals("/migrate_account")) {
            if (path.equals("/delete_opus_user") && known) {
                devices.remove(token);
            } else if (path.equals("/migrate_account") && known) {
                devices.put(token, claims.getString("sub"));
            }
            respond(out, known ? 200 : 401, !known ? "{\"error_code\":1,\"error_message\":\"unknown device\"}"
                    : claims != null ? new JSONObject().put("token_info", claims).toString() : "{}", null);
        } else if (path.equals("/max_plans")) {
            answerPlans(out, headers.getOrDefault("if-none-match", ""), token);
        } else if (path.equals("/login")) {
            String text = new String(body, StandardCharsets.UTF_8);
            boolean anonymous = text.contains("\"anonymous\":true");
            boolean named = !text.contains("\"credential\":\"\"") && text.contains("\"credential\"");
            respond(out, anonymous || named ? 200 : 403, null, null);
        } else if (path.startsWith("/dc/")) {
            channelMessages.put(path.substring(4), body);
            respond(out, 200, null, null);
        } else if (documents.containsKey(path)) {
            String document = documents.get(path);
            String etag = "\"" + Integer.toHexString(document.hashCode()) + "\"";
            if (etag.equals(headers.get("if-none-match"))) {
                respond(out, 304, null, etag);
            } else {
                respond(out, 200, document, etag);
            }
        } else {
            respond(out, 404, null, null);
        }
    }

    /**
     * The channels of /max_plans whose version differs from the one the request names ("1=0;3=7"),
     * in the Etag ("3=5") and keyed by channel in the body; 304 when none does. A version is a hash
     * of the channel's value.
     */
    private void answerPlans(OutputStream out, String held, String token) throws IOException, JSONException {
        JSONObject channels = new JSONObject(documents.getOrDefault("/max_plans", "{}"));
        if (devices.containsKey(token)) {
            channels.put("1", subscriptions.getOrDefault(devices.get(token), "[]"));
        }
        StringBuilder etag = new StringBuilder();
        JSONObject changed = new JSONObject();
        for (String pair : held.replace("\"", "").split(";")) {
            String channel = pair.substring(0, Math.max(0, pair.indexOf('=')));
            String version = channels.has(channel) ? Integer.toString(channels.get(channel).toString().hashCode() & 0x7fffffff) : null;
            if (version != null && !pair.equals(channel + "=" + version)) {
                etag.append(etag.length() > 0 ? ";" : "").append(channel).append('=').append(version);
                changed.put(channel, channels.get(channel));
            }
        }
        boolean any = etag.length() > 0;
        respond(out, any ? 200 : 304, any ? changed.toString() : null, any ? "\"" + etag + "\"" : null);
    }

    /** The claims of an id token (a JWT: header, claims and signature, base64url), or null when it is none. */
    private static JSONObject claims(String idToken) {
        String[] parts = idToken != null ? idToken.split("\\.") : new String[0];
        try {
            JSONObject claims = parts.length == 3 ? new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)) : null;
            return claims != null && claims.has("sub") ? claims : null;
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    private static void respond(OutputStream out, int code, String json, String etag) throws IOException {
        byte[] content = json != null ? json.getBytes(StandardCharsets.UTF_8) : new byte[0];
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(code).append(code == 200 ? " OK" : " Status").append("\r\n");
        head.append("Connection: close\r\n").append("Content-Length: ").append(content.length).append("\r\n");
        if (json != null) {
            head.append("Content-Type: application/json\r\n");
        }
        if (etag != null) {
            head.append("Etag: ").append(etag).append("\r\n");
        }
        head.append("\r\n");
        out.write(head.toString().getBytes(StandardCharsets.US_ASCII));
        out.write(content);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c < 0 && line.size() == 0 ? null : line.toString("US-ASCII");
    }
}
