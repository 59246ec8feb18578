package com.opera.max;

import com.opera.max.util.ServerConnection;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.seldevo.VpnManager;
import server.MaxServer;

/**
 * The application of the start (README) and of the tests of the server jobs: before the app
 * starts, it starts the stand-in server (stubs/server/MaxServer.java) with the documents that the
 * start asks for, and points the app's server setting at it.
 */
public class ServerApplication extends TestBoostApplication {
    public static final String GOLD = "{\"plan_id\":\"gold\",\"strings\":{\"title\":\"Gold VPN\",\"short_description\":\"All countries\","
            + "\"descriptions\":[\"Fast servers\"]},\"subscriptions\":[{\"subscription_id\":\"gold_month\",\"duration\":\"P1M\","
            + "\"price_amount_micros\":4990000,\"price_currency_code\":\"EUR\"}],\"scopes\":[\"android\"],\"icon_url\":\"#android_vpn_plan\"}";
    public static MaxServer server;

    @Override
    public void onCreate() {
        try {
            if (server != null) {
                server.stop();
            }
            server = new MaxServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.putDocument("/max_client_config", "{\"ui.help_url\":\"https://help.example.test/max\"}");
        server.putDocument("/cs_config", "{\"countries\":[{\"id\":\"de\",\"code\":\"DE\",\"location\":\"Frankfurt\","
                + "\"url\":\"de.vpn.example.test\",\"iconUrl\":\"#\"},{\"id\":\"jp\",\"code\":\"JP\",\"location\":\"Tokyo\","
                + "\"url\":\"jp.vpn.example.test\",\"iconUrl\":\"#\"}]}");
        server.putDocument("/web_apps", "{\"web_apps\":[{\"id\":\"news\",\"name\":\"News\",\"url\":\"https://news.example.test\","
                + "\"type\":1,\"kind\":1}]}");
        server.putDocument("/max_plans", "{\"3\":[" + GOLD + "]}");
        server.putDocument("/max_dns_config", "{\"dns\":[{\"id\":\"quad9\",\"name\":\"Quad9\",\"ips\":[\"9.9.9.9\"],\"iconUrl\":\"#\"}]}");
        getSharedPreferences(ServerConnection.SETTINGS, MODE_PRIVATE).edit()
                .putString(ServerConnection.KEY_ADDRESS, "localhost:" + server.getPort()).commit();
        beforeStart();
        super.onCreate();
    }

    /** What the stand-in is set to do, besides its documents, before the app starts. */
    protected void beforeStart() {
    }

    /** The start on a device that the server blocks: /ping answers 403 from the first request on. */
    public static class BlockedDevice extends ServerApplication {
        @Override
        protected void beforeStart() {
            server.blockDevice();
        }
    }

    /** Idles the main looper while the clients' background work runs, until the condition holds (20 s at most). */
    public static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
        return condition.getAsBoolean();
    }

    /**
     * Signs in with the id token (a JWT) of a Samsung account, as the sign-in dialog hands it to
     * VpnManager; the error, or null once signed in.
     */
    public static Exception signIn(String account, String name) {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String claims = "{\"sub\":\"" + account + "\",\"email\":\"" + account + "@example.test\",\"name\":\"" + name + "\"}";
        String idToken = base64.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".signature";
        AtomicReference<Exception> error = new AtomicReference<>(new Exception("no answer"));
        VpnManager.getInstance().registerWithSaIdToken(idToken, null, error::set);
        waitFor(() -> error.get() == null || !"no answer".equals(error.get().getMessage()));
        return error.get();
    }
}
