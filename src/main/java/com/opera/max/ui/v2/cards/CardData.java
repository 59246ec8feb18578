package com.opera.max.ui.v2.cards;

import com.opera.max.web.AppManager;
import com.opera.max.web.WebUsage;

/**
 * Rows of the app list cards.
 */
public final class CardData {
    private CardData() {
    }

    /**
     * An app and its usage. Both null make the empty row that keeps the list's height while rows
     * animate away.
     */
    public static final class AppEntry {
        public final AppManager.AppInfo info;
        public final WebUsage.UidCounter usage;

        public AppEntry(AppManager.AppInfo info, WebUsage.UidCounter usage) {
            this.info = info;
            this.usage = usage;
        }
    }
}
