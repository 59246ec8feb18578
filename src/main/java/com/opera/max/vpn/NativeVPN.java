/*
 * Builds the control messages for the native loop as byte arrays. Every build method hands message
 * a lambda that writes the payload, and message adds the type and length header. The helpers
 * prefix strings with their byte length and arrays and sets with their element count, so the
 * receiver can split the fields. The build methods keep no state, so they can be called from any
 * thread.
 */
package com.opera.max.vpn;

import android.util.SparseArray;

import ipc.RouteConfig;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;

/**
 * The tunnel's native loop (library "vpn", loaded by BoostApplication) and the control messages
 * that VpnController writes to its pipe. A message is a type byte, the payload's length as a
 * big-endian int, then the payload; strings are UTF-8, numbers big-endian.
 */
public final class NativeVPN {
    /**
     * Twelve distinct type bytes, one for each build method below.
     */
    private static final byte MSG_UIDS = 1;
    private static final byte MSG_CONFIG = 2;
    private static final byte MSG_RESTRICTION = 3;
    private static final byte MSG_UID_MAP = 4;
    private static final byte MSG_ROUTE_CONFIG = 5;
    private static final byte MSG_HOST = 6;
    private static final byte MSG_EXTRAS = 7;
    private static final byte MSG_TEARDOWN = 8;
    private static final byte MSG_DNS = 9;
    private static final byte MSG_MTU = 10;
    private static final byte MSG_ALLOWED_APPS = 11;
    private static final byte MSG_DATA_CHANGED = 12;

    private NativeVPN() {
    }

    /**
     * Runs the tunnel until its pipe closes; nonzero means it failed. Throws UnsatisfiedLinkError
     * when the native library is missing.
     */
    static native int runLoop(int tunFd, int pipeFd, String serverConfig, int mode, boolean mobileBoost,
                              boolean powerSaving, boolean running, String config, String certHash,
                              String brand, String platform, String product, String version,
                              String device, String mcc, String mnc, byte[] extras, int mtu,
                              String appName);

    private interface Payload {
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * The payload goes into its own buffer first because the header needs its byte count before
     * the body. For example, buildMtuMessage gives one type byte, the int 4, then the four MTU
     * bytes, nine bytes in all.
     */
    private static byte[] message(byte type, Payload payload) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            payload.write(new DataOutputStream(body));
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(whole);
            out.writeByte(type);
            out.writeInt(body.size());
            body.writeTo(out);
            return whole.toByteArray();
        } catch (IOException e) {
            // Only in-memory buffers are written here, so this catch just rethrows the checked
            // exception unchecked.
            throw new IllegalStateException(e);
        }
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        // Null is sent like an empty string, as a zero length with no bytes, so the receiver
        // cannot tell the two apart. For example, "ab" is sent as the int 2 followed by two bytes.
        byte[] bytes = s != null ? s.getBytes(StandardCharsets.UTF_8) : new byte[0];
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static void writeInts(DataOutputStream out, int[] values) throws IOException {
        // A null array is sent as count 0, the same as an empty one.
        out.writeInt(values != null ? values.length : 0);
        if (values != null) {
            for (int v : values) {
                out.writeInt(v);
            }
        }
    }

    /**
     * The raw set's elements pass through String.valueOf, so a null element arrives as the text
     * "null". A null set throws NullPointerException at size().
     */
    private static void writeStrings(DataOutputStream out, Set values) throws IOException {
        out.writeInt(values.size());
        for (Object v : values) {
            writeString(out, String.valueOf(v));
        }
    }

    static byte[] buildUidsMessage(int[] uids) {
        return message(MSG_UIDS, out -> writeInts(out, uids));
    }

    static byte[] buildConfigMessage(String config) {
        return message(MSG_CONFIG, out -> writeString(out, config));
    }

    static byte[] buildRestrictionMessage(boolean restricted, int[] whitelist) {
        return message(MSG_RESTRICTION, out -> {
            // writeBoolean sends a single byte, 1 or 0, ahead of the whitelist.
            out.writeBoolean(restricted);
            writeInts(out, whitelist);
        });
    }

    /** Null for an empty map: there is nothing to send. */
    static byte[] buildUidMapMessage(SparseArray names) {
        // Callers get null instead of a message and must skip sending it.
        if (names == null || names.size() == 0) {
            return null;
        }
        return message(MSG_UID_MAP, out -> {
            out.writeInt(names.size());
            // Entries go in the SparseArray's index order, which is ascending by key. A value that
            // is not a String throws ClassCastException.
            for (int i = 0; i < names.size(); i++) {
                out.writeInt(names.keyAt(i));
                writeString(out, (String) names.valueAt(i));
            }
        });
    }

    static byte[] buildRouteConfigMessage(RouteConfig config) {
        return message(MSG_ROUTE_CONFIG, out -> {
            // The route type is sent as its enum ordinal in one byte, so reordering that enum's
            // constants changes the byte sent.
            out.writeByte(config.type.ordinal());
            writeStrings(out, config.apps);
        });
    }

    static byte[] buildHostMessage(String host) {
        return message(MSG_HOST, out -> writeString(out, host));
    }

    static byte[] buildExtrasMessage(byte[] extras) {
        return message(MSG_EXTRAS, out -> {
            // Null extras are sent as length 0 with no bytes.
            out.writeInt(extras != null ? extras.length : 0);
            if (extras != null) {
                out.write(extras);
            }
        });
    }

    static byte[] buildTeardownMessage() {
        // With an empty payload, the message is the five-byte header alone, with length 0.
        return message(MSG_TEARDOWN, out -> { });
    }

    static byte[] buildDnsMessage(String servers) {
        return message(MSG_DNS, out -> writeString(out, servers));
    }

    static byte[] buildMtuMessage(int mtu) {
        return message(MSG_MTU, out -> out.writeInt(mtu));
    }

    static byte[] buildAllowedAppsMessage(Set apps) {
        return message(MSG_ALLOWED_APPS, out -> writeStrings(out, apps));
    }

    static byte[] buildDataChangedMessage() {
        return message(MSG_DATA_CHANGED, out -> { });
    }
}
