package com.opera.max.ui.v2;

import android.content.Intent;

/**
 * The extra that marks a launch of AvgSavingsActivity as following a full scan; such a launch
 * lists only the recent savings entries.
 */
final class ScanExtras {
    private static final String EXTRA_FULL_SCAN = "com.opera.max.ui.v2.extra.FULL_SCAN";

    private ScanExtras() {
    }

    static void putExtras(Intent intent) {
        intent.putExtra(EXTRA_FULL_SCAN, true);
    }

    static boolean isFullScan(Intent intent) {
        return intent != null && intent.getBooleanExtra(EXTRA_FULL_SCAN, false);
    }
}
