package com.opera.max.ui.v2;

import android.content.Context;

import com.opera.max.web.AppManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.ui.listeners.SavingsRateCache;

/**
 * The apps' savings as fractions of their traffic, read from SavingsRateCache: every app that has
 * savings, or only the recent ones, whose rate was measured on this device.
 */
public final class SavingsReport {

    public static final class SavingsEntry {
        public final String packageName;
        public final float savings;

        SavingsEntry(String packageName, float savings) {
            this.packageName = packageName;
            this.savings = savings;
        }
    }

    private final Context context;

    private SavingsReport(Context context) {
        this.context = context.getApplicationContext();
    }

    public static SavingsReport get(Context context) {
        return new SavingsReport(context);
    }

    /** A new list on each call, in no particular order, so callers may sort it. */
    public List<SavingsEntry> getEntries() {
        return collect(false);
    }

    public List<SavingsEntry> getRecentEntries() {
        return collect(true);
    }

    private List<SavingsEntry> collect(boolean measuredOnly) {
        SavingsRateCache rates = SavingsRateCache.getInstance();
        List<SavingsEntry> entries = new ArrayList<>();
        for (Map.Entry<String, AppManager.AppInfo> app : AppManager.getInstance(context).getAppsByPackage().entrySet()) {
            int uid = app.getValue().getId();
            if (measuredOnly && !rates.hasMeasuredRate(uid))
                continue;
            float savings = rates.getSavingsRate(uid);
            if (savings > 0)
                entries.add(new SavingsEntry(app.getKey(), savings));
        }
        return entries;
    }
}
