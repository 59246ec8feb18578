package com.opera.max.ui.v2;

import android.content.Context;

import java.util.List;

/**
 * Tells whether AvgSavingsActivity has something to list: at least three apps that save 30% or
 * more of their traffic, the threshold and count that the screen itself uses.
 */
public final class HighSavingsChecker {
    private static final float MIN_SAVINGS = 0.3f;
    private static final int MIN_APPS = 3;

    private static HighSavingsChecker instance;

    private HighSavingsChecker() {
    }

    public static synchronized HighSavingsChecker getInstance(Context context) {
        if (instance == null)
            instance = new HighSavingsChecker();
        return instance;
    }

    /** fullScan picks the recent entries, as a launch after a full scan does. */
    public boolean isAvailable(Context context, boolean fullScan) {
        SavingsReport report = SavingsReport.get(context);
        List<SavingsReport.SavingsEntry> entries = fullScan ? report.getRecentEntries() : report.getEntries();
        int count = 0;
        for (SavingsReport.SavingsEntry entry : entries) {
            if (entry.savings >= MIN_SAVINGS && ++count >= MIN_APPS)
                return true;
        }
        return false;
    }
}
