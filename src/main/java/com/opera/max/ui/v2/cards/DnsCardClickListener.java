/*
 * Routes every click to DnsIncompatibleCardSmall.onCardClick, passing the clicked view along.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class DnsCardClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        DnsIncompatibleCardSmall.onCardClick(v);
    }
}
