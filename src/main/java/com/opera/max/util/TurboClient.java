package com.opera.max.util;

import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.content.Context;

import com.opera.max.BoostApplication;
import com.opera.max.web.ServerPushPinger;

import app.seldevo.PlanKey;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The app's side of its data channels with the server: the device token that requests carry,
 * the channels and their messages, what the device says of itself on connecting, and the last
 * server reached (ServerConnection does the exchanges).
 */
public final class TurboClient {
    private static TurboClient instance;
    private static PlanKey deviceToken;

    private TurboClient() {
    }

    public static synchronized TurboClient getInstance() {
        if (instance == null) {
            instance = new TurboClient();
        }
        return instance;
    }

    /** The data channels; each has the number that the server knows it by. */
    public enum DCChannelId {
        ACTIVE_SUBSCRIPTIONS(1),
        ACTIVE_PLANS(2),
        AVAILABLE_PLANS(3),
        HTTP_PING(4),
        TIME_SYNC(5);

        public final int value;

        DCChannelId(int value) {
            this.value = value;
        }

        /** The channel of that number, or null. */
        public static DCChannelId find(int value) {
            for (DCChannelId id : values()) {
                if (id.value == value) {
                    return id;
                }
            }
            return null;
        }

        /** Whether the name is this channel's number, as the server writes it. */
        public boolean sameValue(String name) {
            return Integer.toString(value).equals(name);
        }
    }

    /** A channel that a message came on. */
    public static class Channel {
        public final DCChannelId id;

        public Channel(DCChannelId id) {
            this.id = id;
        }
    }

    /** A message that the server sent on a channel. */
    public static class TurboCallback {
        public final Channel channel;
        public final byte[] payload;

        public TurboCallback(Channel channel, byte[] payload) {
            this.channel = channel;
            this.payload = payload;
        }
    }

    /** The server closed a connection before it was set up. */
    public static class ServerCloseBeforeConnectionInitializedException extends IOException {
        public ServerCloseBeforeConnectionInitializedException(String message) {
            super(message);
        }
    }

    /** What the device says of itself when it connects. */
    public static class HelloProperties {
        public final String brand = Build.BRAND;
        public final String platform = "Android " + Build.VERSION.RELEASE;
        public final String product = Build.PRODUCT;
        public final String version;
        public final String device = Build.MODEL;
        public final String mcc;
        public final String mnc;

        public HelloProperties() {
            Context context = BoostApplication.getAppContext();
            version = Integer.toString(Clock.getCurrentVersion());
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = tm != null ? tm.getNetworkOperator() : null;
            boolean known = operator != null && operator.length() > 3;
            mcc = known ? operator.substring(0, 3) : "";
            mnc = known ? operator.substring(3) : "";
        }

        /** The extra headers of the debug settings ("name: value|..."), packed as UTF strings. */
        public byte[] getPackedExtras() {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                String extras = com.opera.max.ui.dashboard.SettingsFacade.getSettings().debugExtraHeaders.getValue();
                for (String header : app.ui.StringUtils.split(extras, '|', false)) {
                    out.writeUTF(header.trim());
                }
            } catch (IOException e) {
                // Writing to memory does not fail.
            }
            return bytes.toByteArray();
        }
    }

    /** The device token that requests to the server carry, or null. */
    public static synchronized void setDeviceToken(PlanKey token) {
        deviceToken = token;
    }

    static synchronized PlanKey getDeviceToken() {
        return deviceToken;
    }

    /** The port of the server that the settings name. */
    public static int getPort() {
        return new ServerConnection.ConnectionTarget().address.getPort();
    }

    /** Sends a message on a data channel of the server. */
    public static void sendMessage(String message, String traffic, DCChannelId channel, int priority, byte[] data) {
        new Thread(() -> {
            try {
                ServerConnection.Request request = ServerConnection.request("/dc/" + channel.value
                        + "?message=" + java.net.URLEncoder.encode(app.ui.StringUtils.nullToEmpty(message), "UTF-8")
                        + "&traffic=" + java.net.URLEncoder.encode(app.ui.StringUtils.nullToEmpty(traffic), "UTF-8")
                        + "&priority=" + priority);
                request.getOutputStream(ServerConnection.HttpMethod.POST).write(data != null ? data : new byte[0]);
                request.execute().checkStatus();
            } catch (IOException e) {
                Logger.error("TurboClient", "sendMessage failed: ", e);
            }
        }).start();
    }

    /** Hands a message of the server to whoever handles its channel. */
    public static void runCallback(TurboCallback callback) {
        if (callback.channel != null && callback.channel.id == DCChannelId.HTTP_PING) {
            ServerPushPinger.ping(callback);
        }
    }

    /** The server last reached, or null. */
    public ServerConnection.ConnectionInfo lastConnectionInfo() {
        ServerConnection.ConnectionTarget target = ServerConnection.Connection.getInstance().getConnected();
        return target != null ? new ServerConnection.ConnectionInfo(target) : null;
    }

    public ServerConnection.ConnectionInfo getLastConnectionResult() {
        return lastConnectionInfo();
    }

    public ServerConnection.ConnectionInfo getLastResponse() {
        return lastConnectionInfo();
    }

    public ServerConnection.ConnectionInfo getLastConfigResponse() {
        return lastConnectionInfo();
    }

    /** Drops the connection, so that the next exchange connects anew. */
    public void reconnect() {
        ServerConnection.Connection.getInstance().reset();
    }

    /** What the device's network does to its connection with the server. */
    public static class NetworkState {
        /** A reconnect that was put off. */
        public static class RetryTask {
            public static void runTask(RetryTask task) {
                getInstance().reconnect();
            }
        }

        public static class NetworkStateHandler {
            /** A network that came up reconnects. */
            public static void handleNetworkChange(NetworkStateHandler handler, NetworkInfo info) {
                if (info != null && info.isConnected()) {
                    getInstance().reconnect();
                }
            }

            public static void handleRoamingChange(NetworkState state) {
                getInstance().reconnect();
            }
        }
    }
}
