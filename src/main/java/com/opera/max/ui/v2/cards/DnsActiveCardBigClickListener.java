/*
 * Holds no state and passes each clicked view to DnsActiveCardBig.dispatchCardClick.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class DnsActiveCardBigClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        DnsActiveCardBig.dispatchCardClick(view);
    }
}
