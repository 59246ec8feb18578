/*
 * Stateless click listener forwarding each clicked view to WiFiAlertsCard.onAlertsClick.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class WiFiAlertsClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        WiFiAlertsCard.onAlertsClick(view);
    }
}
