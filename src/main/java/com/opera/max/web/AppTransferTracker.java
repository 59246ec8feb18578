/*
 * Remembers which app uids have ever had traffic recorded, and the earliest transfer time, in a
 * private SharedPreferences file. The constructor rebuilds the in-memory uid set and the time from
 * the stored keys. recordTransfers then merges each new batch, writing only uids not seen before
 * and a time earlier than the stored one. Both public methods lock the instance, so the set and
 * the time stay consistent across threads.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.max.util.TimeSpan;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppTransferTracker {

    private final SharedPreferences prefs;
    private long firstTransferTime;
    /**
     * Each uid is stored as its own boolean key named by the decimal uid, so the key set alone is
     * enough to restore this set.
     */
    private final Set<Integer> transferredIds = new HashSet<>();

    public AppTransferTracker(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("com.opera.boost.data_manager_apps_transfer", Context.MODE_PRIVATE);
        final Map<String, ?> map = prefs.getAll();
        if (map != null && !map.isEmpty()) {
            final Iterator<String> idIterator = map.keySet().iterator();
            while (idIterator.hasNext()) {
                final String key = idIterator.next();
                // Keys that do not parse as integers are skipped, so only uid keys end up in the
                // set.
                if (!key.equals("first_transfer")) {
                    try {
                        final int value = Integer.valueOf(key);
                        transferredIds.add(value);
                    } catch (NumberFormatException e) {
                        // Ignore
                    }
                }
            }

        }
        try {
            // -1 means no transfer yet. A value stored under this key with another type raises
            // ClassCastException and also gives -1.
            firstTransferTime = prefs.getLong("first_transfer", -1);
        } catch (ClassCastException e) {
            firstTransferTime = -1;
        }
    }

    public synchronized long getFirstTransferTime() {
        return firstTransferTime;
    }

    public synchronized void recordTransfers(final Map<WebUsage.TrafficKey, List<WebUsage.TimedRecord>> trafficMap) {
        long now = TimeSpan.now();
        SharedPreferences.Editor edit = null;
        final Iterator<Map.Entry<WebUsage.TrafficKey, List<WebUsage.TimedRecord>>> itr = trafficMap.entrySet().iterator();
        while (itr.hasNext()) {
            final Map.Entry<WebUsage.TrafficKey, List<WebUsage.TimedRecord>> entry = itr.next();
            for (WebUsage.TimedRecord rec : entry.getValue()) {
                // now ends as the earliest of the current time and every record start. For
                // example, now 2000 with records starting at 1000 and 500 gives 500.
                if (now > rec.getStart()) {
                    now = rec.getStart();
                }
                final int id = rec.key.getUid();
                // add returns false for a uid already known, so each uid is written once. The
                // editor is created only when needed, so an unchanged batch writes nothing.
                if (transferredIds.add(id)) {
                    if (edit == null) {
                        edit = prefs.edit();
                    }
                    edit.putBoolean(String.valueOf(id), true);
                }
            }
        }
        // With an empty map, now stays at the current time, so the first call sets
        // firstTransferTime even when there are no records.
        if (firstTransferTime == -1 || now < firstTransferTime) {
            firstTransferTime = now;
            if (edit == null) {
                edit = prefs.edit();
            }
            edit.putLong("first_transfer", firstTransferTime);
        }
        if (edit != null) {
            edit.apply();
        }
    }


}
