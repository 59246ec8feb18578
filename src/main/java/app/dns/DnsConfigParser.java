/*
 * Fetches and parses the DNS server list. fetchConfig POSTs a small JSON request, sending the
 * stored ETag as If-None-Match when there is one. readResponse treats 304 as "no new list" and
 * returns null. Otherwise it validates the reply, parses it with parseServers and stores the new
 * ETag. parseServers is also used for the bundled asset list. The result is wrapped in a
 * FetchResponse together with the connection target and the response timestamp.
 */
package app.dns;

import android.os.Build;
import android.util.JsonReader;

import app.ui.StringUtils;

import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.util.IoUtils;
import com.opera.max.util.JSONUtils;
import com.opera.max.util.ServerConnection;
import com.opera.max.web.LocaleUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class DnsConfigParser {
    /**
     * Result of one fetch: the connection target that answered, the server list, which is null on
     * a 304 reply, and the response timestamp.
     */
    static class FetchResponse {
        final ServerConnection.ConnectionTarget config;
        final List servers;
        final long timestamp;

        FetchResponse(ServerConnection.ConnectionTarget config, List servers, long timestamp) {
            this.config = config;
            this.servers = servers;
            this.timestamp = timestamp;
        }
    }

    /**
     * Folds capability names into a bit mask: speed 1, availability 2, security 4, noLog 8,
     * support 0x10, dnsOverTls 0x20. For example ["speed","noLog"] gives 1|8 = 9. Unknown names
     * add no bit.
     */
    private static int parseCapabilities(List capabilities) {
        int parsed = 0;

        for (Object object : capabilities) {
            String capability = (String) object;
            if ("speed".equals(capability)) {
                parsed |= 1;
            } else if ("availability".equals(capability)) {
                parsed |= 2;
            } else if ("security".equals(capability)) {
                parsed |= 4;
            } else if ("noLog".equals(capability)) {
                parsed |= 8;
            } else if ("support".equals(capability)) {
                parsed |= 0x10;
            } else if ("dnsOverTls".equals(capability)) {
                parsed |= 0x20;
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("unknown capability: ");
                stringBuilder.append(capability);
            }
        }

        return parsed;
    }

    /**
     * Reads one server object field by field, skipping unknown keys. It then checks that id, ips,
     * name and iconUrl are present before building the AppEntry.
     */
    private static AppEntry readServer(JsonReader reader) throws IOException {
        String id = null;
        String name = null;
        List ips = null;
        List ipsv6 = null;
        String homeUrl = null;
        String iconUrl = null;
        int capabilities = 0;

        reader.beginObject();

        while (reader.hasNext()) {
            String key = reader.nextName();
            if ("id".equals(key)) {
                id = JSONUtils.readString(reader);
            } else if ("ips".equals(key)) {
                List addresses = JSONUtils.readStringList(reader);
                // An empty "ips" array leaves ips null, so it fails the same require check as a
                // missing key.
                if (!addresses.isEmpty()) {
                    ips = addresses;
                }
            } else if ("ipsv6".equals(key)) {
                List addresses = JSONUtils.readStringList(reader);
                if (!addresses.isEmpty()) {
                    ipsv6 = addresses;
                }
            } else if ("name".equals(key)) {
                name = JSONUtils.readString(reader);
            } else if ("capabilities".equals(key)) {
                capabilities = parseCapabilities(JSONUtils.readStringList(reader));
            } else if ("homeUrl".equals(key)) {
                homeUrl = JSONUtils.readString(reader);
            } else if ("iconUrl".equals(key)) {
                iconUrl = JSONUtils.readString(reader);
            } else {
                reader.skipValue();
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("unknown property: ");
                stringBuilder.append(key);
            }
        }
        reader.endObject();

        JSONUtils.require(id, "DnsServerConfig", "id");
        JSONUtils.require(ips, "DnsServerConfig", "ips");
        JSONUtils.require(name, "DnsServerConfig", "name");
        JSONUtils.require(iconUrl, "DnsServerConfig", "iconUrl");

        // The "#" placeholder passes the required-field check but is stored as having no icon URL.
        String iconUrlOrNull = StringUtils.equals("#", iconUrl) ? null : iconUrl;
        // A missing or empty "ipsv6" becomes an empty list, so AppEntry never gets null IPv6
        // addresses.
        if (ipsv6 == null) {
            ipsv6 = new ArrayList();
        }

        return new AppEntry(id, ips, ipsv6, name, capabilities, homeUrl, iconUrlOrNull, null);
    }

    /**
     * Only the top-level "dns" array is read. Every other top-level key is skipped.
     */
    static ArrayList parseServers(String json) throws IOException {
        ArrayList servers = new ArrayList();
        JsonReader reader = new JsonReader(new StringReader(json));

        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("dns".equals(name)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        try {
                            servers.add(readServer(reader));
                        } catch (JSONUtils.ValidationException e) {
                            String err = e.getMessage();
                        }
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("unknown property: ");
                    stringBuilder.append(name);
                }
            }
            reader.endObject();
        } finally {
            // The reader is closed even when parsing throws an IOException.
            IoUtils.closeQuietly(reader);
        }

        return servers;
    }

    private String buildRequestBody() throws JSONException {
        JSONObject requestObject = new JSONObject();
        requestObject.put("version", 1);
        requestObject.put("os_version", Build.VERSION.RELEASE);
        requestObject.put("language", LocaleUtils.getLanguageCode());

        return requestObject.toString();
    }

    private ArrayList readResponse(ServerConnection.Response response) throws IOException {
        // 304 means the stored ETag still matches. The null return tells the caller there is no
        // list to apply.
        if (response.getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED) return null;

        response.validate();
        response.expectType("application/json");
        ArrayList servers = parseServers(IoUtils.readText(response));
        // The ETag is stored only after the body has parsed. A failed parse leaves the old value
        // in place.
        String etag = response.getHeader("Etag");

        AppSettings appSettings = AppSettings.peekInstance();
        if (appSettings != null) {
            appSettings.dnsEtag.setValue(etag);
        }

        return servers;
    }

    /**
     * JSONException and IllegalStateException are rewrapped as IOException, so callers only have
     * to handle IOException.
     */
    FetchResponse fetchConfig() throws IOException {
        try {
            ServerConnection.Request request = ServerConnection.request("/max_dns_config");

            AppSettings appSettings = AppSettings.peekInstance();
            String etag = (appSettings != null) ? appSettings.dnsEtag.getValue() : null;
            // If-None-Match is sent only for a non-empty stored ETag. Clearing the ETag therefore
            // forces a full reply.
            if (!StringUtils.isEmpty(etag)) {
                request.setHeader("If-None-Match", etag);
            }

            Writer writer = new OutputStreamWriter(request.openOutput(ServerConnection.HttpMethod.POST));
            try {
                writer.write(buildRequestBody());
            } finally {
                IoUtils.closeQuietly(writer);
            }

            ServerConnection.Response response = request.execute();
            return new FetchResponse(response.getConnection().getTarget(), readResponse(response), response.getTimestamp());
        } catch (JSONException | IllegalStateException e) {
            throw new IOException(e);
        }
    }
}
