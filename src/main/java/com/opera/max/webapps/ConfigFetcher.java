package com.opera.max.webapps;

import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.util.IoUtils;
import com.opera.max.util.ServerConnection;

import model.UrlUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Asks the server for the list of web apps. The list's ETag is kept in the settings and sent
 * back, so an unchanged list comes as 304 without a body: the result then holds no web apps.
 * <p>
 * The answer is {"web_apps": [{"id", "affinity", "name", "url", "version", "type", "kind", "flags",
 * "image_url", "packages": [...]}, ...]}; a record with an unknown type or kind fails the fetch.
 */
class ConfigFetcher {
    static final String PATH = "/web_apps";

    private final String userAgent;

    static class Result {
        final ServerConnection.ConnectionTarget config;
        /** Null when the list did not change. */
        final ArrayList<UrlUtils> webApps;
        final long timestamp;

        Result(ServerConnection.ConnectionTarget config, ArrayList<UrlUtils> webApps, long timestamp) {
            this.config = config;
            this.webApps = webApps;
            this.timestamp = timestamp;
        }
    }

    ConfigFetcher(String userAgent) {
        this.userAgent = userAgent;
    }

    Result fetch() throws IOException, JSONException {
        AppSettings settings = AppSettings.peekInstance();
        String token = settings != null ? settings.webAppsEtag.getValue() : null;
        ServerConnection.Request request = ServerConnection.request(PATH);
        if (userAgent != null && !userAgent.isEmpty()) {
            request.setHeader("User-Agent", userAgent);
        }
        if (token != null && !token.isEmpty()) {
            request.setHeader("If-None-Match", token);
        }
        ServerConnection.Response response = request.execute();
        if (response.getStatusCode() == 304) {
            return new Result(request.getTarget(), null, response.getTimestamp());
        }
        response.checkStatus();
        ArrayList<UrlUtils> webApps = parse(IoUtils.readText(response, "UTF-8"));
        String etag = response.getHeader("ETag");
        if (settings != null) {
            settings.webAppsEtag.setValue(etag != null ? etag : "");
        }
        return new Result(request.getTarget(), webApps, response.getTimestamp());
    }

    static ArrayList<UrlUtils> parse(String json) throws JSONException {
        JSONArray list = new JSONObject(json).getJSONArray("web_apps");
        ArrayList<UrlUtils> webApps = new ArrayList<>(list.length());
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Set<String> packages = new HashSet<>();
            JSONArray p = o.optJSONArray("packages");
            for (int j = 0; p != null && j < p.length(); j++) {
                packages.add(p.getString(j));
            }
            webApps.add(new UrlUtils(o.getString("id"), o.optInt("affinity"), o.getString("name"),
                    o.getString("url"), o.optString("version", "default"),
                    WebAppUtils.checkType((byte) o.optInt("type")),
                    WebAppUtils.checkKind((byte) o.optInt("kind")), o.optInt("flags"),
                    o.optString("image_url", null), null, packages));
        }
        return webApps;
    }
}
