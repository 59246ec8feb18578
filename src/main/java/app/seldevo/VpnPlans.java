/*
 * Holds an immutable set of VPN plan entries and converts it to and from storage and server data.
 * Instances come from empty, createLegacyPlus or deserialize, or are derived from an existing one
 * through withName, withOverrides, withoutExtraPlan, resolveFor and migrate, each returning either
 * this or a fresh instance built by the constructor. The constructor keeps the raw plans and extra
 * plan for serialization and derives allPlans, planIndex and totalItems from them; lookups read
 * only the derived fields. createLegacyPlus puts the locale's language tag in planName, which
 * migrate later compares against the current one.
 */
package app.seldevo;

import android.util.JsonReader;

import app.ui.ActivityUtils;
import com.opera.max.util.IoUtils;
import app.ui.StringUtils;
import com.opera.max.BoostApplication;
import com.opera.max.util.BoxedFlag;
import com.opera.max.util.FileCache;
import com.opera.max.util.JSONUtils;
import com.opera.max.util.PngResizer;
import com.opera.max.util.TextUtil;
import com.opera.max.util.TurboClient;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class VpnPlans implements StringUtils.Serializer {
    private final PlanType type;

    private final int slotCount;
    private final int slotLimit;
    /**
     * Sum of getFeatureCount over every supplied plan, duplicates included, plus the extra plan's
     * count; sameAs compares this instead of the plans themselves.
     */
    private final int totalItems;
    private final String planName;
    private final SeldeVo extraPlan;
    /**
     * Plans exactly as supplied; serialize, resolveFor and the derived copies use these rather
     * than the adjusted allPlans.
     */
    private final List<SeldeVo> plans;
    /**
     * Read-only list of adjusted plans: the first plan per planId in input order, then the extra
     * plan if its id is new.
     */
    private final List<SeldeVo> allPlans;
    /**
     * Copy of the extraActive flag given to the constructor; the six-argument constructor passes
     * false.
     */
    private final boolean wrapped;
    /**
     * Maps planId to the adjusted plan in allPlans; initialized inline because the constructor
     * body fills it.
     */
    private final Map<String, SeldeVo> planIndex = new HashMap<>();

    /**
     * Falls back to "en" when the locale yields an empty tag.
     */
    static String getDefaultLanguage() {
        String language = Locale.getDefault().toLanguageTag();
        return StringUtils.isEmpty(language) ? "en" : language;
    }

    /**
     * Plans of type EmptyPlans with zero slots, empty name and no entries; migrate returns such an
     * instance unchanged.
     */
    static VpnPlans empty() {
        return new VpnPlans(PlanType.EmptyPlans, 0, 0, "", null, new ArrayList<>());
    }

    /**
     * Union of resource names reported by each adjusted plan; the set is presized to the plan
     * count.
     */
    private Set<String> collectNames() {
        Set<String> names = new HashSet<>(allPlans.size());

        for (SeldeVo plan : allPlans) {
            plan.collectResources(names);
        }

        return names;
    }

    /**
     * Single deluxe plan named with the current language tag, so migrate keeps it until the device
     * language changes.
     */
    static VpnPlans createLegacyPlus() {
        return new VpnPlans(PlanType.LegacyDeluxePlusPlan, 0, 0, getDefaultLanguage(), null,
                Collections.singletonList(SeldeVo.createDeluxe()));
    }

    /**
     * Reads a JSON array of plans, each through SeldeVo.readPlan with the given active flag; an
     * empty string yields an empty list, and the reader is closed in finally even when parsing
     * throws.
     */
    private static List<SeldeVo> parsePlans(String json, boolean active) throws IOException {
        List<SeldeVo> plans = new ArrayList<>();

        if (!StringUtils.isEmpty(json)) {
            JsonReader reader = new JsonReader(new StringReader(json));

            try {
                reader.beginArray();

                while (reader.hasNext()) {
                    plans.add(SeldeVo.readPlan(reader, active));
                }

                reader.endArray();
            } finally {
                IoUtils.close(reader);
            }
        }

        return plans;
    }

    /**
     * Reverses serialize: the string must split into exactly 7 fields, and indices 1 to 6 hold
     * type, slot count, slot limit, name, extra plan and plan list in serialize's order; index 0
     * is not read. An unknown enum, a non-integer count, an unreadable plan or a plan without
     * subscriptions makes the whole result null, and any exception is swallowed to the same end.
     */
    static VpnPlans deserialize(String string) {
        List<String> fields = StringUtils.split(string);

        if (StringUtils.isNotEmpty(fields) && fields.size() == 7) {
            try {
                PlanType type = StringUtils.parseEnum(fields.get(1), PlanType.class);
                Integer slotCount = TextUtil.parseIntOrNull(fields.get(2));
                Integer slotLimit = TextUtil.parseIntOrNull(fields.get(3));

                if (type != null && slotCount != null && slotLimit != null) {
                    String planName = fields.get(4);
                    SeldeVo extraPlan = null;
                    String extra = fields.get(5);

                    // An empty extra field means no extra plan; a non-empty one must parse, and
                    // the assignment inside the condition stores the parsed plan.
                    if (StringUtils.isEmpty(extra) || (extraPlan = SeldeVo.parse(extra)) != null) {
                        List<String> planStrings = StringUtils.split(fields.get(6));
                        List<SeldeVo> list = new ArrayList<>(planStrings.size());

                        for (String planString : planStrings) {
                            SeldeVo plan = SeldeVo.parse(planString);
                            // Since only plans with subscriptions are accepted, the constructor
                            // marks every restored plan inactive.
                            if (plan != null && plan.hasSubscriptions()) {
                                list.add(plan);
                            } else {
                                return null;
                            }
                        }

                        return new VpnPlans(type, slotCount, slotLimit, planName, extraPlan, list);
                    }
                }
            } catch (Exception e) {
                // Do nothing
            }
        }

        return null;
    }

    /**
     * Writes the raw plans and extra plan rather than allPlans, so deserialize hands the
     * constructor the same inputs; a missing extra plan is passed as null.
     */
    @Override
    public String serialize() {
        return StringUtils.joinFields(1, StringUtils.nameOf(type), slotCount, slotLimit, planName,
                extraPlan != null ? extraPlan.serialize() : null,
                StringUtils.joinList(plans));
    }

    private VpnPlans(PlanType type, int slotCount, int slotLimit, String planName,
                     SeldeVo extraPlan, List<SeldeVo> plans) {
        this(type, slotCount, slotLimit, planName, extraPlan, plans, false);
    }

    /**
     * Derives allPlans and planIndex: each plan is marked active only when it has no
     * subscriptions, later duplicates by planId are dropped, and the extra plan is marked active
     * and appended last unless its id is already taken. Example: plans A with 2 features, A again
     * with 3, extra B with 1 give allPlans [A, B] and totalItems 6, because dropped duplicates
     * still count.
     */
    private VpnPlans(PlanType type, int slotCount, int slotLimit, String planName,
                     SeldeVo extraPlan, List<SeldeVo> plans, boolean extraActive) {
        this.type = type;
        this.slotCount = slotCount;
        this.slotLimit = slotLimit;
        this.planName = planName;
        this.extraPlan = extraPlan;
        this.plans = plans;
        int total = 0;
        // Capacity leaves room for the extra plan.
        List<SeldeVo> list = new ArrayList<>(plans.size() + (extraPlan != null ? 1 : 0));

        for (SeldeVo plan : plans) {
            total += plan.getFeatureCount();
            if (!planIndex.containsKey(plan.planId)) {
                list.add(plan = plan.withActive(!plan.hasSubscriptions()).withExtra(extraActive));
                planIndex.put(plan.planId, plan);
            }
        }

        if (extraPlan != null) {
            total += extraPlan.getFeatureCount();
        }

        if (extraPlan != null && !planIndex.containsKey(extraPlan.planId)) {
            SeldeVo plan = extraPlan.withActive(true).withExtra(extraActive);
            list.add(plan);
            planIndex.put(plan.planId, plan);
        }

        totalItems = total;
        allPlans = Collections.unmodifiableList(list);
        wrapped = extraActive;
    }

    /**
     * Asks each adjusted plan to load its drawables, passing the earlier instance along.
     */
    void applyTo(VpnPlans oldPlans) {
        for (SeldeVo plan : allPlans) {
            plan.loadDrawables(oldPlans);
        }
    }

    /**
     * Only server-sourced plans get icons resolved, with a square PngResizer sized to the app
     * icon. Change is detected by reference: a new instance is built only if resolveIcons returned
     * a different object for the extra plan or any plan; otherwise this is returned, so callers
     * can compare by identity.
     */
    VpnPlans resolveFor(FileCache resolver) {
        if (type == PlanType.Server) {
            int iconSize = ActivityUtils.getAppIconSize(BoostApplication.getAppContext());
            PngResizer resizer = new PngResizer(iconSize, iconSize);
            SeldeVo extra = extraPlan != null ? extraPlan.resolveIcons(resolver, resizer) : null;
            List<SeldeVo> list = new ArrayList<>(plans.size());
            boolean changes = false;

            for (SeldeVo plan : plans) {
                SeldeVo resolved = plan.resolveIcons(resolver, resizer);
                list.add(resolved);
                if (resolved != plan) {
                    changes = true;
                }
            }

            if (extra != extraPlan || changes) {
                return new VpnPlans(type, slotCount, slotLimit, planName, extra, list);
            }
        }

        return this;
    }

    /**
     * Origin of the data; Server is the only type that resolveFor and withoutExtraPlan act on.
     */
    private enum PlanType {
        LegacyDeluxePlusPlan,
        EmptyPlans,
        Server,
    }

    /**
     * Searches allPlans in order, so listed plans are checked before the extra plan; returns null
     * when none holds the subscription id.
     */
    SeldeVo findPlan(String subscriptionId) {
        for (SeldeVo plan : allPlans) {
            if (plan.hasSubscription(subscriptionId)) {
                return plan;
            }
        }

        return null;
    }

    int getSlotCount() {
        return slotCount;
    }

    int getSlotLimit() {
        return slotLimit;
    }

    /**
     * Resource names present in this instance but absent from oldPlans; names only in oldPlans are
     * not reported.
     */
    Set<String> difference(VpnPlans oldPlans) {
        Set<String> names = collectNames();
        names.removeAll(oldPlans.collectNames());
        return names;
    }

    /**
     * Returns the adjusted plan, or null for an unknown id.
     */
    SeldeVo getPlan(String planId) {
        return planIndex.get(planId);
    }

    List<SeldeVo> getPlans() {
        return allPlans;
    }

    boolean hasExtraPlan() {
        return extraPlan != null;
    }

    boolean isFromServer() {
        return type == PlanType.Server;
    }

    /**
     * Compares only type, slot values, name and totalItems, so two plan lists with equal feature
     * totals count as the same.
     */
    boolean sameAs(VpnPlans other) {
        return (this == other || (type == other.type
                && slotCount == other.slotCount
                && slotLimit == other.slotLimit
                && StringUtils.equals(planName, other.planName)
                && totalItems == other.totalItems));
    }

    /**
     * Any non-server type becomes Server even if the name already matches; only a Server with the
     * same name returns this. Example: an EmptyPlans instance given its own name still yields a
     * new Server instance.
     */
    VpnPlans withName(String name) {
        if (type != PlanType.Server || !StringUtils.equals(planName, name)) {
            return new VpnPlans(PlanType.Server, slotCount, slotLimit, name, extraPlan, plans);
        } else {
            return this;
        }
    }

    /**
     * Each box starts filled from current data when the matching slot value is unchanged, so only
     * the changed part is read from overrideBody; with both unchanged the body is ignored and only
     * the name is applied. BoxedFlag separates a missing key from a present key whose active list
     * was empty. Example: slotCount unchanged and slotLimit going from 3 to 5 keeps the current
     * extra plan, skips the active key and requires the available plans key.
     */
    VpnPlans withOverrides(String overrideBody, int slotCount, int slotLimit, String name)
            throws IOException {
        BoxedFlag<SeldeVo> active = this.slotCount == slotCount ? new BoxedFlag<>(extraPlan) : null;
        BoxedFlag<List<SeldeVo>> available = this.slotLimit == slotLimit ? new BoxedFlag<>(plans) : null;
        if (active != null && available != null) {
            return withName(name);
        }

        JsonReader reader = new JsonReader(new StringReader(overrideBody));

        try {
            reader.beginObject();

            // Only the first occurrence of each wanted key is read, since its box is then filled;
            // every other key is skipped.
            while (reader.hasNext()) {
                String key = reader.nextName();
                if (active == null && TurboClient.DCChannelId.ACTIVE_PLANS.sameValue(key)) {
                    List<SeldeVo> plans = parsePlans(JSONUtils.readValue(reader), true);
                    // Only the first active plan is kept, and it becomes the extra plan.
                    active = new BoxedFlag<>(plans.isEmpty() ? null : plans.get(0));
                } else if (available == null && TurboClient.DCChannelId.AVAILABLE_PLANS.sameValue(key)) {
                    available = new BoxedFlag<>(parsePlans(JSONUtils.readValue(reader), false));
                } else {
                    reader.skipValue();
                }
            }

            reader.endObject();
        } finally {
            IoUtils.close(reader);
        }

        // A missing available list is an error, while a null active value is allowed and means no
        // extra plan.
        if (active == null) {
            throw new IOException("VpnPlans::override() : no data found for active plan");
        } else if (available == null || available.value == null) {
            throw new IOException("VpnPlans::override() : no data found for available plans");
        } else {
            return new VpnPlans(PlanType.Server, slotCount, slotLimit, name, active.value, available.value);
        }
    }

    /**
     * Server instances with an extra plan or a nonzero slot count lose both; other types and
     * already-stripped ones return this.
     */
    VpnPlans withoutExtraPlan() {
        if (type == PlanType.Server && (extraPlan != null || slotCount != 0)) {
            return new VpnPlans(type, 0, slotLimit, planName, null, plans);
        } else {
            return this;
        }
    }

    /**
     * Data stored under another language is rebuilt for legacy plans and dropped, as null, for
     * server plans; EmptyPlans and matching names pass through. Example: Server data named en-US
     * on a device now reporting de-DE yields null.
     */
    VpnPlans migrate() {
        if ((type == PlanType.LegacyDeluxePlusPlan || type == PlanType.Server)
                && !StringUtils.equals(planName, getDefaultLanguage())) {
            return type == PlanType.LegacyDeluxePlusPlan ? createLegacyPlus() : null;
        } else {
            return this;
        }
    }
}
