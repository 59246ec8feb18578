package rules;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.SparseArray;

import com.opera.max.web.AppManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * One routing rule of the config:
 * {"id": "r1", "slot": "250", "fallback": "251", "hosts": ["a.example"], "apps": ["com.app"],
 * "flags": 0}. Flag bits: 1 exclusive (the apps' traffic only), 2 final (no later rule applies),
 * 4 optional, 8 direct, 16 catch-all (every host), 32 only while ads may show.
 * Its descriptor, which the VPN matches traffic with, is "hosts,,,uids,slot,,flags": hosts
 * joined by '|', the installed apps' uids joined by '+'.
 */
class Rule {
    private static final int EXCLUSIVE = 1;
    private static final int FINAL = 2;
    private static final int OPTIONAL = 4;
    private static final int DIRECT = 8;
    private static final int CATCH_ALL = 16;
    private static final int ADS_ONLY = 32;

    String ruleId;
    String slotId;
    String fallbackSlotId;
    /** The installed apps' uids joined by '+'; empty when none is installed. */
    String uids = "";
    String descriptor;
    private final Set<String> hosts = new HashSet<>();
    private final List<String> apps = new ArrayList<>();
    private int flags;
    private final boolean enabled;
    private boolean paced;

    Rule(JsonReader reader, AppManager.SettingsSnapshot settings, boolean withAds) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                ruleId = reader.nextString();
            } else if (name.equals("slot")) {
                slotId = reader.nextString();
            } else if (name.equals("fallback")) {
                fallbackSlotId = reader.nextString();
            } else if (name.equals("hosts")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    hosts.add(reader.nextString());
                }
                reader.endArray();
            } else if (name.equals("apps")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    apps.add(reader.nextString());
                }
                reader.endArray();
            } else if (name.equals("flags")) {
                flags = reader.nextInt();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        if (slotId == null) {
            throw new IOException("Rule without slot");
        }
        enabled = !hasFlag(ADS_ONLY) || withAds;
        applySettings(settings);
    }

    private boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    /** Reads the uids of the rule's apps again; true when they changed. */
    boolean applySettings(AppManager.SettingsSnapshot settings) {
        Set<Integer> found = new TreeSet<>();
        if (!apps.isEmpty()) {
            SparseArray<AppManager.AppInfo> all = settings.getAllApps();
            for (int i = 0; i < all.size(); i++) {
                AppManager.AppInfo app = all.valueAt(i);
                if (!app.isRemoved() && apps.contains(app.getPackageName())) {
                    found.add(app.getUid());
                }
            }
        }
        String newUids = TextUtils.join("+", found);
        boolean changed = !newUids.equals(uids);
        uids = newUids;
        descriptor = TextUtils.join("|", hosts) + ",,," + uids + "," + slotId + ",," + flags;
        return changed;
    }

    /** An app rule is off while none of its apps is installed. */
    boolean isEnabled() {
        return enabled && (!hasApps() || !uids.isEmpty());
    }

    boolean isActive() {
        return isEnabled();
    }

    boolean hasApps() {
        return !apps.isEmpty();
    }

    List<String> getApps() {
        return Collections.unmodifiableList(apps);
    }

    void setPaced(boolean paced) {
        this.paced = paced;
    }

    boolean isHostRule() {
        return !hosts.isEmpty();
    }

    Set<String> getHosts() {
        return Collections.unmodifiableSet(hosts);
    }

    boolean isExclusive() {
        return hasFlag(EXCLUSIVE);
    }

    boolean isFinal() {
        return hasFlag(FINAL);
    }

    boolean isOptional() {
        return hasFlag(OPTIONAL);
    }

    boolean isDirect() {
        return hasFlag(DIRECT);
    }

    boolean isCatchAll() {
        return hasFlag(CATCH_ALL);
    }
}
