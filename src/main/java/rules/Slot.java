package rules;

import android.util.JsonReader;

import com.opera.max.util.HostAddress;

import java.io.IOException;

/**
 * Where the traffic of a rule goes. "254" blocks it, "252" takes the target's second (bot) host,
 * every other slot the target's primary (redirect) host, unless the config gives the slot an
 * address of its own: {"id": "250", "address": "host:port"}.
 */
class Slot {
    static final String BLOCK = "254";
    static final String BOT_ROUTE = "252";

    /** A host and port of the connection target. */
    static class SlotKey {
        final String hostAndPort;

        SlotKey(String hostAndPort) {
            this.hostAndPort = hostAndPort;
        }

        HostAddress toAddress() {
            return HostAddress.parseDefaultPort(hostAndPort, true);
        }
    }

    final String id;
    /** Given by the config; such a slot keeps it when the target changes. */
    private final boolean ownAddress;
    /** Null for a blocking slot, and for a bot slot of a target without a bot host. */
    private final HostAddress address;

    private Slot(String id, boolean ownAddress, HostAddress address) {
        this.id = id;
        this.ownAddress = ownAddress;
        this.address = address;
    }

    static Slot read(JsonReader reader, SlotKey redirectId, SlotKey botRouteId) throws IOException {
        String id = null;
        String own = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                id = reader.nextString();
            } else if (name.equals("address")) {
                own = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        if (id == null) {
            throw new IOException("Slot without id");
        }
        if (own != null) {
            return new Slot(id, true, HostAddress.parseDefaultPort(own, true));
        }
        return create(id, redirectId, botRouteId);
    }

    static Slot createBlocking() {
        return new Slot(BLOCK, false, null);
    }

    static Slot create(String id, SlotKey redirectId, SlotKey botRouteId) {
        if (BLOCK.equals(id)) {
            return createBlocking();
        }
        SlotKey key = BOT_ROUTE.equals(id) ? botRouteId : redirectId;
        return new Slot(id, false, key != null ? key.toAddress() : null);
    }

    /** The slot for a new target; throws when a host of the target can't be read. */
    static Slot rebind(Slot slot, SlotKey redirectId, SlotKey botRouteId) {
        return slot.ownAddress ? slot : create(slot.id, redirectId, botRouteId);
    }

    HostAddress getAddress() {
        return address;
    }

    /** The bot slot sends traffic to its host only while the current connection is active. */
    String toKey(boolean currentActive) {
        return currentActive || !BOT_ROUTE.equals(id) ? toDefaultKey() : id + "=direct";
    }

    String toDefaultKey() {
        return id + "=" + (address != null ? address.getHostAndPort() : BLOCK.equals(id) ? "block" : "direct");
    }
}
