package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's server (the one that ServerConnection and TurboClient talk to), for runs
 * and tests on this machine: a small HTTP/1.1 server on the loopback address.
 * <p>
 * It serves the documents put under a path (client configuration, DNS and country lists, plans:
 * JSON text) with an ETag, answering 304 to a request that already has it; registers devices and
 * hands out their tokens; signs in; removes users; takes data channel messages; answers /ping and
 * /clientupdate/. Point the app at it with ServerConnection.setServerAddress("localhost:" + port).
 */
public final class MaxServer implements Runnable {
    private final ServerSocket socket;
    private final Map<String, String> documents = new ConcurrentHashMap<>();
    private final Set<String> devices = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> channelMessages = new ConcurrentHashMap<>();
    private volatile boolean running = true;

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
        return devices.contains(deviceToken);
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
        answer(client.getOutputStream(), method, path, headers, body, token);
    }

    private void answer(OutputStream out, String method, String path, Map<String, String> headers, byte[] body,
            String token) throws IOException {
        if (path.equals("/ping") || path.startsWith("/clientupdate/")) {
            respond(out, 200, null, null);
        } else if (path.equals("/register_device")) {
            String deviceToken = UUID.randomUUID().toString();
            devices.add(deviceToken);
            respond(out, 200, "{\"device_token\":\"" + deviceToken + "\"}", null);
        } else if (path.equals("/delete_opus_user") || path.equals("/register_subscription")
                || path.equals("/migrate_plans") || path.equals("/migrate_account")) {
            boolean known = devices.contains(token);
            if (path.equals("/delete_opus_user") && known) {
                devices.remove(token);
            }
            respond(out, known ? 200 : 401, known ? "{}" : "{\"error_code\":1,\"error_message\":\"unknown device\"}", null);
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
