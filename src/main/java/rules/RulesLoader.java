/*
 * Parses a JSON routing config (rules, packet rules, slots, pacing weights, DNS servers and a
 * VPN-prohibited flag) into an immutable Snapshot and answers routing lookups from it. parseConfig
 * reads the bundled asset if there is one and the supplied reader otherwise; parseRules returns a
 * Snapshot, or null on any failure, and applyState installs the Snapshot it is given. updateRoute
 * and refreshState later swap in a copy that has rebound slots or a newer settings version, and
 * notify listeners when the plan id, the rules or the derived host sets changed. Each Snapshot
 * computes its primary and secondary host sets once, when it is constructed.
 */
package rules;

import com.opera.max.util.IoUtils;
import app.ui.StringUtils;
import app.seldevo.VpnManager;
import app.seldevo.VpnStateHolder;

import android.content.Context;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Pair;

import com.opera.max.BoostApplication;
import com.opera.max.util.AdTiming;
import com.opera.max.util.Clock;
import com.opera.max.util.HostAddress;
import com.opera.max.util.Logger;
import com.opera.max.util.ServerConnection.ConnectionTarget;
import com.opera.max.vpn.RoutingResult;
import com.opera.max.vpn.VpnType;
import com.opera.max.web.AppManager;
import com.opera.max.web.ScreenSize;
import com.opera.max.web.WebConnectionManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The snapshot is always replaced as a whole and never edited field by field, but refreshState and
 * parseRules still update the Rule objects it shares in place.
 */
public class RulesLoader extends ConfigLoader {
    // Bundled asset that is parsed before the downloaded config; none is configured
    private static final String assetName = null;
    /**
     * Supplies the SettingsSnapshot whose version is compared with snapshot.checksum to detect
     * settings changes.
     */
    private final AppManager settings;
    /**
     * Starts as an empty Snapshot with no route, so buildRequestKey, getSlotKeys and getSlots
     * return null, and getUidFor returns null, until a parsed config is applied.
     */
    private volatile Snapshot snapshot;
    /**
     * Only consulted when building the key for slot "252".
     */
    private final WebConnectionManager hostConfig;

    RulesLoader(Context context, String url, Integer assetId) {
        super(url, assetId, null);
        this.settings = AppManager.getInstance(context);
        this.snapshot = new Snapshot(this.settings.getSnapshot().getVersion());
        this.hostConfig = WebConnectionManager.ensureInstance(context);
    }

    /**
     * Returns null until a route is known. Otherwise it builds a string from the route hosts,
     * custom flag, plan id and the applied config, together with the snapshot uid and the VPN
     * state level.
     */
    public RoutingResult.RoutingDetails buildRequestKey() {
        if (this.snapshot.route == null) {
            return null;
        }
        // level is null when the status store has no state for this route's VPN type and plan id.
        VpnStateHolder.State state = VpnManager.getInstance().getVpnStatusStore().findState(VpnType.of(this.snapshot.route), this.planId);
        Integer level = state != null ? state.level : null;
        StringBuilder sb = new StringBuilder();
        // Header example: primary "a:1", active "b:2", not custom and planId null give
        // "a:1;b:2;0;;;".
        String header = sb.append(this.snapshot.route.primaryHost.getHostAndPort()).append(";").append(this.snapshot.route.getActiveHost().getHostAndPort()).append(";").append(this.snapshot.route.custom ? '1' : '0').append(";").append(StringUtils.nullToEmpty(this.planId)).append(";").append(";").toString();
        StringBuilder key = new StringBuilder().append(header);
        // The body is appended only once, at the first enabled rule. With no enabled rule the key
        // is just the header.
        for (Rule rule : this.snapshot.rules) {
            if (rule.isEnabled()) {
                for (Slot slot : this.snapshot.slots) {
                    // The "252" slot key depends on whether hostConfig reports its current
                    // connection as active, so the key changes when that flips.
                    if ("252".equals(slot.id)) {
                        key.append(slot.toKey(this.hostConfig.isCurrentActive()));
                    } else {
                        key.append(slot.toDefaultKey());
                    }
                    key.append(";");
                }
                // An extra ";" closes each section: slot keys, pacing values, enabled rule
                // descriptors, enabled packet rule descriptors, then DNS servers.
                key.append(";");
                // pacing is a HashMap, so these values come in the map's iteration order, not in
                // config order.
                for (String pacingValue : this.snapshot.pacing.values()) {
                    key.append(pacingValue);
                    key.append(";");
                }
                key.append(";");
                for (Rule regularRule : this.snapshot.rules) {
                    if (regularRule.isEnabled()) {
                        key.append(regularRule.descriptor);
                        key.append(";");
                    }
                }
                key.append(";");
                for (Rule packetRule : this.snapshot.packetRules) {
                    if (packetRule.isEnabled()) {
                        key.append(packetRule.descriptor);
                        key.append(";");
                    }
                }
                key.append(";");
                // dnsServers is non-null here because parseRules replaces a missing "dns" section
                // with an empty list. The initial snapshot's null list is never reached, since its
                // route is null.
                for (String dnsServer : this.snapshot.dnsServers) {
                    key.append(dnsServer);
                    key.append(";");
                }
                return new RoutingResult.RoutingDetails(key.toString(), this.snapshot.uid, level);
            }
        }
        return new RoutingResult.RoutingDetails(key.toString(), this.snapshot.uid, level);
    }

    @Override
    protected Object applyState(Object state) {
        // state must be a Snapshot or this cast throws ClassCastException. The new snapshot takes
        // effect for every later reader at once because the field is volatile.
        this.snapshot = (Snapshot) state;
        return null;
    }

    @Override
    protected Object parseConfig(JsonReader reader, ConnectionTarget route, String checksum) {
        // When the asset parses, the downloaded reader is not read at all. The downloaded config
        // is used only when the asset is absent or fails to parse.
        JsonReader assetReader = openAssetReader();
        Object state = null;
        if (assetReader != null) {
            state = parseRules(assetReader, route, checksum);
            // Only the asset reader is closed here. The reader passed in is left for the caller to
            // close.
            IoUtils.closeQuietly(assetReader);
        }
        if (state == null) {
            return parseRules(reader, route, checksum);
        }
        return state;
    }

    /**
     * Returns null when no asset is named or the asset cannot be opened.
     */
    private static JsonReader openAssetReader() {
        if (assetName == null) {
            return null;
        }
        InputStream input = null;
        InputStreamReader streamReader = null;
        try {
            input = BoostApplication.getAppContext().getAssets().open(assetName);
            // Each wrapper takes the previous stream. If a step throws, the finally block closes
            // whatever is still held locally.
            input = new BufferedInputStream(input);
            streamReader = new InputStreamReader(input, StandardCharsets.UTF_8);
            // From here on the readers own the stream
            input = null;
            JsonReader reader = new JsonReader(streamReader);
            // Nulling the locals hands ownership to the returned JsonReader, so the finally block
            // closes nothing on success.
            streamReader = null;
            return reader;
        } catch (IOException e) {
            return null;
        } finally {
            IoUtils.closeQuietly(input);
            IoUtils.closeQuietly(streamReader);
        }
    }

    /**
     * Returns null to report failure: a checksum that is not a number, any error while reading
     * JSON, or duplicate slot ids.
     */
    private Object parseRules(JsonReader reader, ConnectionTarget route, String checksum) {
        int uid = 0;
        // An empty checksum keeps uid at 0. A value such as "abc" makes parseLong throw and
        // rejects the whole config.
        if (!StringUtils.isEmpty(checksum)) {
            try {
                uid = Clock.hashToInt(Long.parseLong(checksum));
            } catch (Exception e) {
                Logger.log(getTag(), "Traffic routing checksum is not a valid integer: hash=", checksum);
                return null;
            }
        }
        AppManager.SettingsSnapshot snapshot = this.settings.getSnapshot();
        List<Rule> rules = null;
        List<Rule> packetRules = null;
        List<Slot> slots = null;
        Map<String, String> pacing = null;
        List<String> dnsServers = null;
        boolean vpnProhibited = false;
        // route must be non-null. botRouteId stays null when the route has no secondary host, and
        // both keys are passed to every Slot built below.
        Slot.SlotKey redirectId = new Slot.SlotKey(route.primaryHost.getHostAndPort());
        HostAddress hostRoute = route.secondaryHost;
        Slot.SlotKey botRouteId = hostRoute != null ? new Slot.SlotKey(hostRoute.getHostAndPort()) : null;
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("rules")) {
                    rules = readRules(reader, snapshot, false);
                } else if (name.equals("packet_rules")) {
                    // Only packet rules are parsed with the AdTiming flag; regular rules always
                    // get false.
                    packetRules = readRules(reader, snapshot, AdTiming.isEnabled());
                } else if (name.equals("slots")) {
                    slots = readSlots(reader, redirectId, botRouteId);
                } else if (name.equals("pacing")) {
                    pacing = readPacingMap(reader);
                } else if (name.equals("dns")) {
                    dnsServers = readStringList(reader);
                } else if (name.equals("vpn_prohibited")) {
                    // Only the integer 1 counts as prohibited. A non-integer value throws and
                    // fails the whole load through the catch below.
                    vpnProhibited = reader.nextInt() == 1;
                } else {
                    // Unknown keys are skipped so the reader stays aligned on the next name.
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (Throwable th) {
            Logger.log(getTag(), "Failed to load rules, error=", th.getMessage());
            return null;
        }
        // Missing sections become empty collections so Snapshot and the loops below need no null
        // checks.
        if (rules == null) {
            rules = new ArrayList<>();
        }
        if (packetRules == null) {
            packetRules = new ArrayList<>();
        }
        if (slots == null) {
            slots = new ArrayList<>();
        }
        if (pacing == null) {
            pacing = new HashMap<>();
        }
        if (dnsServers == null) {
            dnsServers = new ArrayList<>();
        }
        // Slots listed in the config must have unique ids. The same set then seeds addSlotOnce, so
        // ids that rules reference but the config does not list are created exactly once.
        Set<String> processed = new HashSet<>();
        for (Slot slot : slots) {
            if (!processed.add(slot.id)) {
                Logger.log(getTag(), "Duplicates found for slot=", slot.id);
                return null;
            }
        }
        // Regular rules may also need their fallback slot, while packet rules only bring in their
        // primary slot.
        for (Rule rule : rules) {
            addSlotOnce(rule.slotId, slots, processed, redirectId, botRouteId);
            if (rule.fallbackSlotId != null) {
                addSlotOnce(rule.fallbackSlotId, slots, processed, redirectId, botRouteId);
            }
            // A rule is paced only if it names apps and the pacing map has an entry under its
            // ruleId.
            if (rule.hasApps() && pacing.containsKey(rule.ruleId)) {
                rule.setPaced(true);
            }
        }
        for (Rule rule : packetRules) {
            addSlotOnce(rule.slotId, slots, processed, redirectId, botRouteId);
        }

        // The version comes from the settings snapshot read at the start of this call. hostRoute
        // is resolved now against the full slot list, including synthesized slots.
        return new Snapshot(route, uid, rules, packetRules, slots, pacing, snapshot.getVersion(), pickRoute(rules, slots, route), dnsServers, vpnProhibited);
    }

    /**
     * Rule's constructor must consume exactly one array element, or the loop loses its place in
     * the stream.
     */
    private static List<Rule> readRules(JsonReader reader, AppManager.SettingsSnapshot settings, boolean withAds) throws IOException {
        List<Rule> rules = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            rules.add(new Rule(reader, settings, withAds));
        }
        reader.endArray();
        return rules;
    }

    private static List<Slot> readSlots(JsonReader reader, Slot.SlotKey redirectId, Slot.SlotKey botRouteId) throws IOException {
        List<Slot> slots = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            slots.add(Slot.read(reader, redirectId, botRouteId));
        }
        reader.endArray();
        return slots;
    }

    /**
     * slotId must not be null. Id "254" gets Slot.createBlocking(); any other id gets a slot built
     * from the current route keys. Recording the id makes later references reuse that slot.
     */
    private static void addSlotOnce(String slotId, List<Slot> slots, Set<String> processed, Slot.SlotKey redirectId, Slot.SlotKey botRouteId) {
        if (!processed.contains(slotId)) {
            if (slotId.equals("254")) {
                slots.add(Slot.createBlocking());
            } else {
                slots.add(Slot.create(slotId, redirectId, botRouteId));
            }
            processed.add(slotId);
        }
    }

    /**
     * Each entry maps a rule id to "ruleId|weightKey". Example: rule "r1" with {"4":…, "2":…} and
     * a resolution level value of 8 becomes "r1|2:4.0,4:2.0". An empty weight object is logged and
     * left out.
     */
    private static Map<String, String> readPacingMap(JsonReader reader) throws IOException {
        Map<String, String> pacing = new HashMap<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String ruleId = reader.nextName();
            String weightKey = readWeightKey(reader);
            if (StringUtils.isEmpty(weightKey)) {
                Logger.log("Pacing", "Empty pacing config found!");
            } else {
                pacing.put(ruleId, ruleId + "|" + weightKey);
            }
        }
        reader.endObject();
        return pacing;
    }

    /**
     * Every entry is read to keep the stream aligned, but only the first three in document order
     * are kept. They are then sorted by slot id and joined with "," using SlotWeight.toString.
     */
    private static String readWeightKey(JsonReader reader) throws IOException {
        List<SlotWeight> weights = new ArrayList<>(3);
        reader.beginObject();
        while (reader.hasNext()) {
            SlotWeight weight = SlotWeight.readSlotWeight(reader);
            if (weights.size() < 3) {
                weights.add(weight);
            }
        }
        reader.endObject();
        Collections.sort(weights);
        return TextUtils.join(",", weights);
    }

    private static List<String> readStringList(JsonReader reader) throws IOException {
        List<String> list = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            list.add(reader.nextString());
        }
        reader.endArray();
        return list;
    }

    /**
     * Tries the route's own primary host first. Only for VpnType.GlobalMax does it then try three
     * fixed relay hosts in turn, skipping any equal to the current host.
     */
    private static Pair<String, HostAddress> pickRoute(List<Rule> rules, List<Slot> slots, ConnectionTarget default_route) {
        String host = default_route.primaryHost.getHost();
        Pair<String, HostAddress> route = findRoute(rules, slots, host);
        if (route == null && VpnType.of(default_route) == VpnType.GlobalMax) {
            if (!StringUtils.equals(host, "relay.v2.provider-one.example")) {
                route = findRoute(rules, slots, "relay.v2.provider-one.example");
            }
            if (route == null && !StringUtils.equals(host, "relay.provider-two.example")) {
                route = findRoute(rules, slots, "relay.provider-two.example");
            }
            if (route == null && !StringUtils.equals(host, "relay.provider-one.example")) {
                route = findRoute(rules, slots, "relay.provider-one.example");
            }
            if (route != null) {
                // A relay hit is reported under the current host name, so getHostRoute(host) with
                // the route's own host finds it.
                return Pair.create(host, route.second);
            }
        }
        return route;
    }

    /**
     * Finds the enabled rule whose descriptor best matches the pattern
     * "host?,,,uids?,target,,rest", where uids is a '+' list containing this process's uid.
     * Returns that rule's slot address, or null when nothing matches or anything throws.
     */
    private static Pair<String, HostAddress> findRoute(List<Rule> rules, List<Slot> slots, String host) {
        Rule redirectRule = null;
        try {
            // The host is quoted so dots match literally. Example: host "h", uid 1234 and
            // descriptor "h,,,10+1234,x,,y" match with both optional groups set.
            Pattern pattern = Pattern.compile(String.format(Locale.US, "^(%s)?,,,((?:\\d+\\+)*%s(?:\\+\\d+)*)?,(.+)?,,.*", new Object[]{Pattern.quote(host), Integer.toString(android.os.Process.myUid())}));
            int prevScore = 0;
            for (Rule rule : rules) {
                if (rule.isEnabled()) {
                    Matcher m = pattern.matcher(rule.descriptor);
                    if (m.matches()) {
                        // A match on this app's uid outweighs a match on the host
                        int score = (m.group(2) != null ? 2 : 0) + (m.group(1) != null ? 1 : 0);
                        // The comparison is strict, so the earliest rule wins a tie. A match with
                        // neither group set scores 0 and is never picked.
                        if (score > prevScore) {
                            redirectRule = rule;
                            prevScore = score;
                        }
                    }
                }
            }
            Slot slot = null;
            if (redirectRule != null) {
                // A matching rule whose slot id is not among the slots still yields null.
                slot = findSlot(slots, redirectRule.slotId);
            }
            if (slot != null) {
                return Pair.create(host, slot.getAddress());
            }
            return null;
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Returns the first slot whose id equals slot_id, or null for a null id or no match.
     */
    private static Slot findSlot(List<Slot> slots, String slot_id) {
        if (slot_id == null) {
            return null;
        }
        for (Slot s : slots) {
            if (slot_id.equals(s.id)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Does nothing until a config with a route has been applied.
     */
    void updateRoute(ConnectionTarget route, String planId, boolean notify) {
        if (this.snapshot.route != null) {
            ConnectionTarget newRoute = route;
            String newPlanId = planId;
            // When the requested route does not match, the current route is kept if it is not
            // custom or its VPN state is ready. Otherwise a fresh target of the same VPN type is
            // used, and the plan id comes from the store's state, or null when there is none.
            if (!this.snapshot.route.matches(route)) {
                VpnType route_vpn = VpnType.of(this.snapshot.route);
                VpnStateHolder.State state = VpnManager.getInstance().getVpnStatusStore().getStateFor(route_vpn);
                if (!this.snapshot.route.custom || VpnStateHolder.isReady(state)) {
                    newRoute = this.snapshot.route;
                } else {
                    newRoute = new ConnectionTarget(route_vpn);
                }
                if (state != null) {
                    newPlanId = state.planKey.planId;
                } else {
                    newPlanId = null;
                }
            }
            // With the same hosts the slots stay valid, so only the plan id is updated, and
            // listeners hear only about an actual plan change.
            if (this.snapshot.route.hasSameHosts(newRoute)) {
                if (!StringUtils.equals(this.planId, newPlanId)) {
                    this.planId = newPlanId;
                    if (notify) {
                        listeners.notifyChanged();
                    }
                }
                return;
            }
            Slot.SlotKey redirectId = new Slot.SlotKey(newRoute.primaryHost.getHostAndPort());
            HostAddress hostRoute = newRoute.secondaryHost;
            Slot.SlotKey botRouteId = hostRoute != null ? new Slot.SlotKey(hostRoute.getHostAndPort()) : null;
            List<Slot> newSlots = new ArrayList<>(this.snapshot.slots.size());
            for (Slot s : this.snapshot.slots) {
                // Every slot is rebound to the new host keys. A slot whose rebind throws is kept
                // unchanged instead of failing the update.
                try {
                    s = Slot.rebind(s, redirectId, botRouteId);
                } catch (Exception e) {
                }
                newSlots.add(s);
            }
            // Rules, pacing, uid and checksum carry over. hostRoute and the host sets are
            // recomputed for the new route and slots.
            this.snapshot = new Snapshot(newRoute, this.snapshot.uid, this.snapshot.rules, this.snapshot.packetRules, newSlots, this.snapshot.pacing, this.snapshot.checksum, pickRoute(this.snapshot.rules, newSlots, newRoute), this.snapshot.dnsServers, this.snapshot.vpnProhibited);
            this.planId = newPlanId;
            if (notify) {
                listeners.notifyChanged();
            }
        }
    }

    /**
     * Acts only when the settings version differs from the one stored in the snapshot. The
     * snapshot is replaced even if nothing visible changed, so the new version is recorded.
     */
    void refreshState(boolean notify) {
        AppManager.SettingsSnapshot newSettings = this.settings.getSnapshot();
        if (this.snapshot.checksum != newSettings.getVersion()) {
            boolean rulesUpdated = false;
            for (Rule rule : this.snapshot.rules) {
                // A regular rule change counts only if the rule is enabled afterwards. Any packet
                // rule change counts.
                if (rule.applySettings(newSettings) && rule.isEnabled()) {
                    rulesUpdated = true;
                }
            }
            for (Rule rule : this.snapshot.packetRules) {
                if (rule.applySettings(newSettings)) {
                    rulesUpdated = true;
                }
            }
            // applySettings has already changed the shared Rule objects, so the new Snapshot
            // computes its host sets from updated rules. The old one keeps the sets it computed
            // earlier, which is what differsFrom compares.
            Snapshot oldSnapshot = this.snapshot;
            this.snapshot = new Snapshot(this.snapshot.route, this.snapshot.uid, this.snapshot.rules, this.snapshot.packetRules, this.snapshot.slots, this.snapshot.pacing, newSettings.getVersion(), this.snapshot.hostRoute, this.snapshot.dnsServers, this.snapshot.vpnProhibited);
            if (rulesUpdated) {
                rulesUpdated = true;
            } else {
                rulesUpdated = this.snapshot.differsFrom(oldSnapshot);
            }
            if (rulesUpdated && notify) {
                listeners.notifyChanged();
            }
        }
    }

    /**
     * Returns the config uid only when the applied route belongs to the requested VPN type, and
     * null otherwise, including before any route is set.
     */
    Integer getUidFor(VpnType vpn) {
        Snapshot s = this.snapshot;
        if (s.route == null || VpnType.of(s.route) != vpn) {
            return null;
        }
        return Integer.valueOf(s.uid);
    }

    /**
     * Notifies whenever any slot has id "252", whether or not that slot has changed.
     */
    public void notifyIfSlotsChanged() {
        for (Slot slot : this.snapshot.slots) {
            if ("252".equals(slot.id)) {
                listeners.notifyChanged();
                return;
            }
        }
    }

    /**
     * The primary host set, or null while no route is set.
     */
    public Set<String> getSlotKeys() {
        return this.snapshot.getActiveHosts();
    }

    /**
     * Returns the resolved address only when host equals the host name stored with it by
     * pickRoute.
     */
    public HostAddress getHostRoute(String host) {
        HostAddress hostAddress;
        Pair<String, HostAddress> hr = this.snapshot.hostRoute;
        if (hr != null) {
            hostAddress = hr.second;
        } else {
            hostAddress = null;
        }
        if (hr == null || hostAddress == null || !StringUtils.equals(host, hr.first)) {
            return null;
        }
        return hostAddress;
    }

    /**
     * Returns the snapshot's DNS server list itself, which is null before any config has been
     * applied.
     */
    public List<String> getSlots() {
        return this.snapshot.dnsServers;
    }

    /**
     * Checks the snapshot's secondary host set.
     */
    public boolean containsHost(String host) {
        return this.snapshot.secondaryHosts.contains(host);
    }

    /** The package names that the enabled rules of the applied config name. */
    public Set<String> getRuleApps() {
        Set<String> apps = new HashSet();
        for (Rule rule : this.snapshot.rules) {
            if (rule.isEnabled()) {
                apps.addAll(rule.getApps());
            }
        }
        return apps;
    }

    public boolean isVpnProhibited() {
        return this.snapshot.vpnProhibited;
    }

    /**
     * Collects the '+'-separated uids of enabled, exclusive rules that name apps. For example
     * "10+20" gives {10, 20}. Returns null when no rule contributes.
     */
    public Set<Integer> getSlotIds() {
        Set<Integer> added = null;
        for (Rule rule : this.snapshot.rules) {
            if (rule.isEnabled() && rule.hasApps() && rule.isExclusive() && !StringUtils.isEmpty(rule.uids)) {
                try {
                    for (String slotId : (List<String>) StringUtils.split(rule.uids, '+', false)) {
                        Integer id_slot = Integer.valueOf(slotId);
                        if (added == null) {
                            added = new HashSet();
                        }
                        added.add(id_slot);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return added;
    }

    static boolean hasListSeparator(String str) {
        return str != null && (str.contains(",") || str.contains(";"));
    }

    /**
     * A null array and null elements both count as having no separator.
     */
    static boolean anyHasListSeparator(String... str) {
        if (str == null) {
            return false;
        }
        for (String s : str) {
            if (hasListSeparator(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the position of the first "," or ";". For example "a;b,c" gives 1, and a string with
     * neither gives -1.
     */
    static int indexOfSeparator(String str) {
        if (str == null) {
            return -1;
        }
        int comma = str.indexOf(",");
        int semicolon = str.indexOf(";");
        if (comma >= 0 && (semicolon < 0 || comma < semicolon)) {
            return comma;
        }
        return semicolon;
    }

    /**
     * Ordering and equality of position use slotId alone, through compareSlot. The weight only
     * appears in toString.
     */
    private static class SlotWeight implements Comparable {
        public final int slotId;
        final float weight;

        private SlotWeight(int slot, float slotWeight) {
            this.slotId = slot;
            this.weight = slotWeight;
        }

        /**
         * Divides the screen resolution level value by the slot id and floors the result at 1.0.
         * With a level of 8, slot 2 gives 4.0 and slot 16 gives 0.5, which is raised to 1.0. A
         * slot id of 0 or less gives 1.0.
         */
        private static float computeWeight(int slotId) {
            if (slotId > 0) {
                float weight = (1.0f * ((float) ScreenSize.getInstance().getResolutionLevel().getValue())) / ((float) slotId);
                if (weight > 1.0f) {
                    return weight;
                }
            }
            return 1.0f;
        }

        public static SlotWeight readSlotWeight(JsonReader reader) throws IOException {
            // The key must be an integer string or NumberFormatException aborts the load. The JSON
            // number is read only to advance the reader; the weight is recomputed.
            int slot = Integer.valueOf(reader.nextName()).intValue();
            reader.nextDouble();
            return new SlotWeight(slot, computeWeight(slot));
        }

        public int compareSlot(SlotWeight other) {
            return Clock.compare(this.slotId, other.slotId);
        }

        @Override
        public int compareTo(Object another) {
            return compareSlot((SlotWeight) another);
        }

        @Override
        public String toString() {
            return this.slotId + ":" + this.weight;
        }
    }

    /**
     * Immutable view of one applied config. The host sets are derived in the constructor from the
     * rules, so the Rule objects must be current when a Snapshot is built.
     */
    private static class Snapshot {
        final Set<String> primaryHosts = new HashSet();
        final Set<String> secondaryHosts = new HashSet();
        final long checksum;
        final Pair<String, HostAddress> hostRoute;
        final ConnectionTarget route;
        final int uid;
        public final List<Rule> rules;
        final List<Rule> packetRules;
        final List<Slot> slots;
        public final Map<String, String> pacing;
        public final List<String> dnsServers;
        final boolean vpnProhibited;

        Snapshot(ConnectionTarget route, int uid, List<Rule> rules, List<Rule> packetRules, List<Slot> slots, Map<String, String> pacing, long checksum, Pair<String, HostAddress> hostRoute, List<String> dnsServers, boolean vpnProhibited) {
            this.route = route;
            this.uid = uid;
            this.rules = rules;
            this.packetRules = packetRules;
            this.slots = slots;
            this.pacing = pacing;
            this.checksum = checksum;
            this.hostRoute = hostRoute;
            this.dnsServers = dnsServers;
            this.vpnProhibited = vpnProhibited;
            // Fields are assigned before these calls because the collectors read rules and
            // packetRules. A host is primary only if it is primary under both the main slots and
            // the fallback slots.
            this.primaryHosts.addAll(collectPrimaryHosts());
            this.primaryHosts.retainAll(collectFallbackHosts());
            this.secondaryHosts.addAll(collectSecondaryHosts());
        }

        /**
         * Empty starting state: no route, empty host sets, and a null DNS list.
         */
        Snapshot(long checksum) {
            this.rules = new ArrayList();
            this.packetRules = new ArrayList();
            this.slots = new ArrayList();
            this.route = null;
            this.uid = 0;
            this.pacing = new HashMap();
            this.dnsServers = null;
            this.vpnProhibited = false;
            this.checksum = checksum;
            this.hostRoute = null;
        }

        /**
         * Walks packet rules and then regular rules in order, and the first rule to claim a host
         * decides it. Hosts of packet rules on slot "254" are kept out of primary for later packet
         * rules. The walk stops at the first final catch-all rule on a default slot.
         */
        private Set<String> collectPrimaryHosts() {
            Set<String> added = new HashSet();
            Set<String> primary = new HashSet();
            Set<String> safeHosts = new HashSet();
            for (Rule rule : this.packetRules) {
                if (!rule.isOptional() && rule.isHostRule()) {
                    boolean isBlockRule = StringUtils.equals("254", rule.slotId);
                    Set<String> hosts = rule.getHosts();
                    if (!hosts.isEmpty()) {
                        for (String host : hosts) {
                            if (host != null) {
                                if (isBlockRule) {
                                    safeHosts.add(host);
                                } else if (!safeHosts.contains(host) && !added.contains(host)) {
                                    primary.add(host);
                                    added.add(host);
                                }
                            }
                        }
                    }
                }
            }
            for (Rule rule : this.rules) {
                if (rule.isActive() && !rule.isOptional()) {
                    boolean isBlockSlot = StringUtils.equals("254", rule.slotId);
                    boolean isBotSlot = StringUtils.equals("252", rule.slotId);
                    boolean isSpecialSlot = isBlockSlot || isBotSlot;
                    // Any slot other than "254" or "252" counts as default unless the rule is
                    // direct, so direct rules can make their hosts primary.
                    boolean isDefaultSlot = (isSpecialSlot || rule.isDirect()) ? false : true;
                    if (!rule.isCatchAll() || !rule.isFinal() || !isDefaultSlot) {
                        Set<String> hosts = rule.getHosts();
                        if (!hosts.isEmpty()) {
                            boolean enabledWildcard;
                            if (rule.hasApps() && rule.isExclusive() && !isBotSlot) {
                                enabledWildcard = true;
                            } else {
                                enabledWildcard = false;
                            }
                            boolean defaultWildcard;
                            if (rule.isCatchAll() && isDefaultSlot) {
                                defaultWildcard = true;
                            } else {
                                defaultWildcard = false;
                            }
                            // Exclusive app rules (except those on "252") and catch-all rules on a
                            // default slot claim their hosts without making them primary, which
                            // blocks any later rule from doing so.
                            if (enabledWildcard || defaultWildcard) {
                                for (String host : hosts) {
                                    if (host != null) {
                                        added.add(host);
                                    }
                                }
                            } else if (rule.isHostRule()) {
                                for (String host : hosts) {
                                    if (!(host == null || added.contains(host))) {
                                        if (!isDefaultSlot) {
                                            primary.add(host);
                                        }
                                        added.add(host);
                                    }
                                }
                            }
                        }
                    } else {
                        return primary;
                    }
                }
            }
            return primary;
        }

        /**
         * Same walk as collectPrimaryHosts, except that optional rules are included and a regular
         * rule's fallbackSlotId, when set, replaces its slotId.
         */
        private Set<String> collectFallbackHosts() {
            Set<String> added = new HashSet();
            Set<String> primary = new HashSet();
            Set<String> safeHosts = new HashSet();
            for (Rule rule : this.packetRules) {
                if (rule.isHostRule()) {
                    boolean isBlockRule = StringUtils.equals("254", rule.slotId);
                    Set<String> hosts = rule.getHosts();
                    if (!hosts.isEmpty()) {
                        for (String host : hosts) {
                            if (host != null) {
                                if (isBlockRule) {
                                    safeHosts.add(host);
                                } else if (!safeHosts.contains(host) && !added.contains(host)) {
                                    primary.add(host);
                                    added.add(host);
                                }
                            }
                        }
                    }
                }
            }
            for (Rule rule : this.rules) {
                if (rule.isActive()) {
                    String slot = !StringUtils.isEmpty(rule.fallbackSlotId) ? rule.fallbackSlotId : rule.slotId;
                    boolean isBlockSlot = StringUtils.equals("254", slot);
                    boolean isBotSlot = StringUtils.equals("252", slot);
                    boolean isSpecialSlot = isBlockSlot || isBotSlot;
                    boolean isDefaultSlot = (isSpecialSlot || rule.isDirect()) ? false : true;
                    if (!rule.isCatchAll() || !rule.isFinal() || !isDefaultSlot) {
                        Set<String> hosts = rule.getHosts();
                        if (!hosts.isEmpty()) {
                            boolean enabledWildcard;
                            if (rule.hasApps() && rule.isExclusive() && !isBotSlot) {
                                enabledWildcard = true;
                            } else {
                                enabledWildcard = false;
                            }
                            boolean defaultWildcard;
                            if (rule.isCatchAll() && isDefaultSlot) {
                                defaultWildcard = true;
                            } else {
                                defaultWildcard = false;
                            }
                            if (enabledWildcard || defaultWildcard) {
                                for (String host : hosts) {
                                    if (host != null) {
                                        added.add(host);
                                    }
                                }
                            } else if (rule.isHostRule()) {
                                for (String host : hosts) {
                                    if (!(host == null || added.contains(host))) {
                                        if (!isDefaultSlot) {
                                            primary.add(host);
                                        }
                                        added.add(host);
                                    }
                                }
                            }
                        }
                    } else {
                        return primary;
                    }
                }
            }
            return primary;
        }

        /**
         * Collects hosts that packet rules on slot "252", and regular rules on slots "254" or
         * "252" (fallback slot preferred), claim first. Direct rules and exclusive app rules get
         * no special handling here.
         */
        private Set<String> collectSecondaryHosts() {
            Set<String> added = new HashSet();
            Set<String> secondary = new HashSet();
            Set<String> safeHosts = new HashSet();
            for (Rule rule : this.packetRules) {
                if (!rule.getHosts().isEmpty() && rule.isHostRule()) {
                    boolean isBlockRule = StringUtils.equals("254", rule.slotId);
                    boolean isBotRoute = StringUtils.equals("252", rule.slotId);
                    Set<String> hosts = rule.getHosts();
                    if (!hosts.isEmpty()) {
                        for (String host : hosts) {
                            if (host != null) {
                                if (isBlockRule) {
                                    safeHosts.add(host);
                                } else if (!safeHosts.contains(host) && !added.contains(host)) {
                                    if (isBotRoute) {
                                        secondary.add(host);
                                    }
                                    added.add(host);
                                }
                            }
                        }
                    }
                }
            }
            for (Rule rule : this.rules) {
                if (rule.isActive()) {
                    String slot = !StringUtils.isEmpty(rule.fallbackSlotId) ? rule.fallbackSlotId : rule.slotId;
                    boolean isBlockSlot = StringUtils.equals("254", slot);
                    boolean isBotRoute = StringUtils.equals("252", slot);
                    boolean isDefaultRoute = (isBlockSlot || isBotRoute) ? false : true;
                    if (!rule.isCatchAll() || !rule.isFinal() || !isDefaultRoute) {
                        Set<String> hosts = rule.getHosts();
                        if (!hosts.isEmpty()) {
                            boolean defaultWildcard;
                            if (rule.isCatchAll() && isDefaultRoute) {
                                defaultWildcard = true;
                            } else {
                                defaultWildcard = false;
                            }
                            if (defaultWildcard) {
                                for (String host : hosts) {
                                    if (host != null) {
                                        added.add(host);
                                    }
                                }
                            } else if (rule.isHostRule()) {
                                for (String host : hosts) {
                                    if (!(host == null || added.contains(host))) {
                                        if (!isDefaultRoute) {
                                            secondary.add(host);
                                        }
                                        added.add(host);
                                    }
                                }
                            }
                        }
                    } else {
                        return secondary;
                    }
                }
            }
            return secondary;
        }

        /**
         * Returns the live primary set, not a copy, and null while no route is set.
         */
        Set<String> getActiveHosts() {
            return this.route != null ? this.primaryHosts : null;
        }

        /**
         * Compares only the derived host sets, so a rule change that moves no host counts as no
         * difference.
         */
        boolean differsFrom(Snapshot oldSnapshot) {
            return !this.primaryHosts.equals(oldSnapshot.primaryHosts) || !this.secondaryHosts.equals(oldSnapshot.secondaryHosts);
        }
    }
}
