/*
 * Holds no state and passes each clicked view to DnsActiveCardSmall.dispatchCardClick.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class DnsActiveCardSmallClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        DnsActiveCardSmall.dispatchCardClick(view);
    }
}
