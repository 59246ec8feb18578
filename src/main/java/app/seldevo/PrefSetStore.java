/*
 * Keeps a map from group name to a set of member strings, persisted as one SharedPreferences
 * string. The constructor loads it; add changes memory and writes the whole map back only when the
 * member is new. Each stored line is the group followed by its members.
 */
package app.seldevo;

import android.content.SharedPreferences;

import app.ui.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class PrefSetStore {

    private final Map entries = new HashMap();
    private final SharedPreferences prefs;
    private final String key;

    PrefSetStore(SharedPreferences prefs, String key) {
        this.prefs = prefs;
        this.key = key;
        load();
    }

    private void load() {
        entries.clear();
        String raw = prefs.getString(key, null);
        if (!StringUtils.isEmpty(raw)) {
            List lines = StringUtils.split(raw);
            for (String line : (List<String>) lines) {
                List parts = StringUtils.split(line);
                // A line with no members or a repeated group makes the stored value unreadable, so
                // everything loaded so far is dropped and loading stops; the next save overwrites
                // it.
                if (parts.size() <= 1) {
                    entries.clear();
                    break;
                }
                String group = (String) parts.get(0);
                List members = parts.subList(1, parts.size());
                if (entries.containsKey(group)) {
                    entries.clear();
                    break;
                }
                entries.put(group, new HashSet(members));
            }
        }
    }

    private void save() {
        List lines = new ArrayList(entries.size());
        List fields = new ArrayList(entries.size());
        for (Map.Entry entry : (Set<Map.Entry>) entries.entrySet()) {
            // fields is reused for every entry, so it is cleared before each line is built.
            fields.clear();
            fields.add((String) entry.getKey());
            fields.addAll((Collection<String>) entry.getValue());
            String serialized = StringUtils.join(fields);
            lines.add(serialized);
        }
        // apply writes asynchronously; contains already sees the change through the in-memory map.
        prefs.edit().putString(key, StringUtils.join(lines)).apply();
    }

    void add(String group, String member) {
        Set members = (Set) entries.get(group);
        if (members == null) {
            members = new HashSet();
            entries.put(group, members);
        } else if (members.contains(member)) {
            return;
        }
        members.add(member);
        save();
    }

    boolean contains(String group, String member) {
        Set members = (Set) entries.get(group);
        return members != null && members.contains(member);
    }
}
