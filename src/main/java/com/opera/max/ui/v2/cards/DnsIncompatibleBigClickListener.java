/*
 * Stateless click listener that sends the clicked view to
 * DnsIncompatibleCardBig.dispatchCardClick.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class DnsIncompatibleBigClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        DnsIncompatibleCardBig.dispatchCardClick(view);
    }
}
