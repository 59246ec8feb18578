/*
 * Captures a card, a boolean flag and a context at construction, and when run passes all three
 * unchanged to PrivacyStatsCard.onOpenDetails, so the call can be deferred.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;

public final class PrivacyStatsRunnable implements Runnable {
    public final PrivacyStatsCard card;
    public final boolean enabled;
    public final Context context;

    public PrivacyStatsRunnable(PrivacyStatsCard card, boolean z, Context context) {
        this.card = card;
        this.enabled = z;
        this.context = context;
    }

    @Override
    public final void run() {
        PrivacyStatsCard.onOpenDetails(this.card, this.enabled, this.context);
    }
}
