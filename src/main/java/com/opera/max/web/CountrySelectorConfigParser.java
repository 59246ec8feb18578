/*
 * Fetches the country selector list from the /cs_config endpoint and turns the JSON reply into a
 * map of CountryFlag entries keyed by id. fetchConfig posts a small JSON body and, when
 * AppSettings holds a stored ETag, sends it as If-None-Match. parseResponse returns null for a 304
 * reply; otherwise it parses the body and stores the reply's Etag header. Country objects that
 * fail field validation are dropped while the rest of the list is kept. JSONException and
 * IllegalStateException are rethrown as IOException, so callers handle a single exception type.
 */
package com.opera.max.web;

import android.os.Build;
import android.util.JsonReader;

import com.opera.max.util.IoUtils;
import app.ui.StringUtils;

import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.util.JSONUtils;
import com.opera.max.util.ServerConnection;
import com.opera.max.util.ServerConnection.ConnectionTarget;
import com.opera.max.util.ServerConnection.HttpMethod;
import com.opera.max.util.ServerConnection.Request;
import com.opera.max.util.ServerConnection.Response;
import com.opera.max.util.IoUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class CountrySelectorConfigParser {
    /**
     * Bundles the request target, the parsed map (null after a 304 reply) and the response
     * timestamp.
     */
    static class ConfigResult {
        final ConnectionTarget body;
        final Map countries;
        final long timestamp;

        private ConfigResult(ConnectionTarget target, Map countries, long timestamp) {
            this.body = target;
            this.countries = countries;
            this.timestamp = timestamp;
        }
    }

    /**
     * Reads one country object and skips unknown property names. endObject runs before the
     * required-field checks, so the reader has already moved past this object when validation
     * fails. That lets parseCountries drop the entry and carry on with the rest of the array.
     */
    private static CountryFlag parseCountry(JsonReader reader) throws IOException {
        reader.beginObject();
        String id = null;
        String code = null;
        String location = null;
        String url = null;
        String iconUrl = null;
        byte flags = 0;

        while (reader.hasNext()) {
            String opt = reader.nextName();
            if ("id".equals(opt)) {
                id = JSONUtils.readString(reader);
            } else if ("code".equals(opt)) {
                code = JSONUtils.readString(reader);
            } else if ("location".equals(opt)) {
                location = JSONUtils.readString(reader);
            } else if ("url".equals(opt)) {
                url = JSONUtils.readString(reader);
            } else if ("iconUrl".equals(opt)) {
                iconUrl = JSONUtils.readString(reader);
            } else if ("flags".equals(opt)) {
                flags = parseFlags(reader);
            } else {
                reader.skipValue();
                new StringBuilder("unknown property: ").append(opt);
            }
        }

        reader.endObject();
        JSONUtils.requireField(id, "CountrySelectorServerConfig", "id");
        JSONUtils.requireField(code, "CountrySelectorServerConfig", "code");
        JSONUtils.requireField(location, "CountrySelectorServerConfig", "location");
        JSONUtils.requireField(url, "CountrySelectorServerConfig", "url");
        JSONUtils.requireField(iconUrl, "CountrySelectorServerConfig", "iconUrl");

        // An icon URL of "#" is treated as no icon.
        if (StringUtils.equals("#", iconUrl)) {
            iconUrl = null;
        }

        return new CountryFlag(id, code, location, url, iconUrl, null, flags);
    }

    /**
     * Returns 1 if any string in the array is "hidden", in any position, and 0 otherwise. For
     * example, ["x","hidden"] gives 1, and an empty array gives 0; other flag names are ignored.
     */
    private static byte parseFlags(JsonReader reader) throws IOException {
        reader.beginArray();
        byte flags = 0;

        while (reader.hasNext()) {
            String flag = JSONUtils.readString(reader);
            if (flag != null && "hidden".equals(flag)) {
                flags = 1;
            }
        }

        reader.endArray();
        return flags;
    }

    /**
     * Top-level keys other than "countries" are skipped. A repeated id keeps the later entry,
     * because HashMap.put overwrites. The reader is closed in every case.
     */
    private static Map parseCountries(String body) throws IOException {
        HashMap countries = new HashMap();
        JsonReader reader = new JsonReader(new StringReader(body));

        try {
            reader.beginObject();

            while (reader.hasNext()) {
                String opt = reader.nextName();
                if ("countries".equals(opt)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        try {
                            CountryFlag config = parseCountry(reader);
                            // An entry that raises JSONUtils.ValidationException is left out of
                            // the map, and parsing continues with the next one.
                            countries.put(config.id, config);
                        } catch (JSONUtils.ValidationException e) {
                            e.getMessage();
                        }
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                    new StringBuilder("unknown property: ").append(opt);
                }
            }
            reader.endObject();
        } finally {
            IoUtils.closeQuietly(reader);
        }
        return countries;
    }

    /**
     * Produces an object with version 1, the OS release string and the current language code.
     */
    private String buildRequestBody() throws JSONException {
        final JSONObject obj = new JSONObject();
        obj.put("version", 1);
        obj.put("os_version", Build.VERSION.RELEASE);
        obj.put("language", LocaleUtils.getLanguageCode());
        return obj.toString();
    }

    private Map parseResponse(Response response) throws IOException {
        // A 304 reply means the stored list is still current, so null is returned and the stored
        // ETag is left untouched.
        if (response.getCode() != 304) {
            response.ensureBody();
            response.requireContentType("application/json");

            final Map countries = parseCountries(IoUtils.readText(response));
            // The ETag is saved only after parsing has succeeded, so a failed parse never leaves
            // behind an ETag that claims a cached copy. When AppSettings.peekInstance returns
            // null, nothing is stored.
            final String etag = response.getHeader("Etag");
            final AppSettings settings = AppSettings.peekInstance();
            if (settings != null) {
                settings.countryEtag.setValue(etag);
            }
            return countries;
        }
        return null;
    }

    ConfigResult fetchConfig() throws IOException {
        try {
            final Request conn = ServerConnection.openConnection("/cs_config");
            final String etag;
            final AppSettings settings = AppSettings.peekInstance();
            if (settings != null) {
                etag = settings.countryEtag.getValue();
            } else {
                etag = null;
            }

            // No conditional header is sent when settings are unavailable or the stored ETag is
            // empty, so the server sends the full list.
            if (!StringUtils.isEmpty(etag)) {
                conn.setHeader("If-None-Match", etag);
            }

            // The request body is written and the writer closed before send is called.
            final Writer writer = new OutputStreamWriter(conn.openOutput(HttpMethod.POST));
            try {
                writer.write(buildRequestBody());
            } finally {
                IoUtils.closeQuietly(writer);
            }

            final Response response = conn.send();
            return new ConfigResult(response.getRequest().getTarget(), parseResponse(response), response.getTimestamp());
        } catch (JSONException ex) {
            throw new IOException(ex);
        } catch (IllegalStateException ex) {
            throw new IOException(ex);
        }
    }

}
