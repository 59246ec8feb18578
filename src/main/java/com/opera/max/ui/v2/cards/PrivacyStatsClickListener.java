/*
 * Click listener that passes its card, the captured enabled flag and context, and the clicked view
 * to PrivacyStatsCard.onLabelClicked.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.View;

public final class PrivacyStatsClickListener implements View.OnClickListener {
    public final PrivacyStatsCard card;
    public final boolean enabled;
    public final Context context;

    public PrivacyStatsClickListener(PrivacyStatsCard card, boolean enabled, Context context) {
        this.card = card;
        this.enabled = enabled;
        this.context = context;
    }

    @Override
    public final void onClick(View v) {
        PrivacyStatsCard.onLabelClicked(card, enabled, context, v);
    }
}
