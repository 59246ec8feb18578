/*
 * Holds no state and passes each clicked view to DnsCardBig.dispatchCardClick.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class DnsCardBigClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        DnsCardBig.dispatchCardClick(view);
    }
}
