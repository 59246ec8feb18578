/*
 * Forwards every click it receives to ConnectVpnCard's static click handler.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class ConnectVpnClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        ConnectVpnCard.onCardClick(view);
    }
}
